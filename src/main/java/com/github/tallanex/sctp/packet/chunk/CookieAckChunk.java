/*
 * Models an empty-valued chunk of type 0x0B.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;

public record CookieAckChunk() implements Chunk {

    public static final int TYPE = 0x0B;

    public static CookieAckChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // A COOKIE ACK must have an empty value; any bytes make it INVALID_LENGTH.
        if (raw.valueLength() != 0) throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        return new CookieAckChunk();
    }

    @Override public void serializeTo(byte[] output, int offset) {
        // Writes only the header with flags 0 and value length 0; the returned value offset is
        // unused.
        Chunk.writeChunkHeader(TYPE, 0, 0, output, offset);
    }

    /**
     * Stays 0 to match the empty value written by serializeTo.
     */
    @Override public int valueSize() { return 0; }

    @Override public String toString() { return "COOKIE-ACK"; }
}
