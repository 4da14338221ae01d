/*
 * Records which peer TSNs have arrived as a cumulative ack point, a sorted list of blocks received
 * beyond a gap, and a capped list of duplicates. observe and handleForwardTsn update this record
 * and drive an ack state machine. shouldSendAck consumes a pending ack and returns the state to
 * IDLE, and createSelectiveAck builds a SACK from the current record and drains the duplicates.
 * The delayed-ack timer is started on entering DELAYED and stopped on leaving it. The caller must
 * call observePacketEnd after each packet so that BECOMING_DELAYED becomes DELAYED, and must call
 * handleTimeout once nextTimeout is reached.
 */
package com.github.tallanex.sctp.receive;

import com.github.tallanex.sctp.SuspendedAssociation;
import com.github.tallanex.sctp.association.HandoverReadiness;
import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.packet.chunk.SackChunk;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import com.github.tallanex.sctp.timer.BackoffAlgorithm;
import com.github.tallanex.sctp.timer.BackoffTimer;
import com.github.tallanex.sctp.timer.SocketTime;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.OptionalInt;

public final class DataTracker {
    /**
     * isTsnValid rejects any TSN whose distance from the cumulative ack exceeds this bound.
     */
    static final int MAX_ACCEPTED_OUTSTANDING_FRAGMENTS = 100000;
    /**
     * Duplicates beyond this count in one SACK interval are dropped silently.
     */
    static final int MAX_DUPLICATE_TSN_REPORTED = 20;

    /**
     * Only the first blocks, up to this many, go into a SACK, and any later ones are left out.
     */
    static final int MAX_GAP_ACK_BLOCKS_REPORTED = 20;

    /**
     * Every TSN up to and including this one has been received; it starts at peerInitialTsn - 1.
     */
    private TransmissionSequenceNumber lastCumulativeAckedTsn;
    /**
     * These are half-open ranges [start, end) above the cumulative ack, sorted by start and merged
     * when they touch; receiving only 12 after a cumulative ack of 10 gives [12, 13).
     */
    final List<TsnRange> additionalTsnBlocks;
    /**
     * createSelectiveAck replaces this list rather than clearing it, so the list already handed to
     * a SackChunk is not changed afterwards.
     */
    private List<TransmissionSequenceNumber> duplicates;

    private AckState ackState;
    private final BackoffTimer delayedAckTimer;
    private final Duration delayedAckMaxTimeout;

    /**
     * INITIAL means no data seen yet, IDLE means nothing is pending, BECOMING_DELAYED means data
     * arrived in the current packet, DELAYED means waiting on the timer, and IMMEDIATE means an
     * ack is due now.
     */
    private enum AckState {
        INITIAL,
        IDLE,
        BECOMING_DELAYED,
        DELAYED,
        IMMEDIATE
    }

    record TsnRange(TransmissionSequenceNumber start, TransmissionSequenceNumber end) {}

    public DataTracker(TransmissionSequenceNumber peerInitialTsn, SctpOptions options) {
        this.ackState = AckState.INITIAL;
        this.lastCumulativeAckedTsn = peerInitialTsn.minus(1);
        this.additionalTsnBlocks = new ArrayList<>();
        this.duplicates = new ArrayList<>();
        // The timer starts with the configured maximum, and updateRto may shorten it later.
        this.delayedAckTimer = new BackoffTimer(options.delayedAckMaxTimeout(), BackoffAlgorithm.EXPONENTIAL, OptionalInt.of(0),
                Optional.empty());
        this.delayedAckMaxTimeout = options.delayedAckMaxTimeout();
    }

    public void updateRto(Duration rto) {
        var halfRto = rto.dividedBy(2);
        // The delay is min(rto/2, max); with a max of 200 ms, an rto of 300 ms gives 150 ms and an
        // rto of 1 s gives 200 ms.
        var delayedAckTmo = halfRto.compareTo(delayedAckMaxTimeout) <= 0 ? halfRto : delayedAckMaxTimeout;
        delayedAckTimer.setDuration(delayedAckTmo);
    }

    public SocketTime nextTimeout() {
        return delayedAckTimer.nextExpiry();
    }

    public TransmissionSequenceNumber lastCumulativeAckedTsn() {
        return lastCumulativeAckedTsn;
    }

    public boolean isTsnValid(TransmissionSequenceNumber tsn) {
        var difference = tsn.distanceTo(lastCumulativeAckedTsn);
        return difference <= MAX_ACCEPTED_OUTSTANDING_FRAGMENTS;
    }

    private void maybeAddDuplicateTsn(TransmissionSequenceNumber tsn) {
        if (duplicates.size() < MAX_DUPLICATE_TSN_REPORTED) {
            duplicates.add(tsn);
        }
    }

    private boolean addAdditionalTsn(TransmissionSequenceNumber tsn) {
        // idx counts the blocks whose start is at or below tsn, so only block idx-1 can contain
        // tsn.
        int idx = partitionPoint(additionalTsnBlocks, tsn);

        if (idx > 0 && contains(additionalTsnBlocks.get(idx - 1), tsn)) {
            return false;
        }

        var nextTsn = tsn.plus(1);
        // Since end is exclusive, extendPrev means tsn is the first TSN after the previous block,
        // and extendNext means the next block begins right after tsn.
        boolean extendPrev = idx > 0 && additionalTsnBlocks.get(idx - 1).end().equals(tsn);
        boolean extendNext = idx < additionalTsnBlocks.size() && additionalTsnBlocks.get(idx).start().equals(nextTsn);

        // tsn fills a one-TSN gap: [5,7) and [8,10) plus 7 become [5,10).
        if (extendPrev && extendNext) {
            var nextEnd = additionalTsnBlocks.get(idx).end();
            additionalTsnBlocks.set(idx - 1, new TsnRange(additionalTsnBlocks.get(idx - 1).start(), nextEnd));
            additionalTsnBlocks.remove(idx);
        } else if (extendPrev) {
            additionalTsnBlocks.set(idx - 1, new TsnRange(additionalTsnBlocks.get(idx - 1).start(), nextTsn));
        } else if (extendNext) {
            additionalTsnBlocks.set(idx, new TsnRange(tsn, additionalTsnBlocks.get(idx).end()));
        } else {
            // A new one-TSN block [tsn, tsn+1) is inserted at idx, which keeps the list sorted.
            additionalTsnBlocks.add(idx, new TsnRange(tsn, nextTsn));
        }
        return true;
    }

    private static boolean contains(TsnRange range, TransmissionSequenceNumber tsn) {
        return range.start().compareTo(tsn) <= 0 && tsn.compareTo(range.end()) < 0;
    }

    /**
     * This binary search returns the number of leading blocks whose start is at or below tsn,
     * which needs the list to be sorted by start.
     */
    private static int partitionPoint(List<TsnRange> blocks, TransmissionSequenceNumber tsn) {
        int low = 0;
        int high = blocks.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (blocks.get(mid).start().compareTo(tsn) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    public boolean observe(SocketTime now, TransmissionSequenceNumber tsn, boolean immediateAck) {
        boolean isDuplicate = false;
        assert isTsnValid(tsn);
        var nextTsn = lastCumulativeAckedTsn.plus(1);
        // A TSN at or below the cumulative ack has already been received.
        if (tsn.compareTo(lastCumulativeAckedTsn) <= 0) {
            maybeAddDuplicateTsn(tsn);
            isDuplicate = true;
        } else if (tsn.equals(nextTsn)) {
            lastCumulativeAckedTsn = tsn;
            // Advancing by one can close the gap before the first block; with a cumulative ack of
            // 10 and a block [12,15), receiving 11 moves the ack to 14 and removes the block. Only
            // the first block needs checking because blocks never touch.
            if (!additionalTsnBlocks.isEmpty() && additionalTsnBlocks.getFirst().start().equals(tsn.plus(1))) {
                lastCumulativeAckedTsn = additionalTsnBlocks.getFirst().end().minus(1);
                additionalTsnBlocks.removeFirst();
            }
        } else {
            var inserted = addAdditionalTsn(tsn);
            if (!inserted) {
                maybeAddDuplicateTsn(tsn);
                isDuplicate = true;
            }
        }

        // An ack is made immediate for a duplicate, for remaining gaps, for a peer request, or for
        // the first data ever seen.
        if (isDuplicate) updateAckState(now, AckState.IMMEDIATE);
        if (!additionalTsnBlocks.isEmpty()) updateAckState(now, AckState.IMMEDIATE);
        if (immediateAck) updateAckState(now, AckState.IMMEDIATE);
        if (ackState == AckState.INITIAL) updateAckState(now, AckState.IMMEDIATE);

        // Otherwise new data starts a delay, and more data arriving while DELAYED forces the ack
        // out.
        switch (ackState) {
            case IDLE -> updateAckState(now, AckState.BECOMING_DELAYED);
            case DELAYED -> updateAckState(now, AckState.IMMEDIATE);
            default -> {}
        }

        // Returns true only when tsn had not been received before.
        return !isDuplicate;
    }

    public boolean handleForwardTsn(SocketTime now, TransmissionSequenceNumber newCumulativeTsn) {
        // A forward TSN that does not advance anything still triggers an immediate ack, so the
        // peer sees the current cumulative point.
        if (newCumulativeTsn.compareTo(lastCumulativeAckedTsn) <= 0) {
            updateAckState(now, AckState.IMMEDIATE);
            return false;
        }

        lastCumulativeAckedTsn = newCumulativeTsn;

        // Blocks wholly at or below the new point are dropped, and a block straddling it is
        // trimmed to start just after it.
        ListIterator<TsnRange> it = additionalTsnBlocks.listIterator();
        while (it.hasNext()) {
            var block = it.next();
            if (block.end().compareTo(newCumulativeTsn) <= 0) {
                it.remove();
            } else if (block.start().compareTo(newCumulativeTsn) <= 0) {
                it.set(new TsnRange(newCumulativeTsn.plus(1), block.end()));
            }
        }

        // The first remaining block may now begin right after the new point, in which case it is
        // folded into the cumulative ack.
        if (!additionalTsnBlocks.isEmpty() && additionalTsnBlocks.getFirst().start().equals(newCumulativeTsn.plus(1))) {
            lastCumulativeAckedTsn = additionalTsnBlocks.getFirst().end().minus(1);
            additionalTsnBlocks.removeFirst();
        }

        // Unlike observe, INITIAL moves to BECOMING_DELAYED here instead of IMMEDIATE.
        if (ackState == AckState.IDLE || ackState == AckState.INITIAL) {
            updateAckState(now, AckState.BECOMING_DELAYED);
        } else if (ackState == AckState.DELAYED) {
            updateAckState(now, AckState.IMMEDIATE);
        }

        return true;
    }

    public SackChunk createSelectiveAck(int aRwnd) {
        var cumulativeTsnAck = lastCumulativeAckedTsn;

        var gapAckBlocks = new ArrayList<SackChunk.GapAckBlock>();
        var count = Math.min(additionalTsnBlocks.size(), MAX_GAP_ACK_BLOCKS_REPORTED);
        for (int index = 0; index < count; index++) {
            var block = additionalTsnBlocks.get(index);
            // Offsets are relative to the cumulative ack with an inclusive end: with a cumulative
            // ack of 10, block [12,15) gives 2..4. Offsets that do not fit 16 bits are skipped.
            var start = block.start().distanceTo(cumulativeTsnAck);
            var end = block.end().distanceTo(cumulativeTsnAck) - 1;
            if (start > 0xFFFF || end > 0xFFFF) continue;
            gapAckBlocks.add(new SackChunk.GapAckBlock((int) start, (int) end));
        }

        // Duplicates are reported once, and a fresh list collects the next ones.
        var duplicateTsns = duplicates;
        duplicates = new ArrayList<>();

        return new SackChunk(cumulativeTsnAck, aRwnd, gapAckBlocks, duplicateTsns);
    }

    public boolean shouldSendAck(SocketTime now, boolean alsoIfDelayed) {
        // With alsoIfDelayed, a pending delayed ack is also consumed. Moving to IDLE stops the
        // timer if the state was DELAYED.
        if (ackState == AckState.IMMEDIATE || (alsoIfDelayed && (ackState == AckState.BECOMING_DELAYED || ackState == AckState.DELAYED))) {
            updateAckState(now, AckState.IDLE);
            return true;
        } else {
            return false;
        }
    }

    public boolean willIncreaseCumAckTsn(TransmissionSequenceNumber tsn) {
        return tsn.equals(lastCumulativeAckedTsn.plus(1));
    }

    public void forceImmediateSack(SocketTime now) {
        updateAckState(now, AckState.IMMEDIATE);
    }

    public boolean handleTimeout(SocketTime now) {
        // Returns false without changing state when the timer has not expired at now.
        if (!delayedAckTimer.expire(now)) return false;
        updateAckState(now, AckState.IMMEDIATE);
        return true;
    }

    /**
     * The timer starts only after every chunk in a packet has been observed, so data within one
     * packet cannot trigger an ack by itself.
     */
    public void observePacketEnd(SocketTime now) {
        if (ackState == AckState.BECOMING_DELAYED) {
            updateAckState(now, AckState.DELAYED);
        }
    }

    /**
     * Returning early on an unchanged state keeps a running timer from being restarted.
     */
    private void updateAckState(SocketTime now, AckState newState) {
        if (ackState == newState) return;

        if (ackState == AckState.DELAYED) {
            delayedAckTimer.stop();
        } else if (newState == AckState.DELAYED) {
            delayedAckTimer.start(now);
        }
        ackState = newState;
    }

    /**
     * The handover state does not include gap blocks, so handover is not ready while any exist.
     */
    public HandoverReadiness handoverReadiness() {
        return HandoverReadiness.DATA_TRACKER_TSN_BLOCKS_PENDING.and(!additionalTsnBlocks.isEmpty());
    }

    /**
     * Only seenPacket and the cumulative ack are written here, and all other receive fields are
     * copied from the given state.
     */
    public SuspendedAssociation addToHandoverState(SuspendedAssociation state) {
        var rx = state.receive();
        var newRx = new SuspendedAssociation.Receive(
                ackState != AckState.INITIAL,
                Integer.toUnsignedLong(lastCumulativeAckedTsn.value()),
                rx.lastAssembledTsn(),
                rx.lastCompletedDeferredResetReqSn(),
                rx.lastCompletedResetReqSn(),
                rx.orderedStreams(),
                rx.unorderedStreams());
        return new SuspendedAssociation(
                state.socketState(), state.myVerificationTag(), state.myInitialTsn(),
                state.peerVerificationTag(), state.peerInitialTsn(), state.tieTag(),
                state.capabilities(), state.transmission(), newRx);
    }

    public void restoreFromState(SuspendedAssociation state) {
        // The cast keeps the low 32 bits of the stored unsigned value. Gaps, duplicates and the
        // delayed state are not restored, so ackState comes back as either IDLE or INITIAL.
        this.lastCumulativeAckedTsn = new TransmissionSequenceNumber((int) state.receive().lastCumulativeAckedTsn());
        this.ackState = state.receive().seenPacket() ? AckState.IDLE : AckState.INITIAL;
    }
}
