/*
 * Stores any parameter as its type plus its value bytes so it can be reserialized unchanged. parse
 * does no type or length check.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;

/**
 * <p>
 * Unknown parameter (for extensibility). Preserves raw data for re-serialization.
 *
 * @param type  the parameter type
 * @param value the raw parameter value bytes
 */
public record UnknownParameter(int type, byte[] value) implements Parameter {

    public static UnknownParameter parse(RawParameter raw) throws ChunkParseException {
        return new UnknownParameter(raw.type(), raw.copyValueRange(0, raw.valueLength()));
    }

    @Override public void serializeTo(byte[] output, int offset) {
        // The stored type is written back as-is, and this method writes only the header and value.
        var p = Parameter.writeParameterHeader(type, value.length, output, offset);
        System.arraycopy(value, 0, output, p, value.length);
    }

    @Override public int valueSize() { return value.length; }

    @Override public String toString() { return "Unknown parameter, type=" + type; }
}
