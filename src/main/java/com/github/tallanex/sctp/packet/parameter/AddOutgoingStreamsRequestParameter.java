/*
 * Wraps a parameter of type 17 in an UnknownParameter, so its value is held as uninterpreted
 * bytes. Parsing, serializing and sizing all delegate to that wrapped parameter.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;

/**
 * <p>
 * Request to add outgoing streams correlated with a Re-Config Request Chunk. Type = 17.
 *
 * <p>
 * The value is kept as raw bytes.
 */
public record AddOutgoingStreamsRequestParameter(UnknownParameter parameter) implements Parameter {

    public static final int TYPE = 0x0011;

    public static AddOutgoingStreamsRequestParameter parse(RawParameter raw) throws ChunkParseException {
        // No type check happens here, so the wrapped parameter keeps whatever type raw carries,
        // and serializeTo writes that type back.
        return new AddOutgoingStreamsRequestParameter(UnknownParameter.parse(raw));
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
