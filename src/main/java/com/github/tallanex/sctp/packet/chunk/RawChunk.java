/*
 * Splits one chunk off a byte buffer without copying it. fromBytes checks the 4-byte header's
 * length field and returns a RawChunk that points into the same array at the value bytes, together
 * with the offset where the next chunk starts. The read helpers take offsets relative to the value
 * start, which is how the typed chunk parsers read their fields.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.SctpMath;
import com.github.tallanex.sctp.packet.Wire;

import java.util.Arrays;

public record RawChunk(int type, int flags, byte[] source, int valueOffset, int valueLength) {
    public record ParseResult(RawChunk chunk, int nextOffset) {
    }

    public static ParseResult fromBytes(byte[] bytes, int offset) throws ChunkParseException {
        if (bytes.length - offset < Chunk.CHUNK_HEADER_SIZE) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        }

        var length = Wire.readU16(bytes, offset + 2);
        // The length field counts the header itself, so it must be at least the header size and
        // must fit in the rest of the buffer.
        if (length < Chunk.CHUNK_HEADER_SIZE || length > bytes.length - offset) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        }

        // Chunks are padded to 4-byte boundaries, so a length of 17 advances by 20; the min clamps
        // to the buffer end when the last chunk's padding is absent.
        var paddedLength = SctpMath.roundUpTo4(length);
        var nextOffset = offset + Math.min(paddedLength, bytes.length - offset);

        var chunk = new RawChunk(
                bytes[offset] & 0xFF,
                bytes[offset + 1] & 0xFF,
                bytes,
                offset + Chunk.CHUNK_HEADER_SIZE,
                length - Chunk.CHUNK_HEADER_SIZE
        );

        return new ParseResult(chunk, nextOffset);
    }

    public int readU8(int offset) {
        return source[valueOffset + offset] & 0xFF;
    }

    public int readU16(int offset) {
        return Wire.readU16(source, valueOffset + offset);
    }

    public int readU32(int offset) {
        return Wire.readU32(source, valueOffset + offset);
    }

    public byte[] copyValueRange(int from, int to) {
        return Arrays.copyOfRange(source, valueOffset + from, valueOffset + to);
    }
}
