/*
 * Decodes and encodes a SACK chunk. Its value has a 12-byte fixed part holding the cumulative TSN
 * ack, the advertised receiver window, and the counts of gap ack blocks and duplicate TSNs. After
 * it come the gap blocks as 16-bit start/end pairs and then the duplicate TSNs as 32-bit values.
 * The counts drive parsing, and serializeTo derives them from the list sizes.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.util.ArrayList;
import java.util.List;

public record SackChunk(TransmissionSequenceNumber cumulativeTsnAck, int aRwnd, List<SackChunk.GapAckBlock> gapAckBlocks,
                        List<TransmissionSequenceNumber> duplicateTsns) implements Chunk {
    public static final int TYPE = 3;

    /**
     * Start and end are kept as the raw 16-bit wire values, with no conversion to TSNs.
     */
    public record GapAckBlock(int start, int end) {
    }

    public static SackChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        }

        var valueLen = raw.valueLength();
        if (valueLen < 12) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        }

        var cumulativeTsnAck = new TransmissionSequenceNumber(raw.readU32(0));
        var aRwnd = raw.readU32(4);
        var nbrOfGapBlocks = raw.readU16(8);
        var nbrOfDupTsns = raw.readU16(10);

        // The value length must match the declared counts exactly; for example, 2 gap blocks and 1
        // duplicate TSN require 12 + 8 + 4 = 24 bytes, and any extra or missing bytes are
        // rejected.
        var expectedLen = 12 + nbrOfGapBlocks * 4 + nbrOfDupTsns * 4;
        if (valueLen != expectedLen) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        }

        var gapBlocksStart = 12;
        var gapBlocksEnd = gapBlocksStart + nbrOfGapBlocks * 4;
        var gapBlocks = new ArrayList<GapAckBlock>(nbrOfGapBlocks);
        for (var offset = gapBlocksStart; offset < gapBlocksEnd; offset += 4) {
            var start = raw.readU16(offset);
            var end = raw.readU16(offset + 2);
            gapBlocks.add(new GapAckBlock(start, end));
        }

        // Duplicate TSNs follow directly after the last gap block.
        var dupsStart = gapBlocksEnd;
        var dupsEnd = dupsStart + nbrOfDupTsns * 4;
        var dups = new ArrayList<TransmissionSequenceNumber>(nbrOfDupTsns);
        for (var offset = dupsStart; offset < dupsEnd; offset += 4) {
            dups.add(new TransmissionSequenceNumber(raw.readU32(offset)));
        }

        return new SackChunk(cumulativeTsnAck, aRwnd, gapBlocks, dups);
    }

    @Override
    public void serializeTo(byte[] out, int offset) {
        var pos = Chunk.writeChunkHeader(TYPE, 0, valueSize(), out, offset);

        Wire.writeU32(out, pos, cumulativeTsnAck.value());
        Wire.writeU32(out, pos + 4, aRwnd);
        // The counts go into 16-bit fields, so a list longer than 65535 entries cannot be
        // represented.
        Wire.writeU16(out, pos + 8, gapAckBlocks.size());
        Wire.writeU16(out, pos + 10, duplicateTsns.size());

        var gapStart = pos + 12;
        for (var block : gapAckBlocks) {
            Wire.writeU16(out, gapStart, block.start());
            Wire.writeU16(out, gapStart + 2, block.end());
            gapStart += 4;
        }

        // This offset is recomputed from the block count, so the duplicates land right after the
        // gap blocks, exactly where parse expects them.
        var dupsStart = pos + 12 + gapAckBlocks.size() * 4;
        for (var tsn : duplicateTsns) {
            Wire.writeU32(out, dupsStart, tsn.value());
            dupsStart += 4;
        }
    }

    @Override
    public int valueSize() {
        return 12 + gapAckBlocks.size() * 4 + duplicateTsns.size() * 4;
    }

    @Override
    public String toString() {
        return "SACK, cum_ack_tsn=" + cumulativeTsnAck + ", a_rwnd=" + Integer.toUnsignedString(aRwnd);
    }
}
