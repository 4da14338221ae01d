/*
 * Keeps a cause of any code as its code plus its value bytes, so it can be reserialized unchanged.
 * parse does no code or length check.
 */
package com.github.tallanex.sctp.packet.cause;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.parameter.Parameter;
import com.github.tallanex.sctp.packet.parameter.RawParameter;

public record UnknownErrorCause(int code, byte[] value) implements ErrorCause {

    public static UnknownErrorCause parse(RawParameter raw) throws ChunkParseException {
        return new UnknownErrorCause(raw.type(), raw.copyValueRange(0, raw.valueLength()));
    }

    @Override public void serializeTo(byte[] output, int offset) {
        var p = Parameter.writeParameterHeader(code, value.length, output, offset);
        System.arraycopy(value, 0, output, p, value.length);
    }

    @Override public int valueSize() { return value.length; }

    @Override public String toString() { return "Unknown error cause, code=" + code; }
}
