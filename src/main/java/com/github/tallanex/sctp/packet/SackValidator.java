package com.github.tallanex.sctp.packet;

import com.github.tallanex.sctp.packet.chunk.SackChunk;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Validation for a SACK's gap ack blocks — see {@link #validate(SackChunk)} and {@link #clean(SackChunk)}.
 */
public final class SackValidator {
    private SackValidator() {
        throw new UnsupportedOperationException("SackValidator is a utility class");
    }

    /**
     * Validates the gap ack blocks of a SACK chunk: each block must have end >= start, and
     * subsequent blocks must be non-overlapping and strictly increasing with a one-TSN gap
     * (nextStart > prevEnd + 1). Returns {@code true} if all blocks satisfy these rules.
     */
    public static boolean validate(SackChunk sack) {
        if (sack.gapAckBlocks().isEmpty()) {
            return true;
        }
        int prevEnd = 0;
        for (SackChunk.GapAckBlock gapAckBlock : sack.gapAckBlocks()) {
            if (gapAckBlock.end() < gapAckBlock.start() || gapAckBlock.start() <= prevEnd + 1) {
                return false;
            }
            prevEnd = gapAckBlock.end();
        }
        return true;
    }

    /**
     * Cleans up a SACK containing gap ack blocks by dropping invalid blocks (end < start),
     * sorting blocks ascending by start, and merging adjacent / overlapping blocks until the
     * blocks are non-overlapping, non-adjacent, and ascending. If the resulting SACK would
     * have no gap ack blocks, returns a SACK without any gap ack blocks.
     */
    public static SackChunk clean(SackChunk sack) {
        if (validate(sack)) {
            return sack;
        }
        var gapAckBlocks = new ArrayList<SackChunk.GapAckBlock>();
        for (SackChunk.GapAckBlock gapAckBlock : sack.gapAckBlocks()) {
            if (gapAckBlock.end() >= gapAckBlock.start()) {
                gapAckBlocks.add(gapAckBlock);
            }
        }
        if (gapAckBlocks.size() <= 1) {
            return new SackChunk(sack.cumulativeTsnAck(), sack.aRwnd(), gapAckBlocks, sack.duplicateTsns());
        }
        gapAckBlocks.sort(Comparator.comparingInt(SackChunk.GapAckBlock::start));

        var newGapAckBlocks = new ArrayList<SackChunk.GapAckBlock>(gapAckBlocks.size());
        newGapAckBlocks.add(gapAckBlocks.getFirst());
        for (int i = 1; i < gapAckBlocks.size(); i++) {
            var nextBlock = gapAckBlocks.get(i);
            var lastBlock = newGapAckBlocks.getLast();
            if (lastBlock.end() + 1 >= nextBlock.start()) {
                // Continuous or overlapping blocks extend the latest block
                newGapAckBlocks.set(
                        newGapAckBlocks.size() - 1,
                        new SackChunk.GapAckBlock(lastBlock.start(), Math.max(lastBlock.end(), nextBlock.end())));
            } else {
                newGapAckBlocks.add(nextBlock);
            }
        }

        return new SackChunk(
                sack.cumulativeTsnAck(),
                sack.aRwnd(),
                newGapAckBlocks,
                sack.duplicateTsns()
        );
    }
}
