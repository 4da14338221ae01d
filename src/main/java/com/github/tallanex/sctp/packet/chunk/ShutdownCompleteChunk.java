/*
 * Models an empty-valued chunk of type 0x0E whose only state is bit 0 of the chunk flags. That bit
 * is read on parse and written back on serialize.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;

public record ShutdownCompleteChunk(boolean tagReflected) implements Chunk {

    public static final int TYPE = 0x0E;

    public static ShutdownCompleteChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        if (raw.valueLength() != 0) throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        // Only the lowest flag bit is kept and the other flag bits are dropped. For example, a
        // flags byte of 0x03 parses to true and reserializes as 0x01.
        boolean tagReflected = (raw.flags() & 0x01) != 0;
        return new ShutdownCompleteChunk(tagReflected);
    }

    @Override public void serializeTo(byte[] output, int offset) {
        int flags = tagReflected ? 0x01 : 0x00;
        Chunk.writeChunkHeader(TYPE, flags, 0, output, offset);
    }

    @Override public int valueSize() { return 0; }

    @Override public String toString() {
        return "SHUTDOWN-COMPLETE, tag_reflected=" + tagReflected;
    }
}
