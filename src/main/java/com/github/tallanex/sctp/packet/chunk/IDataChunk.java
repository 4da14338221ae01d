/*
 * Decodes and encodes an I-DATA chunk into a TSN plus a DataFragment. The 16-byte value header
 * holds the TSN, stream id, a reserved 16-bit field, the message id, and one 32-bit word; that
 * word is the payload protocol id on a first fragment and the fragment sequence number otherwise.
 * The rest of the value is payload. The B, E and U flag bits map to the fragment's beginning, end
 * and unordered properties in both directions.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.sequence.FragmentSequenceNumber;
import com.github.tallanex.sctp.sequence.MessageId;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.StreamSequenceNumber;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

public record IDataChunk(TransmissionSequenceNumber tsn, DataFragment data) implements Chunk {
    public static final int TYPE = 0x40;
    public static final int HEADER_SIZE = 20; // 4-byte chunk header + 16-byte I-DATA fields

    /**
     * These are bit positions within the chunk flags byte, so flags 0x03 (E and B) marks a
     * complete message, 0x02 marks a first fragment, and 0x04 alone marks an unordered middle
     * fragment.
     */
    private static final int FLAGS_BIT_END = 0;
    private static final int FLAGS_BIT_BEGINNING = 1;
    private static final int FLAGS_BIT_UNORDERED = 2;

    public static IDataChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        if (raw.valueLength() < 16) throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);

        var tsn = new TransmissionSequenceNumber(raw.readU32(0));
        var ppidOrFsn = raw.readU32(12);
        var isBeginning = (raw.flags() & (1 << FLAGS_BIT_BEGINNING)) != 0;
        // The B flag decides how the shared word is read: on a beginning fragment it is the PPID
        // and the FSN is taken as 0; otherwise it is the FSN and the PPID is 0.
        var ppid = isBeginning ? ppidOrFsn : 0;
        var fsn = isBeginning ? 0 : ppidOrFsn;
        var streamId = new StreamId(raw.readU16(4));

        var isUnordered = (raw.flags() & (1 << FLAGS_BIT_UNORDERED)) != 0;
        // The payload is copied out of the source array with Arrays.copyOfRange, so the fragment
        // does not share bytes with the received packet.
        var data = new DataFragment(
                new StreamKey(isUnordered, streamId),
                new StreamSequenceNumber(0), // I-DATA carries no SSN
                new MessageId(raw.readU32(8)), // mid
                new FragmentSequenceNumber(fsn),
                new PayloadProtocolId(Integer.toUnsignedLong(ppid)),
                raw.copyValueRange(16, raw.valueLength()),
                isBeginning,
                (raw.flags() & (1 << FLAGS_BIT_END)) != 0
        );

        return new IDataChunk(tsn, data);
    }

    @Override
    public void serializeTo(byte[] out, int offset) {
        var flags = 0;
        if (data.isEnd()) flags |= 1 << FLAGS_BIT_END;
        if (data.isBeginning()) flags |= 1 << FLAGS_BIT_BEGINNING;
        if (data.streamKey().isUnordered()) flags |= 1 << FLAGS_BIT_UNORDERED;
        var pos = Chunk.writeChunkHeader(TYPE, flags, valueSize(), out, offset);

        // This reverses the parse split; the PPID is narrowed to int so that its low 32 bits go on
        // the wire.
        var ppidOrFsn = data.isBeginning() ? (int) data.ppid().value() : data.fsn().value();
        Wire.writeU32(out, pos, tsn.value());
        Wire.writeU16(out, pos + 4, data.streamKey().id().value());
        Wire.writeU16(out, pos + 6, 0); /* Reserved */
        Wire.writeU32(out, pos + 8, data.mid().value());
        Wire.writeU32(out, pos + 12, ppidOrFsn);
        // The payload starts right after the 16 fixed bytes, so out must have room for valueSize()
        // bytes past pos.
        System.arraycopy(data.payload(), 0, out, pos + 16, data.payload().length);
    }

    @Override
    public int valueSize() {
        return 16 + data.payload().length;
    }

    @Override
    public String toString() {
        return "I-DATA, type=" + (data.streamKey().isUnordered() ? "unordered" : "ordered") + "::"
                + fragmentDescription()
                +  ", tsn=" + tsn
                +  ", mid=" + data.streamKey().id().value()
                +  ", ssn=" + data.mid()
                +  ", ppid=" + data.ppid().value()
                +  ", length=" + data.payload().length;
    }

    /**
     * The label comes from the B and E flags: both set gives complete, B only gives first, E only
     * gives last, and neither gives middle.
     */
    private String fragmentDescription() {
        if (data.isBeginning()) {
            return data.isEnd() ? "complete" : "first";
        }
        return data.isEnd() ? "last" : "middle";
    }
}
