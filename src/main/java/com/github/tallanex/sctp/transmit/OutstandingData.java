/*
 * Tracks every DATA fragment that has been sent but is not yet covered by the peer's cumulative
 * TSN ack, in an IndexedQueue where position i holds TSN lastCumulativeTsnAck + 1 + i. handleSack
 * removes the cumulatively acked head, marks gap-acked fragments and counts missing reports. Those
 * reports move fragments into retransmission sets, which the drain methods empty into packet-sized
 * batches. A message can be abandoned by its retransmission limit, by expiry or on request; all
 * its fragments are then marked, and an empty end fragment may be appended. createForwardTsn and
 * createIForwardTsn then report how far the cumulative TSN can skip. The unacked byte and item
 * counters change with every state change that enters or leaves the in-flight or reported-missing
 * states.
 */
package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.LifecycleId;
import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.packet.SctpMath;
import com.github.tallanex.sctp.packet.SkippedStream;
import com.github.tallanex.sctp.packet.chunk.ForwardTsnChunk;
import com.github.tallanex.sctp.packet.chunk.IForwardTsnChunk;
import com.github.tallanex.sctp.packet.chunk.SackChunk;
import com.github.tallanex.sctp.sequence.FragmentSequenceNumber;
import com.github.tallanex.sctp.sequence.MessageId;
import com.github.tallanex.sctp.sequence.OutgoingMessageId;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.StreamSequenceNumber;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import com.github.tallanex.sctp.timer.SocketTime;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

final class OutstandingData {
    private static final System.Logger LOGGER = System.getLogger(OutstandingData.class.getName());

    private final int dataChunkHeaderSize;
    /**
     * Highest TSN removed from the queue and the base from which every index is derived, so it
     * must advance only together with pollFirst.
     */
    private TransmissionSequenceNumber lastCumulativeTsnAck;
    private final IndexedQueue<Item> outstandingData = new IndexedQueue<>();
    /**
     * These three counters cover only items in the InFlight or ReportedMissing states. Packet
     * bytes are the header plus the payload, rounded up to a multiple of 4: a header of 16 and a
     * payload of 5 give 24.
     */
    private int unackedPayloadBytes;
    private int unackedPacketBytes;
    private int unackedItems;
    /**
     * TSNs that reached the nack threshold outside fast recovery; drainChunksToFastRetransmit
     * moves any that don't fit into toBeRetransmitted.
     */
    private TreeSet<TransmissionSequenceNumber> toBeFastRetransmitted = new TreeSet<>();
    /**
     * TSNs waiting for ordinary retransmission, either nacked during fast recovery or left over
     * from a fast-retransmit drain; the TreeSet keeps them in ascending order, so the oldest go
     * first.
     */
    private TreeSet<TransmissionSequenceNumber> toBeRetransmitted = new TreeSet<>();
    /**
     * TSNs that a forward TSN may not cross; each one is dropped once the cumulative ack reaches
     * the TSN just before it.
     */
    private final TreeSet<TransmissionSequenceNumber> streamResetBreakpointTsns = new TreeSet<>();
    /**
     * Messages abandoned before their end fragment was queued; callers collect them with
     * takeUnsentMessagesToDiscard.
     */
    private List<MessageRef> unsentMessagesToDiscard = new ArrayList<>();

    OutstandingData(int dataChunkHeaderSize, TransmissionSequenceNumber lastCumulativeTsnAck) {
        this.dataChunkHeaderSize = dataChunkHeaderSize;
        this.lastCumulativeTsnAck = lastCumulativeTsnAck;
    }

    /**
     * Order matters: the advance check reads lastCumulativeTsnAck before removeAcked moves it, gap
     * blocks are resolved after the head is removed, and nacking relies on highestTsnAcked as
     * updated by the gap acks.
     */
    AckInfo handleSack(TransmissionSequenceNumber cumulativeTsnAck, List<SackChunk.GapAckBlock> gapAckBlocks, boolean isInFastRecovery) {
        var cumulativeTsnAckAdvanced = cumulativeTsnAck.compareTo(lastCumulativeTsnAck) > 0;
        var ackInfo = new AckInfo(cumulativeTsnAck);
        removeAcked(cumulativeTsnAck, ackInfo);
        ackGapBlocks(cumulativeTsnAck, gapAckBlocks, ackInfo);
        nackBetweenAckBlocks(cumulativeTsnAck, gapAckBlocks, isInFastRecovery, cumulativeTsnAckAdvanced, ackInfo);
        return ackInfo;
    }

    private void removeAcked(TransmissionSequenceNumber cumulativeTsnAck, AckInfo ackInfo) {
        // Stops early if the queue empties, so a cumulative ack beyond the highest sent TSN leaves
        // lastCumulativeTsnAck at the last queued TSN.
        while (!outstandingData.isEmpty() && lastCumulativeTsnAck.compareTo(cumulativeTsnAck) < 0) {
            var tsn = lastCumulativeTsnAck.plus(1);
            // Acking before removal counts the bytes and updates the counters; an abandoned item
            // becomes AbandonedAndAcked and still reports as abandoned below.
            ackChunk(tsn, ackInfo);

            var index = (int)(tsn.distanceTo(lastCumulativeTsnAck) - 1);
            var item = outstandingData.get(index);
            // Only items with a lifecycle id are reported, and they must be end fragments, so each
            // such message is reported once, as either acked or abandoned.
            if (item.lifecycleId != null) {
                assert item.data.isEnd();
                if (item.isAbandoned()) {
                    ackInfo.abandonedLifecycleIds.add(item.lifecycleId);
                }else {
                    ackInfo.ackedLifecycleIds.add(item.lifecycleId);
                }
            }

            outstandingData.pollFirst();
            lastCumulativeTsnAck = lastCumulativeTsnAck.plus(1);
        }

        // Breakpoints at or below the first unacked TSN no longer limit forward TSNs; for example,
        // a cumulative ack of 199 drops a breakpoint at 200.
        streamResetBreakpointTsns.removeIf(b -> b.compareTo(cumulativeTsnAck.plus(1)) <= 0);
    }

    private void ackGapBlocks(TransmissionSequenceNumber cumulativeTsnAck, List<SackChunk.GapAckBlock> gapAckBlocks, AckInfo ackInfo) {
        for (var block : gapAckBlocks) {
            // Block bounds are offsets from the cumulative ack: with ack 100, block 2..3 covers
            // TSNs 102 and 103.
            var start = cumulativeTsnAck.plus(block.start());
            var end = cumulativeTsnAck.plus(block.end());
            var firstUnacked = lastCumulativeTsnAck.plus(1);
            // Clamped so that TSNs already removed from the queue are never indexed; the loop also
            // stops at nextTsn, so TSNs past the queued range are ignored.
            if (start.compareTo(firstUnacked) < 0) {
                start = firstUnacked;
            }

            var tsn = start;
            while (tsn.compareTo(end) <= 0 && tsn.compareTo(nextTsn()) < 0) {
                ackChunk(tsn, ackInfo);
                tsn = tsn.plus(1);
            }
        }
    }

    private void nackBetweenAckBlocks(TransmissionSequenceNumber cumulativeTsnAck, List<SackChunk.GapAckBlock> gapAckBlocks, boolean isInFastRecovery, boolean cumulativeTsnAckAdvanced, AckInfo ackInfo) {
        // Normally only gaps up to the highest TSN acked in this SACK are nacked; in fast recovery
        // after the cumulative ack advanced, the end of the last gap block sets the bound instead.
        TransmissionSequenceNumber maxTsnToNack = ackInfo.highestTsnAcked;
        if (isInFastRecovery && cumulativeTsnAckAdvanced) {
            var lastBlockEnd = gapAckBlocks.isEmpty() ? 0 : gapAckBlocks.getLast().end();
            maxTsnToNack = cumulativeTsnAck.plus(lastBlockEnd);
        }

        var prevBlockLastAcked = cumulativeTsnAck;
        // Each gap between the previous block's end and this block's start is nacked: with ack 100
        // and blocks 2..3 and 6..6, TSNs 101, 104 and 105 each get one missing report if they are
        // within maxTsnToNack.
        for (var block : gapAckBlocks) {
            var curBlockFirstAcked = cumulativeTsnAck.plus(block.start());
            // Starting no lower than lastCumulativeTsnAck keeps indexes non-negative when the
            // SACK's cumulative ack lags behind it.
            var from = prevBlockLastAcked.compareTo(lastCumulativeTsnAck) < 0
                    ? lastCumulativeTsnAck
                    : prevBlockLastAcked;
            var tsn = from.plus(1);
            var limit = nextTsn();
            while (tsn.compareTo(curBlockFirstAcked) < 0
                    && tsn.compareTo(maxTsnToNack) <= 0
                    && tsn.compareTo(limit) < 0) {
                // Outside fast recovery, a fragment queued by this report goes to the
                // fast-retransmit set; any retransmit or abandon counts as loss.
                ackInfo.hasPacketLoss |= nackChunk(tsn, false, !isInFastRecovery);
                tsn = tsn.plus(1);
            }

            prevBlockLastAcked = cumulativeTsnAck.plus(block.end());
        }
    }

    private boolean nackChunk(TransmissionSequenceNumber tsn, boolean retransmitNow, boolean doFastRetransmit) {
        // TSN lastCumulativeTsnAck + 1 maps to index 0.
        var index = (int)(tsn.distanceTo(lastCumulativeTsnAck) - 1);
        var item = outstandingData.get(index);
        var wasOutstanding = item.isOutstanding();
        var action = item.nack(retransmitNow);

        // The counters drop only when the nack moves the item out of InFlight or ReportedMissing,
        // that is, when it is queued or abandoned; a plain missing report keeps it counted.
        if (wasOutstanding && !item.isOutstanding()) {
            unackedPayloadBytes -= item.data.payload().length;
            unackedPacketBytes -= SctpMath.roundUpTo4(dataChunkHeaderSize + item.data.payload().length);
            unackedItems--;
        }

        return switch (action) {
            case NOTHING -> false;
            case RETRANSMIT -> {
                assert item.state instanceof ItemState.QueuedForRetransmission;
                if (doFastRetransmit) {
                    toBeFastRetransmitted.add(tsn);
                } else {
                    toBeRetransmitted.add(tsn);
                }
                yield true;
            }
            case ABANDON -> {
                // The item is already Abandoned here, so abandonAllFor skips it and its counters
                // are not reduced twice.
                abandonAllFor(tsn);
                yield true;
            }
        };
    }

    private void ackChunk(TransmissionSequenceNumber tsn, AckInfo ackInfo) {
        int index = (int)(tsn.distanceTo(lastCumulativeTsnAck) - 1);
        var item = outstandingData.get(index);
        // Already acked items are skipped, so a TSN covered by several SACKs adds its bytes once;
        // abandoned items not yet acked still add theirs.
        if (!item.isAcked()) {
            var serializedSize = SctpMath.roundUpTo4(dataChunkHeaderSize + item.data.payload().length);
            ackInfo.packetBytesAcked += serializedSize;
            ackInfo.payloadBytesAcked += item.data.payload().length;

            // Queued or abandoned items were already taken out of the counters when they left the
            // outstanding states.
            if (item.isOutstanding()) {
                unackedPayloadBytes -= item.data.payload().length;
                unackedPacketBytes -= serializedSize;
                unackedItems--;
            }

            // A queued item that is acked before its retransmission leaves both sets, so it is not
            // resent.
            if (item.shouldBeRetransmitted()) {
                toBeRetransmitted.remove(tsn);
                toBeFastRetransmitted.remove(tsn);
            }

            item.ack();
            if (tsn.compareTo(ackInfo.highestTsnAcked) > 0) {
                ackInfo.highestTsnAcked = tsn;
            }
        }
    }

    boolean hasUnsentMessagesToDiscard() {
        return !unsentMessagesToDiscard.isEmpty();
    }

    List<MessageRef> takeUnsentMessagesToDiscard() {
        // A new list is swapped in, so the caller owns the returned list and later abandonments
        // start a fresh batch.
        var taken = unsentMessagesToDiscard;
        unsentMessagesToDiscard = new ArrayList<>();
        return taken;
    }

    /**
     * Takes TSNs in ascending order and skips any that don't fit the remaining budget: with budget
     * 1200, header 16 and payloads 1000 and 500, the first uses 1016, leaving 184, and the second
     * (516) is skipped. Each item taken goes back to InFlight and back into the counters.
     */
    private List<SentChunk> extractChunksThatCanFit(SocketTime now, int maxSize, TreeSet<TransmissionSequenceNumber> tsns) {
        var result = new ArrayList<SentChunk>();
        for (var tsn : tsns) {
            int index = (int)(tsn.distanceTo(lastCumulativeTsnAck) - 1);
            var item = outstandingData.get(index);
            assert item.shouldBeRetransmitted();
            assert !item.isOutstanding();
            assert !item.isAbandoned();
            assert !item.isAcked();

            var size = SctpMath.roundUpTo4(dataChunkHeaderSize + item.data.payload().length);
            if (size <= maxSize) {
                item.markAsRetransmitted(now);
                result.add(new SentChunk(tsn, item.data));
                maxSize -= size;
                unackedPayloadBytes += item.data.payload().length;
                unackedPacketBytes += size;
                unackedItems++;
            }

            // Stops once the remaining budget can't exceed a bare chunk header.
            if (maxSize <= dataChunkHeaderSize) {
                break;
            }
        }

        // Removal waits until after the loop because the TreeSet can't be changed while it is
        // iterated.
        for (var extracted : result) {
            tsns.remove(extracted.tsn());
        }

        return result;
    }

    List<SentChunk> drainChunksToFastRetransmit(SocketTime now, int maxSize) {
        var tsns = toBeFastRetransmitted;
        toBeFastRetransmitted = new TreeSet<>();
        var chunks = extractChunksThatCanFit(now, maxSize, tsns);
        // Fast-retransmit TSNs that didn't fit fall back to the ordinary retransmission set
        // instead of staying eligible for fast retransmission.
        toBeRetransmitted.addAll(tsns);
        return chunks;
    }

    List<SentChunk> drainChunksToRetransmit(SocketTime now, int maxSize) {
        // The field is detached during extraction, then restored holding only the TSNs that were
        // not taken.
        var tsns = toBeRetransmitted;
        toBeRetransmitted = new TreeSet<>();
        var chunks = extractChunksThatCanFit(now, maxSize, tsns);
        toBeRetransmitted = tsns;
        return chunks;
    }

    int unackedPayloadBytes() {
        return unackedPayloadBytes;
    }

    int unackedPacketBytes() {
        return unackedPacketBytes;
    }

    int unackedItems() {
        return unackedItems;
    }

    void expireOutstandingChunks(SocketTime now) {
        var tsnsToExpire = new ArrayList<TransmissionSequenceNumber>();
        var tsn = lastCumulativeTsnAck;
        // Scans from the oldest TSN, skips abandoned items and stops at the first item that is not
        // nacked or not yet expired, so only a run of expired nacked items at the head is
        // abandoned.
        for (int i = 0; i < outstandingData.size(); i++) {
            var item = outstandingData.get(i);
            tsn = tsn.plus(1);

            if (item.isAbandoned()) {
                continue;
            }

            if (!item.isNacked() || !item.hasExpired(now)) {
                break;
            }

            var expiredTsn = tsn;
            LOGGER.log(System.Logger.Level.DEBUG, () -> "Marking nacked chunk " + expiredTsn + " and message " + item.data.mid() + " as expired");
            tsnsToExpire.add(tsn);
        }

        // Abandoning waits until after the scan because abandonAllFor can append items to the
        // queue.
        for (var tsnToExpire : tsnsToExpire) {
            abandonAllFor(tsnToExpire);
        }
    }

    boolean isEmpty() {
        return outstandingData.isEmpty();
    }

    boolean hasDataToBeFastRetransmitted() {
        return !toBeFastRetransmitted.isEmpty();
    }

    boolean hasDataToBeRetransmitted() {
        return !toBeRetransmitted.isEmpty() || !toBeFastRetransmitted.isEmpty();
    }

    TransmissionSequenceNumber lastCumulativeAckedTsn() {
        return lastCumulativeTsnAck;
    }

    TransmissionSequenceNumber nextTsn() {
        return highestOutstandingTsn().plus(1);
    }

    TransmissionSequenceNumber highestOutstandingTsn() {
        return lastCumulativeTsnAck.plus(outstandingData.size());
    }

    TransmissionSequenceNumber insert(OutgoingMessageId messageId, DataFragment data, SocketTime timeSent, int maxRetransmissions, SocketTime expiresAt, LifecycleId lifecycleId) {
        assert unsentMessagesToDiscard.isEmpty();
        // The counters are raised first because the item starts InFlight; abandonAllFor lowers
        // them again if the fragment is already expired.
        unackedPayloadBytes += data.payload().length;
        var chunkSize = SctpMath.roundUpTo4(dataChunkHeaderSize + data.payload().length);
        unackedPacketBytes += chunkSize;
        unackedItems++;

        // The TSN is taken before addLast, so the new item lands at that TSN's index; a fragment
        // whose expiry is not after its send time is abandoned at once, and null is returned.
        var tsn = nextTsn();
        outstandingData.addLast(new Item(messageId, maxRetransmissions, expiresAt, lifecycleId, data, new ItemState.InFlight(timeSent), 0));
        var item = outstandingData.getLast();
        if (item.expiresAt.compareTo(timeSent) <= 0) {
            LOGGER.log(System.Logger.Level.DEBUG, () -> "Marking freshly produced chunk " + tsn + " and message " + item.data.mid() + " as expired");
            abandonAllFor(tsn);
            return null;
        }else {
            return tsn;
        }
    }

    private void abandonAllFor(TransmissionSequenceNumber tsn) {
        // Abandons every queued fragment of this item's message, wherever it sits, and removes
        // retransmission entries and counter shares for those still outstanding.
        var index = (int)(tsn.distanceTo(lastCumulativeTsnAck) - 1);
        var item = outstandingData.get(index);
        var messageId = item.messageId;
        var streamKey = item.data.streamKey();
        var ssn = item.data.ssn();
        var mid = item.data.mid();

        var endFound = false;
        var otherTsn = lastCumulativeTsnAck;
        for (int i = 0; i < outstandingData.size(); i++) {
            var other = outstandingData.get(i);
            otherTsn = otherTsn.plus(1);

            if (other.messageId.equals(messageId)) {
                endFound |= other.data.isEnd();
                if (!other.isAbandoned()) {
                    var wasOutstanding = other.isOutstanding();
                    if (other.shouldBeRetransmitted()) {
                        toBeFastRetransmitted.remove(otherTsn);
                        toBeRetransmitted.remove(otherTsn);
                    }

                    other.abandon();

                    if (wasOutstanding) {
                        unackedPayloadBytes -= other.data.payload().length;
                        unackedPacketBytes -= SctpMath.roundUpTo4(dataChunkHeaderSize + other.data.payload().length);
                        unackedItems--;
                    }
                }
            }
        }

        // If the end fragment is queued, the message's TSN range is complete and nothing is
        // appended.
        if (endFound) {
            return;
        }

        // The end fragment was never sent: add an abandoned placeholder end fragment and discard the unsent rest
        var data = new DataFragment(streamKey, ssn, mid, new FragmentSequenceNumber(0), new PayloadProtocolId(0L), new byte[0], false, true);
        // The empty end fragment takes the next TSN in the AbandonedAndAcked state with no
        // lifecycle id and is never counted as unacked, so createForwardTsn can pass over it.
        outstandingData.addLast(new Item(messageId, 0, SocketTime.zero(), null, data, new ItemState.AbandonedAndAcked(), 0));
        unsentMessagesToDiscard.add(new MessageRef(streamKey.id(), messageId));
    }

    void abandonMessage(OutgoingMessageId messageId, StreamKey streamKey, StreamSequenceNumber ssn, MessageId mid) {
        // Only the first queued fragment of the message is checked; abandonAllFor then covers the
        // rest, and an already abandoned message is left as it is.
        var tsn = lastCumulativeTsnAck;
        for (int i = 0; i < outstandingData.size(); i++) {
            var item = outstandingData.get(i);
            tsn = tsn.plus(1);

            if (item.messageId.equals(messageId)) {
                if (!item.isAbandoned()) {
                    abandonAllFor(tsn);
                }

                return;
            }
        }

        // No fragment of the message is queued, so an empty end fragment and a discard entry are
        // added, as in abandonAllFor.
        var data = new DataFragment(streamKey, ssn, mid, new FragmentSequenceNumber(0), new PayloadProtocolId(0L), new byte[0], false, true);
        outstandingData.addLast(new Item(messageId, 0, SocketTime.zero(), null, data, new ItemState.AbandonedAndAcked(), 0));
        unsentMessagesToDiscard.add(new MessageRef(streamKey.id(), messageId));
    }

    void nackAll() {
        // Marks every unacked item as due for retransmission at once, without the nack threshold;
        // items that used up maxRetransmissions are abandoned instead. TSNs are collected first
        // because abandoning can append to the queue.
        var tsnsToNack = new ArrayList<TransmissionSequenceNumber>();
        var tsn = lastCumulativeTsnAck;
        for (int i = 0; i < outstandingData.size(); i++) {
            var item = outstandingData.get(i);
            tsn = tsn.plus(1);

            if (!item.isAcked()) {
                tsnsToNack.add(tsn);
            }
        }

        for (var tsnToNack : tsnsToNack) {
            nackChunk(tsnToNack, true, false);
        }
    }

    ForwardTsnChunk createForwardTsn() {
        // Walks abandoned items from the head and stops at the first non-abandoned item or
        // breakpoint. For example, with 101 and 102 abandoned on ordered stream 1 with SSNs 4 and
        // 5, and 103 in flight, the chunk carries TSN 102 and stream 1 at SSN 5. Unordered streams
        // are not listed.
        var skippedPerOrderedStream = new TreeMap<StreamId, StreamSequenceNumber>();
        var newCumulativeTsn = lastCumulativeTsnAck;

        var tsn = lastCumulativeTsnAck;
        for (int i = 0; i < outstandingData.size(); i++) {
            var item = outstandingData.get(i);
            tsn = tsn.plus(1);

            if (streamResetBreakpointTsns.contains(tsn)
                    || !tsn.equals(newCumulativeTsn.plus(1))
                    || !item.isAbandoned()) {
                break;
            }

            newCumulativeTsn = tsn;
            if (item.data.streamKey().isOrdered()) {
                // Keeps the highest SSN per stream; the TreeMap lists streams in ascending id
                // order.
                var highestSsn = skippedPerOrderedStream.computeIfAbsent(item.data.streamKey().id(), _ -> item.data.ssn());
                if (item.data.ssn().compareTo(highestSsn) > 0) {
                    skippedPerOrderedStream.put(item.data.streamKey().id(), item.data.ssn());
                }
            }
        }

        var skippedStreams = new ArrayList<SkippedStream.ForwardTsn>(skippedPerOrderedStream.size());
        for (var entry : skippedPerOrderedStream.entrySet()) {
            skippedStreams.add(new SkippedStream.ForwardTsn(entry.getKey(), entry.getValue()));
        }
        return new ForwardTsnChunk(newCumulativeTsn, skippedStreams);
    }

    IForwardTsnChunk createIForwardTsn() {
        // Same walk as createForwardTsn, but keyed by the full stream key, recording the highest
        // message id for ordered and unordered streams alike.
        var skippedPerStream = new TreeMap<StreamKey, MessageId>();
        var newCumulativeTsn = lastCumulativeTsnAck;

        var tsn = lastCumulativeTsnAck;
        for (int i = 0; i < outstandingData.size(); i++) {
            var item = outstandingData.get(i);
            tsn = tsn.plus(1);

            if (streamResetBreakpointTsns.contains(tsn)
                    || !tsn.equals(newCumulativeTsn.plus(1))
                    || !item.isAbandoned()) {
                break;
            }

            newCumulativeTsn = tsn;
            var highestMid = skippedPerStream.computeIfAbsent(item.data.streamKey(), _ -> item.data.mid());
            if (item.data.mid().compareTo(highestMid) > 0) {
                skippedPerStream.put(item.data.streamKey(), item.data.mid());
            }
        }

        var skippedStreams = new ArrayList<SkippedStream.IForwardTsn>(skippedPerStream.size());
        for (var entry : skippedPerStream.entrySet()) {
            skippedStreams.add(new SkippedStream.IForwardTsn(entry.getKey(), entry.getValue()));
        }
        return new IForwardTsnChunk(newCumulativeTsn, skippedStreams);
    }

    Duration measureRtt(SocketTime now, TransmissionSequenceNumber tsn) {
        // Returns null for TSNs outside the queued range, for retransmitted items (where it is
        // unclear which transmission was acked) and for states that hold no send time.
        if (tsn.compareTo(lastCumulativeTsnAck) > 0 && tsn.compareTo(nextTsn()) < 0) {
            var index = (int)(tsn.distanceTo(lastCumulativeTsnAck) - 1);
            var item = outstandingData.get(index);
            return item.getRttFrom(now);
        }else {
            return null;
        }
    }

    List<ChunkStateEntry> chunkStates() {
        var states = new ArrayList<ChunkStateEntry>();
        // The list starts with the cumulative ack itself as ACKED, followed by one entry per
        // queued TSN.
        states.add(new ChunkStateEntry(lastCumulativeTsnAck, ChunkState.ACKED));
        var tsn = lastCumulativeTsnAck;
        for (int i = 0; i < outstandingData.size(); i++) {
            var item = outstandingData.get(i);
            tsn = tsn.plus(1);
            states.add(new ChunkStateEntry(tsn, switch (item.state) {
                case ItemState.Abandoned _, ItemState.AbandonedAndAcked _ -> ChunkState.ABANDONED;
                case ItemState.QueuedForRetransmission _ -> ChunkState.TO_BE_RETRANSMITTED;
                case ItemState.Acked _ -> ChunkState.ACKED;
                case ItemState.ReportedMissing _ -> ChunkState.NACKED;
                case ItemState.InFlight _ -> ChunkState.IN_FLIGHT;
            }));
        }
        return states;
    }

    boolean shouldSendForwardTsn() {
        // A forward TSN helps only when the first unacked TSN is abandoned, because the skip must
        // start right after the cumulative ack.
        return !outstandingData.isEmpty() && outstandingData.getFirst().isAbandoned();
    }

    void resetSequenceNumbers(TransmissionSequenceNumber lastCumulativeTsn) {
        // Only the base changes; any queued items would then map to TSNs following the new value.
        lastCumulativeTsnAck = lastCumulativeTsn;
    }

    void beginResetStreams() {
        // Forward TSNs won't pass the next TSN to be assigned until the cumulative ack reaches the
        // TSN just before it.
        streamResetBreakpointTsns.add(nextTsn());
    }

    record ChunkStateEntry(TransmissionSequenceNumber tsn, ChunkState state) {}

    private static final class Item {
        /**
         * Number of missing reports at which an item is queued for retransmission or abandoned.
         */
        static final int NUMBER_OF_NACKS_FOR_RETRANSMISSION = 3;

        final OutgoingMessageId messageId;
        final int maxRetransmissions;
        final SocketTime expiresAt;
        final LifecycleId lifecycleId;
        final DataFragment data;
        ItemState state;
        int numRetransmissions;

        Item(OutgoingMessageId messageId, int maxRetransmissions, SocketTime expiresAt, LifecycleId lifecycleId, DataFragment data, ItemState state, int numRetransmissions) {
            this.messageId = messageId;
            this.maxRetransmissions = maxRetransmissions;
            this.expiresAt = expiresAt;
            this.lifecycleId = lifecycleId;
            this.data = data;
            this.state = state;
            this.numRetransmissions = numRetransmissions;
        }

        boolean isOutstanding() {
            return state instanceof ItemState.InFlight || state instanceof ItemState.ReportedMissing;
        }

        boolean isAcked() {
            return state instanceof ItemState.Acked || state instanceof ItemState.AbandonedAndAcked;
        }

        boolean isNacked() {
            return state instanceof ItemState.ReportedMissing || state instanceof ItemState.QueuedForRetransmission;
        }

        boolean isAbandoned() {
            return state instanceof ItemState.Abandoned || state instanceof ItemState.AbandonedAndAcked;
        }

        boolean shouldBeRetransmitted() {
            return state instanceof ItemState.QueuedForRetransmission;
        }

        boolean hasBeenRetransmitted() {
            return numRetransmissions > 0;
        }

        boolean hasExpired(SocketTime now) {
            return expiresAt.compareTo(now) <= 0;
        }

        /**
         * Acking keeps an abandonment: an Abandoned item becomes AbandonedAndAcked, so it still
         * counts as abandoned for forward TSNs and lifecycle reporting.
         */
        void ack() {
            this.state = switch (this.state) {
                case ItemState.InFlight _, ItemState.ReportedMissing _, ItemState.QueuedForRetransmission _ -> new ItemState.Acked();
                case ItemState.Abandoned _ -> new ItemState.AbandonedAndAcked();
                case ItemState.Acked _, ItemState.AbandonedAndAcked _ -> state;
            };
        }

        /**
         * Only InFlight and ReportedMissing items react. Reports count 1 and 2; the third, or any
         * report with retransmitNow, queues the item if numRetransmissions is below
         * maxRetransmissions and abandons it otherwise. With maxRetransmissions 0, the third
         * report abandons the item. The count is capped at 255.
         */
        NackAction nack(boolean retransmitNow) {
            SocketTime timeSent;
            int nackCount;
            switch (this.state) {
                case ItemState.InFlight(var sent) -> {
                    timeSent = sent;
                    nackCount = 0;
                }
                case ItemState.ReportedMissing(var sent, var count) -> {
                    timeSent = sent;
                    nackCount = count;
                }
                default -> {
                    return NackAction.NOTHING;
                }
            }

            var newNackCount = Math.min(nackCount + 1, 255);
            if (!retransmitNow && newNackCount < NUMBER_OF_NACKS_FOR_RETRANSMISSION) {
                this.state = new ItemState.ReportedMissing(timeSent, newNackCount);
                return NackAction.NOTHING;
            }

            if (numRetransmissions < maxRetransmissions) {
                this.state = new ItemState.QueuedForRetransmission(timeSent);
                return NackAction.RETRANSMIT;
            } else {
                this.state = new ItemState.Abandoned();
                return NackAction.ABANDON;
            }
        }

        /**
         * Returns the item to InFlight with a new send time, so later nacks count again from zero;
         * the retransmission count is capped at 65535.
         */
        void markAsRetransmitted(SocketTime now) {
            this.state = new ItemState.InFlight(now);
            numRetransmissions = Math.min(numRetransmissions + 1, 65535);
        }

        /**
         * An acked item keeps its ack by becoming AbandonedAndAcked.
         */
        void abandon() {
            this.state = switch (this.state) {
                case ItemState.InFlight _, ItemState.ReportedMissing _, ItemState.QueuedForRetransmission _ -> new ItemState.Abandoned();
                case ItemState.Acked _ -> new ItemState.AbandonedAndAcked();
                case ItemState.Abandoned _, ItemState.AbandonedAndAcked _ -> state;
            };
        }

        Duration getRttFrom(SocketTime now) {
            if (hasBeenRetransmitted()) {
                return null;
            }

            // The records' timeSent accessors override the interface default, so only InFlight,
            // ReportedMissing and QueuedForRetransmission give a time.
            var timeSent = state.timeSent();
            if (timeSent == null) {
                return null;
            }

            return now.since(timeSent);
        }
    }

    /**
     * InFlight and ReportedMissing count as outstanding, ReportedMissing and
     * QueuedForRetransmission as nacked, and the two abandoned states can be skipped by forward
     * TSNs.
     */
    private sealed interface ItemState {
        default SocketTime timeSent() {
            return null;
        }

        record InFlight(SocketTime timeSent) implements ItemState {}
        record ReportedMissing(SocketTime timeSent, int nackCount) implements ItemState {}
        record QueuedForRetransmission(SocketTime timeSent) implements ItemState {}
        record Acked() implements ItemState {}
        record Abandoned() implements ItemState {}
        record AbandonedAndAcked() implements ItemState {}
    }

    private enum NackAction {
        NOTHING,
        RETRANSMIT,
        ABANDON
    }

    /**
     * Result of one SACK: the bytes newly acked, whether any gap led to a retransmission or
     * abandonment, the highest TSN acked (starting at the SACK's cumulative ack) and the lifecycle
     * ids of messages that were acked or abandoned.
     */
    static final class AckInfo {
        int packetBytesAcked;
        int payloadBytesAcked;
        boolean hasPacketLoss;
        TransmissionSequenceNumber highestTsnAcked;
        final List<LifecycleId> ackedLifecycleIds = new ArrayList<>();
        final List<LifecycleId> abandonedLifecycleIds = new ArrayList<>();

        AckInfo(TransmissionSequenceNumber highestTsnAcked) {
            this.highestTsnAcked = highestTsnAcked;
        }
    }
}
