/*
 * Buffers incoming data fragments, passes them to a reassembly strategy chosen by the interleaving
 * flag, and queues completed messages for the caller to take with nextMessage. queuedBytes counts
 * bytes held anywhere here: fragments inside the strategy, finished messages not yet read, and
 * operations held back during a deferred stream reset. While such a reset is pending, data and
 * forward-TSN operations past the sender's last assigned TSN are stored. They are replayed in
 * arrival order once resetStreamsAndLeaveDeferredReset runs.
 */
package com.github.tallanex.sctp.receive;

import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.SuspendedAssociation;
import com.github.tallanex.sctp.association.HandoverReadiness;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.packet.SkippedStream;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class ReassemblyQueue {

    public static final float HIGH_WATERMARK_FRACTION = 0.9f;

    private final int maxSizeBytes;
    /**
     * Fill level at which isAboveWatermark turns true; for maxSizeBytes 1000 it is 900, the float
     * product truncated to int.
     */
    private final int watermarkBytes;
    private int queuedBytes;
    private final ReassemblyStrategy strategy;
    private final Consumer<Message> onReassembled;
    /**
     * Non-null only while a stream reset is deferred.
     */
    private DeferredResetStreams deferredResetStreams;
    private long rxMessagesCount;
    private final ArrayDeque<Message> reassembledMessages;

    private sealed interface DeferredOperation {
        record Data(TransmissionSequenceNumber tsn, DataFragment data) implements DeferredOperation {}
        record ForwardTsn(TransmissionSequenceNumber newCumulativeAck, List<? extends SkippedStream> skippedStreams) implements DeferredOperation {}
    }

    /**
     * senderLastAssignedTsn marks where deferral starts: operations at or below it are processed
     * at once.
     */
    private record DeferredResetStreams(
            TransmissionSequenceNumber senderLastAssignedTsn,
            Set<StreamId> streams,
            List<DeferredOperation> deferredOperations) {
    }

    public ReassemblyQueue(int maxSizeBytes, boolean useMessageInterleaving) {
        this.maxSizeBytes = maxSizeBytes;
        this.watermarkBytes = (int) (maxSizeBytes * HIGH_WATERMARK_FRACTION);
        this.queuedBytes = 0;
        this.strategy = useMessageInterleaving ? new InterleavedReassembly() : new TraditionalReassembly();
        this.deferredResetStreams = null;
        this.rxMessagesCount = 0;
        this.reassembledMessages = new ArrayDeque<>();
        // Each delivered message is counted and its size added to queuedBytes. Strategies leave
        // those bytes out of their return value, so moving bytes from fragments into a message
        // keeps the total unchanged.
        this.onReassembled = message -> {
            rxMessagesCount++;
            queuedBytes += message.payload().remaining();
            reassembledMessages.addLast(message);
        };
    }

    public int messagesReadyCount() {
        return reassembledMessages.size();
    }

    public Message nextMessage() {
        var message = reassembledMessages.pollFirst();
        if (message == null) {
            return null;
        }

        // Bytes leave the count only when the caller takes the message.
        queuedBytes -= message.payload().remaining();
        return message;
    }

    public long rxMessagesCount() {
        return rxMessagesCount;
    }

    public void add(TransmissionSequenceNumber tsn, DataFragment data) {
        // Only fragments past the last assigned TSN on a stream being reset are held. Their bytes
        // are counted now and taken back off before replay.
        if (deferredResetStreams != null
                && tsn.compareTo(deferredResetStreams.senderLastAssignedTsn()) > 0
                && deferredResetStreams.streams().contains(data.streamKey().id())) {
            queuedBytes += data.payload().length;
            deferredResetStreams.deferredOperations().add(new DeferredOperation.Data(tsn, data));
            return;
        }

        // The callback counts delivered messages in queuedBytes, so add runs before it is read.
        var bytesAddedToQueue = strategy.add(tsn, data, onReassembled);
        // The strategy returns the net change: fragment bytes stored, minus bytes it passed to the
        // callback, which the callback has already added back.
        queuedBytes += bytesAddedToQueue;
    }

    public int queuedBytes() {
        return queuedBytes;
    }

    public boolean isAboveWatermark() {
        return queuedBytes >= watermarkBytes;
    }

    public boolean isFull() {
        return queuedBytes >= maxSizeBytes;
    }

    /**
     * Size charged for a held forward TSN: four bytes plus four per skipped stream, e.g. 12 bytes
     * for two streams.
     */
    private static int forwardTsnCost(int numStreams) {
        return (1 + numStreams) * 4;
    }

    public void handleForwardTsn(
            TransmissionSequenceNumber newCumulativeAck,
            List<? extends SkippedStream> skippedStreams) {
        // A forward TSN past the last assigned TSN is held regardless of which streams it names.
        if (deferredResetStreams != null
                && newCumulativeAck.compareTo(deferredResetStreams.senderLastAssignedTsn()) > 0) {
            queuedBytes += forwardTsnCost(skippedStreams.size());
            deferredResetStreams.deferredOperations().add(new DeferredOperation.ForwardTsn(newCumulativeAck, skippedStreams));
            return;
        }

        int bytesRemovedFromQueue = strategy.handleForwardTsn(newCumulativeAck, skippedStreams, onReassembled);
        // The returned count covers both dropped fragment bytes and bytes moved into delivered
        // messages; the callback has already re-added the latter.
        queuedBytes -= bytesRemovedFromQueue;
    }

    public int remainingBytes() {
        // Measured against the watermark rather than the maximum, and never below zero.
        return Math.max(0, watermarkBytes - queuedBytes);
    }

    public void enterDeferredReset(
            TransmissionSequenceNumber senderLastAssignedTsn,
            List<StreamId> streams) {
        // While a reset is already deferred, further calls are ignored, keeping the first TSN and
        // stream set.
        if (deferredResetStreams == null) {
            this.deferredResetStreams = new DeferredResetStreams(senderLastAssignedTsn, new LinkedHashSet<>(streams), new ArrayList<>());
        }
    }

    public void resetStreamsAndLeaveDeferredReset(List<StreamId> streams) {
        // Streams are reset before replay so that held fragments are added to the reset stream
        // state.
        strategy.resetStreams(streams);
        var deferred = this.deferredResetStreams;
        if (deferred == null) {
            return;
        }

        // Cleared before replay so that add and handleForwardTsn process the held operations
        // instead of deferring them again.
        this.deferredResetStreams = null;

        for (var operation : deferred.deferredOperations()) {
            switch (operation) {
                case DeferredOperation.Data(var tsn, var data) -> {
                    // Undoes the count made when the fragment was held, since add counts it again.
                    queuedBytes -= data.payload().length;
                    add(tsn, data);
                }
                case DeferredOperation.ForwardTsn(var tsn, var skipped) -> {
                    queuedBytes -= forwardTsnCost(skipped.size());
                    handleForwardTsn(tsn, skipped);
                }
            }
        }
    }

    public HandoverReadiness handoverReadiness() {
        return HandoverReadiness.STREAM_RESET_DEFERRED
                .and(deferredResetStreams != null)
                .or(strategy.handoverReadiness());
    }

    /**
     * Builds a new state whose receive part appends the strategy's per-stream entries to those
     * already in state; every other field is passed through unchanged.
     */
    public SuspendedAssociation addToHandoverState(SuspendedAssociation state) {
        var rx = state.receive();
        var orderedStreams = new ArrayList<>(rx.orderedStreams());
        orderedStreams.addAll(strategy.handoverOrderedStreams());

        var unorderedStreams = new ArrayList<>(rx.unorderedStreams());
        unorderedStreams.addAll(strategy.handoverUnorderedStreams());

        var newRx = new SuspendedAssociation.Receive(
                rx.seenPacket(),
                rx.lastCumulativeAckedTsn(),
                rx.lastAssembledTsn(),
                rx.lastCompletedDeferredResetReqSn(),
                rx.lastCompletedResetReqSn(),
                orderedStreams,
                unorderedStreams
        );

        return new SuspendedAssociation(
                state.socketState(),
                state.myVerificationTag(),
                state.myInitialTsn(),
                state.peerVerificationTag(),
                state.peerInitialTsn(),
                state.tieTag(),
                state.capabilities(),
                state.transmission(),
                newRx
        );
    }

    public void restoreFromState(SuspendedAssociation state) {
        strategy.restoreFromState(state);
    }

}
