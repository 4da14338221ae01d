/*
 * Splits one TLV parameter off a byte array without copying. fromBytes validates the header
 * against the remaining bytes, records where the value sits, and reports where the next parameter
 * starts after 4-byte padding. The read helpers take offsets relative to the value start, so
 * concrete parsers index from 0. The reads do not check against valueLength, so callers validate
 * the length before reading.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.SctpMath;
import com.github.tallanex.sctp.packet.Wire;

import java.util.Arrays;

/**
 * <p>
 * Zero-copy view of a raw parameter.
 *
 * <p>
 * Values are read directly from the underlying chunk buffer. Use the structured access methods
 * to extract parameter data.
 *
 * @param type        parameter type
 * @param source      the source buffer (chunk's flat array)
 * @param valueOffset  offset of value start in source
 * @param valueLength        length of value in bytes
 */
public record RawParameter(int type, byte[] source, int valueOffset, int valueLength) {

    /**
     * Parses a parameter from the source starting at offset.
     *
     * @return the parsed parameter AND the next offset
     */
    public static ParseResult fromBytes(byte[] bytes, int offset) throws ChunkParseException {
        // Uses the end of the array as the boundary.
        return fromBytes(bytes, offset, bytes.length);
    }

    /**
     * Parses a parameter with explicit end boundary (for parsing within chunk value range).
     */
    public static ParseResult fromBytes(byte[] bytes, int offset, int end) throws ChunkParseException {
        // A full 4-byte header must remain before the type and length can be read.
        if (end - offset < Parameter.PARAMETER_HEADER_SIZE) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        }

        var type = Wire.readU16(bytes, offset);
        var length = Wire.readU16(bytes, offset + 2);

        // The declared length includes the header, so it must be at least 4 and must fit in the
        // remaining bytes. Padding is not required to fit.
        if (length < Parameter.PARAMETER_HEADER_SIZE || length > end - offset) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        }

        int paddedLength = SctpMath.roundUpTo4(length);
        // Padding is skipped but capped at end, so a final unpadded parameter still leaves
        // nextOffset at end. For example, length 6 pads to 8, yet with only 6 bytes left
        // nextOffset is offset + 6.
        int nextOffset = offset + Math.min(paddedLength, end - offset);

        var parameter = new RawParameter(
                type,
                bytes,
                offset + Parameter.PARAMETER_HEADER_SIZE, // value starts after TLV header
                length - Parameter.PARAMETER_HEADER_SIZE
        );
        return new ParseResult(parameter, nextOffset);
    }

    /**
     * Parse result containing parameter and next offset.
     */
    public record ParseResult(RawParameter parameter, int nextOffset) {}

    /**
     * The offset is relative to the value start, so 0 reads the first two value bytes.
     */
    public int readU16(int offset) {
        return Wire.readU16(source, valueOffset + offset);
    }

    public int readU32(int offset) {
        return Wire.readU32(source, valueOffset + offset);
    }

    /**
     * start and end are relative to the value, end is exclusive, and the result is a fresh array.
     */
    public byte[] copyValueRange(int start, int end) {
        return Arrays.copyOfRange(source, valueOffset + start, valueOffset + end);
    }
}
