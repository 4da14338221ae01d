/*
 * Holds a type-0x8008 parameter whose value is a list of one-byte chunk types. The bytes are
 * copied on parse and written back byte for byte, and any length is accepted.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;

import java.util.StringJoiner;

/**
 * <p>
 * Supported extensions parameter. Type = 32776.
 *
 * <p>
 * The value holds one byte per supported chunk type.
 */
public record SupportedExtensionsParameter(byte[] chunkTypes) implements Parameter {

    public static final int TYPE = 0x8008;

    public static SupportedExtensionsParameter parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        return new SupportedExtensionsParameter(raw.copyValueRange(0, raw.valueLength()));
    }

    @Override public void serializeTo(byte[] output, int offset) {
        var p = Parameter.writeParameterHeader(TYPE, chunkTypes.length, output, offset);
        System.arraycopy(chunkTypes, 0, output, p, chunkTypes.length);
    }

    @Override public int valueSize() { return chunkTypes.length; }

    @Override public String toString() {
        var joiner = new StringJoiner(",");
        // Each byte is printed as unsigned, so 0x82 shows as 130 rather than -126. An empty array
        // prints nothing after "chunks=".
        for (var type : chunkTypes)
            joiner.add(String.valueOf(Byte.toUnsignedInt(type)));
        return "Supported extensions, chunks=" + joiner;
    }
}
