/*
 * Cause code 6: the unrecognized chunk, header included, kept as opaque bytes.
 */
package com.github.tallanex.sctp.packet.cause;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.parameter.Parameter;
import com.github.tallanex.sctp.packet.parameter.RawParameter;

public record UnrecognizedChunkErrorCause(byte[] unrecognizedChunk) implements ErrorCause {

    public static final int CODE = 6;

    public static UnrecognizedChunkErrorCause parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != CODE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // No length check: any value, empty included, is kept whole as the offending chunk's
        // bytes.
        return new UnrecognizedChunkErrorCause(raw.copyValueRange(0, raw.valueLength()));
    }

    @Override public void serializeTo(byte[] output, int offset) {
        // The array length becomes the value length, so the stored bytes come back out unchanged.
        var p = Parameter.writeParameterHeader(CODE, unrecognizedChunk.length, output, offset);
        System.arraycopy(unrecognizedChunk, 0, output, p, unrecognizedChunk.length);
    }

    /**
     * Equals the stored array length, matching what serializeTo writes.
     */
    @Override public int valueSize() { return unrecognizedChunk.length; }

    @Override public String toString() {
        // The first stored byte is the offending chunk's type, printed unsigned (a byte 0xC0 shows
        // as 192); an empty array prints "?".
        return "Unrecognized chunk, chunk_type="
                + (unrecognizedChunk.length == 0 ? "?" : String.valueOf(Byte.toUnsignedInt(unrecognizedChunk[0])));
    }
}
