/*
 * Holds one association's state after the handshake: verification tags, initial TSNs and tie tag,
 * plus the receive tracker, reassembly queue, retransmission queue, RTO calculator and
 * reconfiguration timer that it creates and owns. It builds outgoing packets addressed with the
 * peer's tag and ports, and it picks DATA or I-DATA chunks from the negotiated capabilities. An
 * outgoing stream reset runs in order: startSsnResetRequest records a Prepared request and starts
 * the timer, then addPreparedSsnResetRequest promotes it to Inflight and writes the RE-CONFIG
 * chunk. For handover, its own fields go into the snapshot first, then the three queues add
 * theirs, and restoreFromState reverses this.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.SctpImplementation;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.SuspendedAssociation;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.packet.SctpMath;
import com.github.tallanex.sctp.packet.SctpPacket;
import com.github.tallanex.sctp.packet.chunk.Chunk;
import com.github.tallanex.sctp.packet.chunk.DataChunk;
import com.github.tallanex.sctp.packet.chunk.IDataChunk;
import com.github.tallanex.sctp.packet.chunk.ReConfigChunk;
import com.github.tallanex.sctp.packet.parameter.OutgoingSsnResetRequestParameter;
import com.github.tallanex.sctp.packet.parameter.ReconfigurationResponseParameter;
import com.github.tallanex.sctp.receive.DataTracker;
import com.github.tallanex.sctp.receive.ReassemblyQueue;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import com.github.tallanex.sctp.timer.BackoffAlgorithm;
import com.github.tallanex.sctp.timer.BackoffTimer;
import com.github.tallanex.sctp.timer.SocketTime;
import com.github.tallanex.sctp.transmit.RetransmissionQueue;
import com.github.tallanex.sctp.transmit.RetransmissionTimeoutCalculator;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

final class TransmissionControlBlock {
    
    private final int myVerificationTag;
    private final TransmissionSequenceNumber myInitialTsn;
    private final int peerVerificationTag;
    private final TransmissionSequenceNumber peerInitialTsn;
    private final long tieTag;
    private final DataTracker dataTracker;
    private final ReassemblyQueue reassemblyQueue;
    private final RetransmissionQueue retransmissionQueue;
    private final RetransmissionTimeoutCalculator rto;
    private final Capabilities capabilities;
    /**
     * Starts at this side's initial TSN value and is consumed, one per request, only when a
     * Prepared reset request becomes Inflight.
     */
    private int nextOutgoingResetReqSeqNbr;
    private final BackoffTimer reconfigTimer;
    private ResetRequest currentResetRequest;
    /**
     * Starts one below the peer's initial TSN value; int arithmetic wraps, so an initial TSN of 0
     * gives -1, which is 4294967295 when read unsigned.
     */
    private int lastProcessedReqSeqNbr;
    /**
     * Paired with lastProcessedReqSeqNbr to hold the result given for that request; it starts as
     * SUCCESS_NOTHING_TO_DO.
     */
    private ReconfigurationResponseParameter.Result lastProcessedReqResult;
    private final int localPort;
    private final int remotePort;
    private final int maxPacketSize;
    private SctpImplementation peerImplementation;
    private SocketTime limitForwardTsnUntil;

    TransmissionControlBlock(
            SctpOptions options,
            int myVerificationTag,
            TransmissionSequenceNumber myInitialTsn,
            int peerVerificationTag,
            TransmissionSequenceNumber peerInitialTsn,
            long tieTag,
            int aRwnd,
            Capabilities capabilities,
            EventSink events) {
        this.myVerificationTag = myVerificationTag;
        this.myInitialTsn = myInitialTsn;
        this.peerVerificationTag = peerVerificationTag;
        this.peerInitialTsn = peerInitialTsn;
        this.tieTag = tieTag;
        this.dataTracker = new DataTracker(peerInitialTsn, options);
        this.reassemblyQueue = new ReassemblyQueue(
                options.maxReceiverWindowBufferSize(),
                capabilities.messageInterleaving());
        this.retransmissionQueue = new RetransmissionQueue(
                events, myInitialTsn, aRwnd, options,
                capabilities.partialReliability(),
                capabilities.messageInterleaving());
        this.rto = new RetransmissionTimeoutCalculator(options);
        this.capabilities = capabilities;
        this.nextOutgoingResetReqSeqNbr = myInitialTsn.value();
        // Exponential backoff from the initial RTO with both optional limits left empty;
        // startSsnResetRequest replaces the duration with the current RTO before each start.
        this.reconfigTimer = new BackoffTimer(
                options.rtoInitial(),
                BackoffAlgorithm.EXPONENTIAL,
                OptionalInt.empty(),
                Optional.empty());
        this.currentResetRequest = new ResetRequest.None();
        this.lastProcessedReqSeqNbr = peerInitialTsn.value() - 1;
        this.lastProcessedReqResult = ReconfigurationResponseParameter.Result.SUCCESS_NOTHING_TO_DO;
        this.localPort = options.localPort();
        this.remotePort = options.remotePort();
        // Packets are capped at a multiple of 4 bytes, for example an MTU of 1503 gives 1500.
        this.maxPacketSize = SctpMath.roundDownTo4(options.mtu());
        this.peerImplementation = SctpImplementation.UNKNOWN;
        this.limitForwardTsnUntil = SocketTime.zero();
    }

    int myVerificationTag() {
        return myVerificationTag;
    }

    TransmissionSequenceNumber myInitialTsn() {
        return myInitialTsn;
    }

    int peerVerificationTag() {
        return peerVerificationTag;
    }

    TransmissionSequenceNumber peerInitialTsn() {
        return peerInitialTsn;
    }

    long tieTag() {
        return tieTag;
    }

    DataTracker dataTracker() {
        return dataTracker;
    }

    ReassemblyQueue reassemblyQueue() {
        return reassemblyQueue;
    }

    RetransmissionQueue retransmissionQueue() {
        return retransmissionQueue;
    }

    RetransmissionTimeoutCalculator rto() {
        return rto;
    }

    Capabilities capabilities() {
        return capabilities;
    }

    BackoffTimer reconfigTimer() {
        return reconfigTimer;
    }

    ResetRequest currentResetRequest() {
        return currentResetRequest;
    }

    void setCurrentResetRequest(ResetRequest currentResetRequest) {
        this.currentResetRequest = currentResetRequest;
    }

    SctpImplementation peerImplementation() {
        return peerImplementation;
    }

    void setPeerImplementation(SctpImplementation peerImplementation) {
        this.peerImplementation = peerImplementation;
    }

    SocketTime limitForwardTsnUntil() {
        return limitForwardTsnUntil;
    }

    void setLimitForwardTsnUntil(SocketTime limitForwardTsnUntil) {
        this.limitForwardTsnUntil = limitForwardTsnUntil;
    }

    int lastProcessedReqSeqNbr() {
        return lastProcessedReqSeqNbr;
    }

    void setLastProcessedReqSeqNbr(int lastProcessedReqSeqNbr) {
        this.lastProcessedReqSeqNbr = lastProcessedReqSeqNbr;
    }

    ReconfigurationResponseParameter.Result lastProcessedReqResult() {
        return lastProcessedReqResult;
    }

    void setLastProcessedReqResult(ReconfigurationResponseParameter.Result lastProcessedReqResult) {
        this.lastProcessedReqResult = lastProcessedReqResult;
    }

    /**
     * I-DATA is used only when message interleaving was negotiated; otherwise plain DATA is used
     * with the same TSN and fragment.
     */
    Chunk makeDataChunk(TransmissionSequenceNumber tsn, DataFragment data) {
        if (capabilities.messageInterleaving()) {
            return new IDataChunk(tsn, data);
        }
        return new DataChunk(tsn, data);
    }

    /**
     * Precondition: a reset request is Prepared, Inflight or Deferred. A Prepared request takes
     * the next sequence number and becomes Inflight, while an Inflight or Deferred one is written
     * again with the number it already holds. Repeated calls therefore resend the same request
     * rather than consuming new numbers.
     */
    void addPreparedSsnResetRequest(SctpPacket.Builder builder) {
        assert currentResetRequest instanceof ResetRequest.Prepared
                || currentResetRequest instanceof ResetRequest.Inflight
                || currentResetRequest instanceof ResetRequest.Deferred;

        // Example: with the counter at 100, a Prepared request becomes Inflight(100) and the
        // counter moves to 101; a later call while Inflight writes 100 again.
        if (currentResetRequest instanceof ResetRequest.Prepared(PreparedResetRequest request)) {
            currentResetRequest = new ResetRequest.Inflight(
                    new InflightResetRequest(nextOutgoingResetReqSeqNbr, request));
            nextOutgoingResetReqSeqNbr++;
        }

        // After the promotion above, only Inflight or Deferred can remain, so the default branch
        // is reached only if the precondition was broken.
        InflightResetRequest inflight = switch (currentResetRequest) {
            case ResetRequest.Inflight(InflightResetRequest request) -> request;
            case ResetRequest.Deferred(InflightResetRequest request) -> request;
            default -> throw new IllegalStateException("unreachable");
        };

        builder.add(new ReConfigChunk(List.of(
                new OutgoingSsnResetRequestParameter(
                        inflight.requestSequenceNumber(),
                        inflight.requestSequenceNumber(),
                        inflight.request().senderLastAssignedTsn(),
                        inflight.request().streams()))));
    }

    /**
     * Requires a non-empty stream list and replaces any current request without checking it. The
     * retransmission queue is told first, then its last assigned TSN is recorded with the streams.
     * The timer is started at the current RTO, and the chunk is written at once, which moves the
     * request to Inflight.
     */
    void startSsnResetRequest(SocketTime now, List<StreamId> streams, SctpPacket.Builder builder) {
        assert !streams.isEmpty();
        retransmissionQueue.beginResetStreams();
        this.currentResetRequest = new ResetRequest.Prepared(
                new PreparedResetRequest(retransmissionQueue.lastAssignedTsn(), streams));
        this.reconfigTimer.setDuration(rto.rto());
        this.reconfigTimer.start(now);
        addPreparedSsnResetRequest(builder);
    }

    SctpPacket.Builder newPacket() {
        var b = SctpPacket.builder(peerVerificationTag, localPort, remotePort, maxPacketSize);
        // The checksum is written unless zero-checksum was negotiated.
        b.writeChecksum(!capabilities.zeroChecksum());
        return b;
    }

    HandoverReadiness handoverReadiness() {
        // Any reset request other than None counts as pending; that result is then combined with
        // each component's readiness in a fixed order.
        var streamResetReadiness = currentResetRequest instanceof ResetRequest.None
                ? HandoverReadiness.READY
                : HandoverReadiness.PENDING_STREAM_RESET_REQUEST;
        return streamResetReadiness
                .or(dataTracker.handoverReadiness())
                .or(reassemblyQueue.handoverReadiness())
                .or(retransmissionQueue.handoverReadiness());
    }

    /**
     * Copies the receive and transmission sections of the given snapshot, replacing only the two
     * reset sequence numbers. Tags and initial TSNs are widened with toUnsignedLong so values at
     * or above 2^31 stay positive, for example -1 becomes 4294967295. The data tracker, reassembly
     * queue and retransmission queue then each return an updated snapshot, in that order.
     */
    SuspendedAssociation addToHandoverState(SuspendedAssociation state) {
        var handoverCapabilities = new SuspendedAssociation.Capabilities(
                capabilities.partialReliability(),
                capabilities.messageInterleaving(),
                capabilities.reconfig(),
                capabilities.zeroChecksum(),
                capabilities.negotiatedMaximumIncomingStreams(),
                capabilities.negotiatedMaximumOutgoingStreams());

        var rx = state.receive();
        var newRx = new SuspendedAssociation.Receive(
                rx.seenPacket(),
                rx.lastCumulativeAckedTsn(),
                rx.lastAssembledTsn(),
                rx.lastCompletedDeferredResetReqSn(),
                Integer.toUnsignedLong(lastProcessedReqSeqNbr),
                rx.orderedStreams(),
                rx.unorderedStreams());

        var tx = state.transmission();
        var newTx = new SuspendedAssociation.Transmission(
                tx.nextTsn(),
                Integer.toUnsignedLong(nextOutgoingResetReqSeqNbr),
                tx.cwnd(),
                tx.advertisedReceiverWindow(),
                tx.ssthresh(),
                tx.partialBytesAcked(),
                tx.streams());

        var updated = new SuspendedAssociation(
                state.socketState(),
                Integer.toUnsignedLong(myVerificationTag),
                Integer.toUnsignedLong(myInitialTsn.value()),
                Integer.toUnsignedLong(peerVerificationTag),
                Integer.toUnsignedLong(peerInitialTsn.value()),
                tieTag,
                handoverCapabilities,
                newTx,
                newRx);

        updated = dataTracker.addToHandoverState(updated);
        updated = reassemblyQueue.addToHandoverState(updated);
        updated = retransmissionQueue.addToHandoverState(updated);
        return updated;
    }

    void restoreFromState(SuspendedAssociation state) {
        // The narrowing casts keep the low 32 bits, undoing toUnsignedLong, so 4294967295 returns
        // to -1.
        this.lastProcessedReqSeqNbr = (int) state.receive().lastCompletedResetReqSn();
        this.nextOutgoingResetReqSeqNbr = (int) state.transmission().nextResetReqSn();
        // Components are restored in the same order in which addToHandoverState asked them to add
        // their state.
        dataTracker.restoreFromState(state);
        reassemblyQueue.restoreFromState(state);
        retransmissionQueue.restoreFromState(state);
    }
}
