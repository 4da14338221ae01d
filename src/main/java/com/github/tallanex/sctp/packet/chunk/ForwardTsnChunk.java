/*
 * Decodes and encodes a FORWARD-TSN chunk. Its value is a 4-byte new cumulative TSN followed by
 * zero or more 4-byte entries, each a 16-bit stream id and a 16-bit stream sequence number. parse
 * reads fields from a RawChunk using offsets relative to the value start. serializeTo writes the
 * same layout back, with valueSize giving the value length for the header.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.SkippedStream;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.sequence.StreamSequenceNumber;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.util.ArrayList;
import java.util.List;

public record ForwardTsnChunk(TransmissionSequenceNumber newCumulativeTsn, List<SkippedStream.ForwardTsn> skippedStreams) implements Chunk {
    public static final int TYPE = 0xC0;

    public static ForwardTsnChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        }

        var valueLen = raw.valueLength();
        // The value must hold the TSN plus whole 4-byte entries; for example, 12 bytes yields two
        // skipped streams, while 10 bytes is rejected.
        if (valueLen < 4 || valueLen % 4 != 0) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        }

        var newCumulativeTsn = new TransmissionSequenceNumber(raw.readU32(0));
        var skippedStreams = new ArrayList<SkippedStream.ForwardTsn>((valueLen - 4) / 4);

        var offset = 4;
        // Entries start right after the TSN at value offset 4 and are kept in wire order.
        while (offset + 4 <= valueLen) {
            var streamId = new StreamId(raw.readU16(offset));
            var ssn = new StreamSequenceNumber(raw.readU16(offset + 2));
            skippedStreams.add(new SkippedStream.ForwardTsn(streamId, ssn));
            offset += 4;
        }

        return new ForwardTsnChunk(newCumulativeTsn, skippedStreams);
    }

    @Override
    public void serializeTo(byte[] out, int offset) {
        var pos = Chunk.writeChunkHeader(TYPE, 0, valueSize(), out, offset);
        Wire.writeU32(out, pos, newCumulativeTsn.value());

        // Each entry mirrors parse, with the stream id at +0 and the sequence number at +2.
        var curPos = pos + 4;
        for (var skipped : skippedStreams) {
            Wire.writeU16(out, curPos, skipped.streamId().value());
            Wire.writeU16(out, curPos + 2, skipped.ssn().value());
            curPos += 4;
        }
    }

    @Override
    public int valueSize() {
        // This must equal the bytes written by serializeTo, because it is passed to the header as
        // the value length.
        return 4 + skippedStreams.size() * 4;
    }

    @Override
    public String toString() {
        return "FORWARD-TSN, new_cumulative_tsn=" + newCumulativeTsn;
    }
}
