package com.github.tallanex.sctp.packet;

import com.github.tallanex.sctp.packet.parameter.RawParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A type-length-value element on the wire: a 4-byte header holding the type and the length,
 * followed by the value. Sequences of elements are laid out with each element starting on a
 * 4-byte-aligned boundary.
 */
public interface Tlv {
    /**
     * The fixed-size type/length header every TLV shares.
     */
    int TLV_HEADER_SIZE = 4;

    /**
     * Writes this element's header and value into the buffer at the given offset.
     *
     * @param data the buffer to write into
     * @param offset the offset at which this element begins
     */
    void serializeTo(byte[] data, int offset);

    /**
     * Returns the number of value bytes this element carries, excluding the type/length header.
     *
     * @return the value size
     */
    int valueSize();

    /**
     * Returns the total serialized size of this element, header included, with no trailing padding.
     *
     * @return the serialized size
     */
    default int serializedSize() {
        return TLV_HEADER_SIZE + valueSize();
    }

    /**
     * Reconstructs a TLV sequence from its serialized form, parsing each element through
     * the supplied parser.
     *
     * @param data the buffer to read from
     * @param offset the offset the sequence begins at
     * @param length the length of the sequence, in bytes
     * @param parser the parser applied to each element
     * @return the parsed elements
     * @throws ChunkParseException if an element within the sequence is malformed
     * @param <T> the element's Java type
     */
    static <T extends Tlv> List<T> parseSequence(byte[] data, int offset, int length,
                                                      Parser<? extends T> parser) throws ChunkParseException {
        var result = new ArrayList<T>(2);
        int cursor = offset;
        var endOffset = offset + length;
        while (cursor < endOffset) {
            var parseResult = RawParameter.fromBytes(data, cursor, endOffset);
            result.add(parser.parse(parseResult.parameter()));
            cursor = parseResult.nextOffset();
        }
        return result;
    }

    /**
     * Returns the cumulative serialized size of a TLV sequence, with every element padded to a
     * 4-byte boundary except the final one.
     *
     * @param parameters the sequence to measure
     * @return the serialized size
     */
    static int sequenceSize(List<? extends Tlv> parameters) {
        var result = 0;
        for (int i = 0; i < parameters.size(); i++) {
            result += parameters.get(i).serializedSize();
            if (i != parameters.size() - 1) {
                // The final element is not padded
                result = SctpMath.roundUpTo4(result);
            }
        }
        return result;
    }

    /**
     * Writes an entire TLV sequence into the buffer starting at the given offset, starting every
     * element on a 4-byte boundary; padding bytes are not written.
     *
     * @param parameters the sequence to serialize
     * @param data the destination buffer
     * @param dataOffset the offset into {@code data} at which the sequence begins
     */
    static void serializeSequence(List<? extends Tlv> parameters, byte[] data, int dataOffset) {
        int offset = dataOffset;
        for (var parameter : parameters) {
            parameter.serializeTo(data, offset);
            offset += SctpMath.roundUpTo4(parameter.serializedSize());
        }
    }

    /**
     * Converts a parameter carried in raw form into its typed representation.
     *
     * @param <T> the element's Java type
     */
    @FunctionalInterface
    interface Parser<T extends Tlv> {
        /**
         * Converts the provided parameter into its typed representation.
         *
         * @param parameter the parameter to convert
         * @return the typed element
         * @throws ChunkParseException if the parameter is invalid for its type
         */
        T parse(RawParameter parameter) throws ChunkParseException;
    }
}
