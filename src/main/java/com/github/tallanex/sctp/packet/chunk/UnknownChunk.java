/*
 * Keeps a chunk of any type as its type, its flags and its value bytes, so it can be written back
 * unchanged. parse does no type or length checks.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;

public record UnknownChunk(int type, int flags, byte[] value) implements Chunk {
    public static UnknownChunk parse(RawChunk raw) throws ChunkParseException {
        return new UnknownChunk(raw.type(), raw.flags(), raw.copyValueRange(0, raw.valueLength()));
    }
    @Override public void serializeTo(byte[] output, int offset) {
        var p = Chunk.writeChunkHeader(type, flags, value.length, output, offset);
        // Only value.length bytes are copied after the header, and nothing past them is written by
        // this method.
        System.arraycopy(value, 0, output, p, value.length);
    }
    @Override public int valueSize() { return value.length; }

    @Override public String toString() { return "Unknown chunk, type=" + type; }
}
