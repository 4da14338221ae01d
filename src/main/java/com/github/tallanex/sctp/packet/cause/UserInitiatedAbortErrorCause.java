/*
 * Cause code 12: the upper layer's reason for the abort, as UTF-8 text. Any length is accepted.
 */
package com.github.tallanex.sctp.packet.cause;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.parameter.Parameter;
import com.github.tallanex.sctp.packet.parameter.RawParameter;

import java.nio.charset.StandardCharsets;

public record UserInitiatedAbortErrorCause(String reason) implements ErrorCause {

    public static final int CODE = 12;

    public static UserInitiatedAbortErrorCause parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != CODE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // new String replaces malformed UTF-8 with replacement characters, so reserializing such a
        // reason may not give back the received bytes.
        return new UserInitiatedAbortErrorCause(
                new String(raw.copyValueRange(0, raw.valueLength()), StandardCharsets.UTF_8));
    }

    @Override public void serializeTo(byte[] output, int offset) {
        // The string is encoded here and again in valueSize; both use UTF-8, so the header length
        // matches the bytes copied.
        var bytes = reason.getBytes(StandardCharsets.UTF_8);
        var p = Parameter.writeParameterHeader(CODE, bytes.length, output, offset);
        System.arraycopy(bytes, 0, output, p, bytes.length);
    }

    /**
     * Counts bytes, not chars: "é" adds 2 and a surrogate pair adds 4.
     */
    @Override public int valueSize() { return reason.getBytes(StandardCharsets.UTF_8).length; }

    @Override public String toString() { return "User-Initiated Abort, reason=" + reason; }
}
