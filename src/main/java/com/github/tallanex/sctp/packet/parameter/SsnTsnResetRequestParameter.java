/*
 * Wraps a type-15 parameter in an UnknownParameter, keeping its value as raw bytes. Serialization
 * and sizing delegate to that wrapped parameter.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;

/**
 * <p>
 * SSN/TSN reset request. Type = 15.
 *
 * <p>
 * The value is kept as raw bytes.
 */
public record SsnTsnResetRequestParameter(UnknownParameter parameter) implements Parameter {

    public static final int TYPE = 0x000F;

    public static SsnTsnResetRequestParameter parse(RawParameter raw) throws ChunkParseException {
        // No type or length check is done here, so the wrapped parameter carries raw's type
        // through to serializeTo.
        return new SsnTsnResetRequestParameter(UnknownParameter.parse(raw));
    }

    @Override
    public void serializeTo(byte[] output, int offset) {
        parameter.serializeTo(output, offset);
    }

    @Override
    public int valueSize() {
        return parameter.valueSize();
    }

}
