/*
 * Checks the receive-side tracker that turns arriving TSNs into SACK contents and decides when an
 * ack goes out. Each case builds a DataTracker from its first expected TSN and default options. It
 * then feeds TSNs through observe and closes packets with observePacketEnd. The results are read
 * back through createSelectiveAck, shouldSendAck, nextTimeout and lastCumulativeAckedTsn. State
 * carries over from call to call, so the order of steps inside a case matters; for example, a SACK
 * that has reported the duplicates does not report them again.
 */
package com.github.tallanex.sctp.receive;

import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.packet.chunk.SackChunk.GapAckBlock;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import com.github.tallanex.sctp.timer.SocketTime;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/// What the receiver acknowledges: cumulative TSN, gap ack blocks, duplicates and when a SACK is due.
class DataTrackerTest {

    /**
     * Every observation uses one fixed instant; only timeout checks step away from it.
     */
    private static final SocketTime NOW = SocketTime.of(Duration.ofSeconds(1));

    private static TransmissionSequenceNumber tsn(int value) {
        return new TransmissionSequenceNumber(value);
    }

    @Test
    void sackReportsCumulativeTsnGapBlocksAndDuplicatesAcrossTheWrap() {
        // Starting two below the 32-bit top makes the received run cross from 0xFFFFFFFF to 0.
        var tracker = new DataTracker(tsn(0xFFFFFFFE), SctpOptions.defaults());
        assertTrue(tracker.observe(NOW, tsn(0xFFFFFFFE), false));
        // 0xFFFFFFFF and 2 are missing.
        for (var value : new int[] {0, 1, 3}) {
            assertTrue(tracker.observe(NOW, tsn(value), false));
        }
        // TSN 1 was already received, so observe returns false and records it as a duplicate.
        assertFalse(tracker.observe(NOW, tsn(1), false));
        // 0xFFFFFFFD lies before the first expected TSN, so it is also refused and listed as a
        // duplicate.
        assertFalse(tracker.observe(NOW, tsn(0xFFFFFFFD), false));

        var sack = tracker.createSelectiveAck(5000);
        assertEquals(tsn(0xFFFFFFFE), sack.cumulativeTsnAck());
        assertEquals(5000, sack.aRwnd());
        // Offsets count from the cumulative TSN across the wrap: 0 is +2, 1 is +3 and 3 is +5,
        // giving blocks 2–3 and 5–5.
        assertEquals(List.of(new GapAckBlock(2, 3), new GapAckBlock(5, 5)), sack.gapAckBlocks());
        // Duplicates are listed in the order they arrived.
        assertEquals(List.of(tsn(1), tsn(0xFFFFFFFD)), sack.duplicateTsns());

        // Filling the hole merges the first block into the cumulative TSN; 2 fills the rest.
        assertTrue(tracker.observe(NOW, tsn(0xFFFFFFFF), false));
        sack = tracker.createSelectiveAck(5000);
        // 0xFFFFFFFF joins up with 0 and 1, so the cumulative TSN becomes 1, and TSN 3 is now at
        // offset 2.
        assertEquals(tsn(1), sack.cumulativeTsnAck());
        assertEquals(List.of(new GapAckBlock(2, 2)), sack.gapAckBlocks());
        // The previous SACK already reported both duplicates, so none remain.
        assertEquals(List.of(), sack.duplicateTsns());
        assertTrue(tracker.observe(NOW, tsn(2), false));
        assertEquals(tsn(3), tracker.lastCumulativeAckedTsn());
        assertEquals(List.of(), tracker.createSelectiveAck(5000).gapAckBlocks());

        // With the cumulative TSN at 3, TSNs up to 3 + MAX are accepted and one more is not.
        assertTrue(tracker.isTsnValid(tsn(3 + DataTracker.MAX_ACCEPTED_OUTSTANDING_FRAGMENTS)));
        assertFalse(tracker.isTsnValid(tsn(4 + DataTracker.MAX_ACCEPTED_OUTSTANDING_FRAGMENTS)));
    }

    @Test
    void ackIsDelayedForOnePacketAndSentAtOnceOnLossDuplicatesOrRequest() {
        var tracker = new DataTracker(tsn(100), SctpOptions.defaults());
        // The first DATA is acknowledged at once.
        tracker.observe(NOW, tsn(100), false);
        tracker.observePacketEnd(NOW);
        // The very first DATA is not delayed.
        assertTrue(tracker.shouldSendAck(NOW, false));

        // RFC 9260 6.2: ack at least every second packet, else within the delayed ack timeout.
        tracker.updateRto(Duration.ofMillis(120));
        tracker.observe(NOW, tsn(101), false);
        tracker.observePacketEnd(NOW);
        assertFalse(tracker.shouldSendAck(NOW, false));
        // An RTO of 120 ms here yields a delayed-ack deadline 60 ms after the packet.
        assertEquals(NOW.plus(Duration.ofMillis(60)), tracker.nextTimeout());
        tracker.observe(NOW, tsn(102), false);
        tracker.observePacketEnd(NOW);
        // The second unacknowledged packet makes the ack due, and the delayed-ack timer is
        // cleared.
        assertTrue(tracker.shouldSendAck(NOW, false));
        assertNull(tracker.nextTimeout());

        tracker.observe(NOW, tsn(103), false);
        tracker.observePacketEnd(NOW);
        assertFalse(tracker.handleTimeout(NOW.plus(Duration.ofMillis(59))));
        // The deadline fires exactly at +60 ms and not a millisecond earlier.
        assertTrue(tracker.handleTimeout(NOW.plus(Duration.ofMillis(60))));
        assertTrue(tracker.shouldSendAck(NOW, false));

        // A pending delayed ack may ride along with outgoing data.
        tracker.observe(NOW, tsn(104), false);
        tracker.observePacketEnd(NOW);
        // The true argument lets the pending delayed ack go out now with outgoing data.
        assertTrue(tracker.shouldSendAck(NOW, true));

        // A true third argument asks for an immediate ack without waiting for the packet end.
        tracker.observe(NOW, tsn(105), true);
        assertTrue(tracker.shouldSendAck(NOW, false));
        // A repeated TSN is a duplicate and makes an ack due at once.
        tracker.observe(NOW, tsn(105), false);
        assertTrue(tracker.shouldSendAck(NOW, false));
        // Skipping 106 opens a gap, which also forces an immediate ack.
        tracker.observe(NOW, tsn(107), false);
        assertTrue(tracker.shouldSendAck(NOW, false));
    }

    @Test
    void forwardTsnMovesTheCumulativeTsnPastGapsAndIgnoresStaleOnes() {
        var tracker = new DataTracker(tsn(10), SctpOptions.defaults());
        // Cumulative TSN is 10, with 11, 13–14 and 17 missing.
        for (var value : new int[] {10, 12, 15, 16, 18}) {
            tracker.observe(NOW, tsn(value), false);
        }
        // Settles the ack due from these arrivals before checking the FORWARD-TSN effect.
        tracker.shouldSendAck(NOW, false);

        // RFC 3758 3.6: jump to the new cumulative TSN, then on through 15 and 16 that follow it.
        assertTrue(tracker.handleForwardTsn(NOW, tsn(14)));
        // The jump to 14 is followed by 15 and 16, which were already received, ending at 16.
        assertEquals(tsn(16), tracker.lastCumulativeAckedTsn());
        // Only 18 remains out of order, at offset 2 from 16.
        assertEquals(List.of(new GapAckBlock(2, 2)), tracker.createSelectiveAck(1000).gapAckBlocks());
        // 13 now lies below the cumulative TSN and counts as old.
        assertFalse(tracker.observe(NOW, tsn(13), false));

        tracker.shouldSendAck(NOW, false);
        // 15 is not beyond the cumulative TSN 16, so the FORWARD-TSN is stale and returns false,
        // yet an ack is still due.
        assertFalse(tracker.handleForwardTsn(NOW, tsn(15)));
        assertTrue(tracker.shouldSendAck(NOW, false));
        assertEquals(tsn(16), tracker.lastCumulativeAckedTsn());

        // Jumping to 20 also covers 18, so no gaps remain.
        assertTrue(tracker.handleForwardTsn(NOW, tsn(20)));
        assertEquals(tsn(20), tracker.lastCumulativeAckedTsn());
        assertEquals(List.of(), tracker.createSelectiveAck(1000).gapAckBlocks());
    }
}
