/*
 * Decodes and encodes a type-16 parameter carrying a 32-bit response sequence number, a 32-bit
 * result code and, optionally, both next-TSN fields. The value length decides the shape: 8 bytes
 * means no TSNs, 16 bytes means both, and any other length is rejected. Result maps between wire
 * codes 0 to 6 and enum constants in both directions. valueSize follows from whether nextTsns is
 * present, so serialization writes exactly a shape that parsing accepts.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.util.Optional;

/**
 * <p>
 * Response to a re-configuration request. Type = 16.
 *
 * <pre>
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |    Parameter Type = 16        |  Parameter Length             |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |         Re-configuration Response Sequence Number             |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                            Result                             |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |             Sender's Next TSN                                 |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |           Receiver's Next TSN                                 |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 *
 * @param responseSeqNbr the re-configuration response sequence number
 * @param result         the result of the request processing
 * @param nextTsns       the optional sender and receiver next TSNs
 */
public record ReconfigurationResponseParameter(int responseSeqNbr, ReconfigurationResponseParameter.Result result, Optional<NextTsns> nextTsns) implements Parameter {

    public static final int TYPE = 0x0010;

    /**
     * The result of a re-configuration request.
     */
    public enum Result {
        /** Success: nothing to do */
        SUCCESS_NOTHING_TO_DO(0),
        /** Success: performed */
        SUCCESS_PERFORMED(1),
        /** Denied */
        DENIED(2),
        /** Error: wrong SSN */
        ERROR_WRONG_SSN(3),
        /** Error: request already in progress */
        ERROR_REQUEST_ALREADY_IN_PROGRESS(4),
        /** Error: bad sequence number */
        ERROR_BAD_SEQUENCE_NUMBER(5),
        /** In progress */
        IN_PROGRESS(6);

        /**
         * This is the wire code written by serializeTo. It is given explicitly for each constant
         * rather than taken from the ordinal, so reordering the constants does not change the wire
         * mapping.
         */
        private final int value;

        Result(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Inverse of value(). Codes outside 0 to 6 throw INVALID_VALUE, so an unrecognized result
         * makes the whole parameter fail to parse rather than being kept.
         */
        public static Result fromValue(int value) throws ChunkParseException {
            return switch (value) {
                case 0 -> SUCCESS_NOTHING_TO_DO;
                case 1 -> SUCCESS_PERFORMED;
                case 2 -> DENIED;
                case 3 -> ERROR_WRONG_SSN;
                case 4 -> ERROR_REQUEST_ALREADY_IN_PROGRESS;
                case 5 -> ERROR_BAD_SEQUENCE_NUMBER;
                case 6 -> IN_PROGRESS;
                default -> throw new ChunkParseException(ChunkParseException.Kind.INVALID_VALUE);
            };
        }
    }

    /**
     * The optional sender and receiver next TSNs.
     *
     * @param sender   the sender's next TSN
     * @param receiver the receiver's next TSN
     */
    public record NextTsns(TransmissionSequenceNumber sender, TransmissionSequenceNumber receiver) {}

    public static ReconfigurationResponseParameter parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        var vlen = raw.valueLength();
        // Only 8 and 16 are accepted, so a 12-byte value holding just one TSN is rejected.
        boolean hasTsns = vlen == 16;
        if (vlen != 8 && !hasTsns)
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        var seq = raw.readU32(0);
        // readU32 returns a signed int, so a code such as 0xFFFFFFFF arrives as -1 and still
        // reaches the throwing default branch.
        var result = Result.fromValue(raw.readU32(4));
        // Both TSNs are read together from offsets 8 and 12, because no form exists with only one
        // of them.
        Optional<NextTsns> nextTsns = hasTsns
                ? Optional.of(new NextTsns(
                        new TransmissionSequenceNumber(raw.readU32(8)),
                        new TransmissionSequenceNumber(raw.readU32(12))))
                : Optional.empty();
        return new ReconfigurationResponseParameter(seq, result, nextTsns);
    }

    @Override
    public void serializeTo(byte[] output, int offset) {
        // valueSize is 16 when nextTsns is present and 8 otherwise, so the header length is 20 or
        // 12.
        var p = Parameter.writeParameterHeader(TYPE, valueSize(), output, offset);
        Wire.writeU32(output, p, responseSeqNbr);
        Wire.writeU32(output, p + 4, result.value());
        // Without TSNs nothing is written past p + 8, which matches the 8-byte value length in the
        // header.
        if (nextTsns.isPresent()) {
            Wire.writeU32(output, p + 8, nextTsns.get().sender().value());
            Wire.writeU32(output, p + 12, nextTsns.get().receiver().value());
        }
    }

    @Override public int valueSize() { return nextTsns.isPresent() ? 16 : 8; }

    @Override public String toString() {
        return "Reconfig Response, seq=" + Integer.toUnsignedString(responseSeqNbr);
    }
}
