/*
 * Converts between the DATA chunk's wire form and a DataChunk made of a TSN and a DataFragment.
 * parse reads the 12 fixed value bytes (TSN, stream id, SSN, PPID) and the B, E and U flag bits,
 * and fills the fragment's message id and fragment sequence number with zero because DATA has no
 * such fields. serializeTo writes the same layout back after Chunk.writeChunkHeader, whose length
 * field comes from valueSize, so valueSize has to match exactly what serializeTo writes.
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

public record DataChunk(TransmissionSequenceNumber tsn, DataFragment data) implements Chunk {
    public static final int TYPE = 0x00;
    public static final int HEADER_SIZE = 16; // 4-byte chunk header + 12-byte DATA fields

    private static final int FLAGS_BIT_END = 0;
    private static final int FLAGS_BIT_BEGINNING = 1;
    private static final int FLAGS_BIT_UNORDERED = 2;

    public static DataChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // Anything under 12 bytes cannot hold the fixed fields; exactly 12 is accepted and gives
        // an empty payload.
        if (raw.valueLength() < 12) throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);

        // The flag bits are E = 0x01, B = 0x02, U = 0x04; for example flags 0x03 parse as an
        // ordered fragment that is both beginning and end, i.e. a whole message.
        var isUnordered = (raw.flags() & (1 << FLAGS_BIT_UNORDERED)) != 0;
        // The payload is every value byte after the 12 fixed ones, and the PPID is widened
        // unsigned so a field of FF FF FF FF becomes 4294967295 rather than -1.
        var data = new DataFragment(
                new StreamKey(isUnordered, new StreamId(raw.readU16(4))),
                new StreamSequenceNumber(raw.readU16(6)),
                new MessageId(0), // DATA carries no MID
                new FragmentSequenceNumber(0), // DATA carries no FSN
                new PayloadProtocolId(Integer.toUnsignedLong(raw.readU32(8))),
                raw.copyValueRange(12, raw.valueLength()),
                (raw.flags() & (1 << FLAGS_BIT_BEGINNING)) != 0,
                (raw.flags() & (1 << FLAGS_BIT_END)) != 0
        );

        // The TSN sits at value offset 0, ahead of the stream id read at offset 4.
        return new DataChunk(new TransmissionSequenceNumber(raw.readU32(0)), data);
    }

    @Override
    public void serializeTo(byte[] out, int offset) {
        // Flags are rebuilt from the fragment, so the E, B and U bit positions must stay the same
        // as in parse.
        var flags = 0;
        if (data.isEnd()) flags |= 1 << FLAGS_BIT_END;
        if (data.isBeginning()) flags |= 1 << FLAGS_BIT_BEGINNING;
        if (data.streamKey().isUnordered()) flags |= 1 << FLAGS_BIT_UNORDERED;
        var pos = Chunk.writeChunkHeader(TYPE, flags, valueSize(), out, offset);

        Wire.writeU32(out, pos, tsn.value());
        Wire.writeU16(out, pos + 4, data.streamKey().id().value());
        Wire.writeU16(out, pos + 6, data.ssn().value());
        // The cast keeps the low 32 bits of the long PPID, undoing the unsigned widening in parse.
        Wire.writeU32(out, pos + 8, (int) data.ppid().value());
        System.arraycopy(data.payload(), 0, out, pos + 12, data.payload().length);
    }

    @Override
    public int valueSize() {
        // For example a 5-byte payload gives 17 here, and writeChunkHeader then puts 21 in the
        // length field.
        return 12 + data.payload().length;
    }

    @Override
    public String toString() {
        return "DATA, type=" + (data.streamKey().isUnordered() ? "unordered" : "ordered") + "::"
                + fragmentDescription()
                + ", tsn=" + tsn
                + ", sid=" + data.streamKey().id().value()
                + ", ssn=" + data.ssn()
                + ", ppid=" + data.ppid().value()
                + ", length=" + data.payload().length;
    }

    /**
     * B alone is first, E alone is last, neither is middle and both is complete.
     */
    private String fragmentDescription() {
        if (data.isBeginning()) {
            return data.isEnd() ? "complete" : "first";
        }
        return data.isEnd() ? "last" : "middle";
    }
}
