/*
 * Models a chunk of type 0x0A whose value is the state cookie, an opaque byte array copied out of
 * the raw view and written back byte for byte.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;

public record CookieEchoChunk(byte[] cookie) implements Chunk {

    public static final int TYPE = 0x0A;

    public static CookieEchoChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        return new CookieEchoChunk(raw.copyValueRange(0, raw.valueLength()));
    }

    @Override public void serializeTo(byte[] output, int offset) {
        var p = Chunk.writeChunkHeader(TYPE, 0, cookie.length, output, offset);
        System.arraycopy(cookie, 0, output, p, cookie.length);
    }

    @Override public int valueSize() { return cookie.length; }

    @Override public String toString() { return "COOKIE-ECHO, cookie_length=" + cookie.length; }
}
