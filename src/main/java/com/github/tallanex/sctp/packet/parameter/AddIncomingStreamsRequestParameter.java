/*
 * Wraps a parameter of type 18 in an UnknownParameter, so its value is held as uninterpreted
 * bytes. Parsing, serializing and sizing all delegate to that wrapped parameter.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;

/**
 * <p>
 * Request to add incoming streams correlated with a Re-Config Request Chunk. Type = 18.
 *
 * <p>
 * The value is kept as raw bytes.
 */
public record AddIncomingStreamsRequestParameter(UnknownParameter parameter) implements Parameter {

    public static final int TYPE = 0x0012;

    public static AddIncomingStreamsRequestParameter parse(RawParameter raw) throws ChunkParseException {
        // No type check happens here, so the wrapped parameter keeps whatever type raw carries,
        // and serializeTo writes that type back.
        return new AddIncomingStreamsRequestParameter(UnknownParameter.parse(raw));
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
