/*
 * Decodes and encodes a type-13 parameter made of three 32-bit fields followed by an optional list
 * of 16-bit stream numbers. The fixed fields are the request sequence number, the response
 * sequence number and the sender's last assigned TSN. parse checks the length first, collects
 * streams from value offset 12, and reads the fixed fields at 0, 4 and 8. serializeTo mirrors this
 * layout, with valueSize giving the header length. An empty stream list is valid and yields a
 * 12-byte value.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Outgoing SSN Reset Request from the specified Streams. Type = 13.
 *
 * <pre>
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |    Parameter Type = 13        |  Parameter Length             |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |          Re-configuration Request Sequence Number             |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |          Re-configuration Response Sequence Number            |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |            Sender's Last Assigned TSN                         |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |  Stream Number 1 (optional)   |    Stream Number 2 (optional) |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * /                            ......                             /
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |  Stream Number n-1 (optional) |  Stream Number n (optional)   |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 *
 * @param requestSeqNbr        the re-configuration request sequence number
 * @param responseSeqNbr       the re-configuration response sequence number
 * @param senderLastAssignedTsn the sender's last assigned TSN
 * @param streams              the stream identifiers to reset (may be empty)
 */
public record OutgoingSsnResetRequestParameter(int requestSeqNbr, int responseSeqNbr, TransmissionSequenceNumber senderLastAssignedTsn, List<StreamId> streams) implements Parameter {

    public static final int TYPE = 0x000D;

    public static OutgoingSsnResetRequestParameter parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        var vlen = raw.valueLength();
        // Fewer than 12 bytes cannot hold the fixed fields, and the remainder must split evenly
        // into 2-byte stream numbers. For example, 16 gives two streams, while 13 is rejected.
        if (vlen < 12 || (vlen - 12) % 2 != 0)
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        var streams = new ArrayList<StreamId>((vlen - 12) / 2);
        // Stream entries are read in wire order, so the list order matches the packet.
        for (int i = 12; i < vlen; i += 2)
            streams.add(new StreamId(raw.readU16(i)));
        return new OutgoingSsnResetRequestParameter(
                raw.readU32(0),
                raw.readU32(4),
                new TransmissionSequenceNumber(raw.readU32(8)),
                streams);
    }

    @Override
    public void serializeTo(byte[] output, int offset) {
        var p = Parameter.writeParameterHeader(TYPE, valueSize(), output, offset);
        Wire.writeU32(output, p, requestSeqNbr);
        // The fixed fields are written at absolute offsets from p. p advances by 12 only after
        // they are done, which leaves it at the first stream slot.
        Wire.writeU32(output, p + 4, responseSeqNbr);
        Wire.writeU32(output, p + 8, senderLastAssignedTsn.value());
        p += 12;
        for (var stream : streams) {
            Wire.writeU16(output, p, stream.value());
            p += 2;
        }
    }

    /**
     * For two streams this is 12 + 4 = 16, and the header length written is 20.
     */
    @Override public int valueSize() { return 12 + streams.size() * 2; }

    @Override public String toString() {
        // Both sequence numbers are printed as unsigned, while the TSN is rendered by its own
        // toString.
        return "Outgoing SSN Reset Request, req_seq_nbr=" + Integer.toUnsignedString(requestSeqNbr) + ", "
                + "resp_seq_nbr=" + Integer.toUnsignedString(responseSeqNbr) + ", "
                + "slatsn=" + senderLastAssignedTsn;
    }
}
