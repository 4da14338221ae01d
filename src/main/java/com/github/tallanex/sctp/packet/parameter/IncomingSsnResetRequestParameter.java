/*
 * Decodes and encodes a type-14 parameter whose value is a 32-bit request sequence number followed
 * by zero or more 16-bit stream numbers. parse validates the length, reads the sequence number at
 * value offset 0, then reads each stream number two bytes apart. serializeTo writes the same
 * layout and uses valueSize for the header length. The sequence number is stored in a signed int
 * holding an unsigned 32-bit value.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Wire;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Incoming SSN Reset Request from the specified Streams. Type = 14.
 *
 * <pre>
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |    Parameter Type = 14        |  Parameter Length             |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |          Re-configuration Request Sequence Number             |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |          Stream Number 1      |  Stream Number 2              |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * /                            ......                             /
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |         Stream Number n-1     |  Stream Number n              |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 *
 * @param requestSeqNbr the re-configuration request sequence number
 * @param streams       the stream identifiers to reset
 */
public record IncomingSsnResetRequestParameter(int requestSeqNbr, List<StreamId> streams) implements Parameter {

    public static final int TYPE = 0x000E;

    public static IncomingSsnResetRequestParameter parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        var vlen = raw.valueLength();
        // The value must hold the sequence number plus a whole number of 2-byte stream entries.
        // Because 4 is even, checking that vlen is even is enough: 10 bytes gives three streams,
        // while 9 is rejected.
        if (vlen < 4 || vlen % 2 != 0)
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        var reqSeq = raw.readU32(0);
        // The capacity is the exact stream count, for example (10 - 4) / 2 = 3.
        var streams = new ArrayList<StreamId>((vlen - 4) / 2);
        for (int i = 4; i < vlen; i += 2)
            streams.add(new StreamId(raw.readU16(i)));
        return new IncomingSsnResetRequestParameter(reqSeq, streams);
    }

    @Override
    public void serializeTo(byte[] output, int offset) {
        // valueSize is computed from the current list, so the header length always matches the
        // bytes written below. For example, 3 streams give a value of 10 and a header length of
        // 14.
        var p = Parameter.writeParameterHeader(TYPE, valueSize(), output, offset);
        Wire.writeU32(output, p, requestSeqNbr);
        p += 4;
        // p starts just after the sequence number, and each stream number takes the next 2 bytes
        // in list order.
        for (var stream : streams) {
            Wire.writeU16(output, p, stream.value());
            p += 2;
        }
    }

    @Override public int valueSize() { return 4 + streams.size() * 2; }

    @Override public String toString() {
        // The number is printed as unsigned, so request numbers at or above 2^31 do not appear
        // negative.
        return "Incoming SSN Reset Request, req_seq_nbr=" + Integer.toUnsignedString(requestSeqNbr);
    }
}
