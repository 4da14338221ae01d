/*
 * Models a chunk of type 0x08 that carries no value. Parsing accepts only that type with an empty
 * value. Serializing writes just the chunk header, with zero flags and zero length.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;

public record ShutdownAckChunk() implements Chunk {

    public static final int TYPE = 0x08;

    public static ShutdownAckChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // Any value bytes are rejected rather than ignored, so a parsed object always reserializes
        // to a bare header.
        if (raw.valueLength() != 0) throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        return new ShutdownAckChunk();
    }

    @Override public void serializeTo(byte[] output, int offset) {
        Chunk.writeChunkHeader(TYPE, 0, 0, output, offset);
    }

    @Override public int valueSize() { return 0; }

    @Override public String toString() { return "SHUTDOWN-ACK"; }
}
