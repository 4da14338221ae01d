/*
 * Represents a value-less parameter of type 0xC000. parse rejects any other type and any non-empty
 * value. serializeTo emits only the 4-byte header, with a total length of 4.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;

/**
 * <p>
 * Indicates that the sender supports the Forward TSN chunk. Type = 49152.
 *
 * <p>
 * Has a zero-length value.
 */
public record ForwardTsnSupportedParameter() implements Parameter {

    public static final int TYPE = 0xC000;

    public static ForwardTsnSupportedParameter parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // A non-empty value is an error rather than being skipped, so a parsed object always
        // round-trips to exactly 4 bytes.
        if (raw.valueLength() != 0)
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        return new ForwardTsnSupportedParameter();
    }

    @Override
    public void serializeTo(byte[] output, int offset) {
        Parameter.writeParameterHeader(TYPE, 0, output, offset);
    }

    @Override
    public int valueSize() {
        return 0;
    }

    @Override
    public String toString() {
        return "Forward-TSN supported";
    }
}
