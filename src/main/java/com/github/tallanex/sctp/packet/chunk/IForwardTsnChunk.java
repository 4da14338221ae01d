/*
 * Decodes and encodes an I-FORWARD-TSN chunk. Its value is a 4-byte new cumulative TSN followed by
 * 8-byte entries, each a 16-bit stream id, a reserved byte, a flags byte whose low bit marks an
 * unordered stream, and a 32-bit message id. parse builds a StreamKey for each entry from the id
 * and that bit. serializeTo writes the same layout back.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.SkippedStream;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.sequence.MessageId;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.util.ArrayList;
import java.util.List;

public record IForwardTsnChunk(TransmissionSequenceNumber newCumulativeTsn, List<SkippedStream.IForwardTsn> skippedStreams) implements Chunk {
    public static final int TYPE = 194;

    public static IForwardTsnChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        }

        var valueLen = raw.valueLength();
        // After the TSN, the value must split into whole 8-byte entries; for example, 20 bytes
        // gives two entries, while 16 bytes is rejected.
        if (valueLen < 4 || (valueLen - 4) % 8 != 0) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        }

        var newCumulativeTsn = new TransmissionSequenceNumber(raw.readU32(0));
        var skippedStreams = new ArrayList<SkippedStream.IForwardTsn>((valueLen - 4) / 8);

        var offset = 4;
        while (offset + 8 <= valueLen) {
            var streamId = new StreamId(raw.readU16(offset));
            // Only the low bit of the flags byte is read, so any other bits set by the sender are
            // ignored.
            var isUnordered = (raw.readU8(offset + 3) & 0x01) != 0;
            var mid = new MessageId(raw.readU32(offset + 4));
            skippedStreams.add(new SkippedStream.IForwardTsn(new StreamKey(isUnordered, streamId), mid));
            offset += 8;
        }

        return new IForwardTsnChunk(newCumulativeTsn, skippedStreams);
    }

    @Override
    public void serializeTo(byte[] out, int offset) {
        var pos = Chunk.writeChunkHeader(TYPE, 0, valueSize(), out, offset);
        Wire.writeU32(out, pos, newCumulativeTsn.value());

        var curPos = pos + 4;
        for (var skipped : skippedStreams) {
            var streamKey = skipped.streamKey();
            Wire.writeU16(out, curPos, streamKey.id().value());
            // Both bytes are written explicitly, so the reserved byte and the unused flag bits go
            // out as zero even in a reused buffer.
            out[curPos + 2] = 0; // reserved
            out[curPos + 3] = streamKey.isUnordered() ? (byte) 1 : 0;
            Wire.writeU32(out, curPos + 4, skipped.mid().value());
            curPos += 8;
        }
    }

    @Override
    public int valueSize() {
        // This must match the bytes written above, because it becomes the header's value length.
        return 4 + skippedStreams.size() * 8;
    }

    @Override
    public String toString() {
        return "I-FORWARD-TSN, new_cumulative_tsn=" + newCumulativeTsn;
    }
}
