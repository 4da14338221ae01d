/*
 * Handles SCTP stream reconfiguration for an association. It lets the local side ask for outgoing
 * streams to be reset, answers reset requests carried in incoming RE-CONFIG chunks, and tracks the
 * outcome of the local side's own pending request. Incoming requests are checked against the last
 * processed request sequence number kept in the transmission control block. That block also stores
 * the last result, so a retransmitted request gets the same answer. Responses for one chunk are
 * gathered and sent together, and the reconfiguration timer drives resends of the pending request
 * until the transmission error counter is exhausted.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.ErrorKind;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.exception.ResetStreamsException;
import com.github.tallanex.sctp.packet.SctpPacket;
import com.github.tallanex.sctp.packet.chunk.ReConfigChunk;
import com.github.tallanex.sctp.packet.parameter.IncomingSsnResetRequestParameter;
import com.github.tallanex.sctp.packet.parameter.OutgoingSsnResetRequestParameter;
import com.github.tallanex.sctp.packet.parameter.Parameter;
import com.github.tallanex.sctp.packet.parameter.ReconfigurationResponseParameter;
import com.github.tallanex.sctp.timer.SocketTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

final class StreamResetHandler {
    private final Association association;

    StreamResetHandler(Association association) {
        this.association = association;
    }

    /**
     * Throws NotConnected when there is no control block and NotSupported when reconfiguration was
     * not negotiated. Otherwise each stream is only marked in the send queue; the request itself
     * is built later when buffered packets are sent. An empty list still triggers a send attempt.
     */
    void resetStreams(SocketTime now, List<StreamId> outgoingStreams) throws ResetStreamsException {
        TransmissionControlBlock tcb = association.tcb();
        if (tcb == null) {
            throw new ResetStreamsException.NotConnected();
        }
        if (!tcb.capabilities().reconfig()) {
            throw new ResetStreamsException.NotSupported();
        }
        for (var streamId : outgoingStreams) {
            association.sendQueue.prepareResetStream(streamId);
        }
        association.sendBufferedPackets(now);
    }

    /**
     * Returns silently when there is no control block. Parameters are handled in order, and
     * unknown parameter types are skipped. A second Outgoing SSN Reset Request stops processing
     * with an error event. Responses gathered so far are then dropped, but state changes already
     * made for earlier parameters remain.
     */
    void handleReconfig(SocketTime now, ReConfigChunk chunk) {
        TransmissionControlBlock tcb = association.tcb();
        if (tcb == null) {
            return;
        }
        if (chunk.parameters().isEmpty()) {
            association.events.add(new SocketEvent.Error(ErrorKind.PROTOCOL_VIOLATION, "RE-CONFIG chunk must have at least one parameter"));
            return;
        }
        var responses = new ArrayList<Parameter>();
        var hasSeenOutgoingResetRequest = false;
        for (var parameter : chunk.parameters()) {
            switch (parameter) {
                case OutgoingSsnResetRequestParameter req -> {
                    if (hasSeenOutgoingResetRequest) {
                        association.events.add(new SocketEvent.Error(ErrorKind.PROTOCOL_VIOLATION, "RE-CONFIG chunk must not have multiple Outgoing SSN Reset Request parameters"));
                        return;
                    }
                    hasSeenOutgoingResetRequest = true;
                    handleOutgoingResetRequest(tcb, req, responses);
                }
                case IncomingSsnResetRequestParameter req -> handleIncomingResetRequest(tcb, req, responses);
                case ReconfigurationResponseParameter resp -> handleReconfigurationResponse(tcb, now, resp);
                default -> {}
            }
        }
        // All responses for this chunk go into a single RE-CONFIG chunk in one packet, built
        // directly rather than through the send queue.
        if (!responses.isEmpty()) {
            association.events.add(new SocketEvent.SendPacket(tcb.newPacket()
                    .add(new ReConfigChunk(responses))
                    .build()));
            association.counters.packetSent();
        }
        // This runs even when there are no responses, so a response that cleared the pending
        // request lets queued data or a new request go out immediately.
        association.sendBufferedPackets(now);
    }

    /**
     * Example with last processed number 5: request 7 is answered with a bad sequence number.
     * Request 5 whose stored result is SUCCESS_PERFORMED is answered with that result without
     * resetting again. Request 5 whose stored result is IN_PROGRESS falls through and is evaluated
     * again, so a retransmission can complete a deferred reset.
     */
    private void handleOutgoingResetRequest(TransmissionControlBlock tcb, OutgoingSsnResetRequestParameter req, List<Parameter> responses) {
        var validationResult = validateReqSeqNbr(req.requestSeqNbr(), tcb.lastProcessedReqSeqNbr());
        if (validationResult == ReqSeqNbrValidationResult.BAD_SEQUENCE_NUMBER) {
            responses.add(new ReconfigurationResponseParameter(req.requestSeqNbr(), ReconfigurationResponseParameter.Result.ERROR_BAD_SEQUENCE_NUMBER, Optional.empty()));
            return;
        }
        if (validationResult == ReqSeqNbrValidationResult.RETRANSMISSION && tcb.lastProcessedReqResult() != ReconfigurationResponseParameter.Result.IN_PROGRESS) {
            responses.add(new ReconfigurationResponseParameter(req.requestSeqNbr(), tcb.lastProcessedReqResult(), Optional.empty()));
            return;
        }
        tcb.setLastProcessedReqSeqNbr(req.requestSeqNbr());
        // Data up to the sender's last assigned TSN has not all been received yet, so the reset is deferred
        if (req.senderLastAssignedTsn().compareTo(tcb.dataTracker().lastCumulativeAckedTsn()) > 0) {
            tcb.reassemblyQueue().enterDeferredReset(req.senderLastAssignedTsn(), req.streams());
            tcb.setLastProcessedReqResult(ReconfigurationResponseParameter.Result.IN_PROGRESS);
        } else {
            // All data up to the sender's last TSN has arrived, so the streams are reset now and
            // any deferred reset state is left.
            tcb.reassemblyQueue().resetStreamsAndLeaveDeferredReset(req.streams());
            association.events.add(new SocketEvent.IncomingStreamsReset(req.streams()));
            tcb.setLastProcessedReqResult(ReconfigurationResponseParameter.Result.SUCCESS_PERFORMED);
        }
        responses.add(new ReconfigurationResponseParameter(req.requestSeqNbr(), tcb.lastProcessedReqResult(), Optional.empty()));
    }

    /**
     * Both a new request and a retransmission are answered SUCCESS_NOTHING_TO_DO. Only the
     * sequence tracking changes; no stream state is touched.
     */
    private static void handleIncomingResetRequest(TransmissionControlBlock tcb, IncomingSsnResetRequestParameter req, List<Parameter> responses) {
        var validationResult = validateReqSeqNbr(req.requestSeqNbr(), tcb.lastProcessedReqSeqNbr());
        if (validationResult != ReqSeqNbrValidationResult.VALID && validationResult != ReqSeqNbrValidationResult.RETRANSMISSION) {
            responses.add(new ReconfigurationResponseParameter(req.requestSeqNbr(), ReconfigurationResponseParameter.Result.ERROR_BAD_SEQUENCE_NUMBER, Optional.empty()));
        } else {
            responses.add(new ReconfigurationResponseParameter(req.requestSeqNbr(), ReconfigurationResponseParameter.Result.SUCCESS_NOTHING_TO_DO, Optional.empty()));
            tcb.setLastProcessedReqSeqNbr(req.requestSeqNbr());
            tcb.setLastProcessedReqResult(ReconfigurationResponseParameter.Result.SUCCESS_NOTHING_TO_DO);
        }
    }

    /**
     * Only an Inflight or Deferred request can be answered; in any other state the response is
     * ignored. A response whose sequence number does not match the pending request is also
     * ignored, leaving the timer running.
     */
    private void handleReconfigurationResponse(TransmissionControlBlock tcb, SocketTime now, ReconfigurationResponseParameter resp) {
        InflightResetRequest inflight = switch (tcb.currentResetRequest()) {
            case ResetRequest.Inflight(InflightResetRequest request) -> request;
            case ResetRequest.Deferred(InflightResetRequest request) -> request;
            default -> null;
        };

        if (inflight == null) {
            return;
        }

        if (resp.responseSeqNbr() == inflight.requestSequenceNumber()) {
            tcb.reconfigTimer().stop();

            var request = switch (resp.result()) {
                case SUCCESS_NOTHING_TO_DO, SUCCESS_PERFORMED -> {
                    association.events.add(new SocketEvent.StreamsResetPerformed(inflight.request().streams()));
                    // Commit on success and rollback on failure settle the streams that
                    // resetStreams marked in the send queue.
                    association.sendQueue.commitResetStreams();
                    yield new ResetRequest.None();
                }
                case IN_PROGRESS -> {
                    // The peer accepted the request but has not finished, so the timer is re-armed
                    // with the current RTO. On expiry the request is resent.
                    tcb.reconfigTimer().setDuration(tcb.rto().rto());
                    tcb.reconfigTimer().start(now);
                    yield new ResetRequest.Deferred(new InflightResetRequest(inflight.requestSequenceNumber(), inflight.request()));
                }
                case DENIED, ERROR_WRONG_SSN, ERROR_REQUEST_ALREADY_IN_PROGRESS, ERROR_BAD_SEQUENCE_NUMBER -> {
                    association.events.add(new SocketEvent.StreamsResetFailed(inflight.request().streams()));
                    association.sendQueue.rollbackResetStreams();
                    yield new ResetRequest.None();
                }
            };
            tcb.setCurrentResetRequest(request);
        }
    }

    /**
     * Returns false when the timer has not expired, and true once expiry was handled, whether or
     * not anything was resent.
     */
    boolean handleReconfigTimeout(SocketTime now) {
        var tcb = Objects.requireNonNull(association.tcb());

        if (!tcb.reconfigTimer().expire(now)) {
            return false;
        }

        var request = tcb.currentResetRequest();
        Objects.requireNonNull(request);

        switch (request) {
            case ResetRequest.None _ -> throw new IllegalStateException("unreachable");
            case ResetRequest.Prepared _ -> {
            }
            // Only an unanswered Inflight request counts as a transmission error. A Deferred
            // request was acknowledged by the peer, so it moves back to Inflight without counting.
            case ResetRequest.Inflight _ -> {
                association.transmissionErrorCounter.increment();
            }
            case ResetRequest.Deferred deferred -> {
                var req = deferred.request();
                var nextRequest = new ResetRequest.Inflight(new InflightResetRequest(req.requestSequenceNumber(), req.request()));
                tcb.setCurrentResetRequest(nextRequest);
            }
        }

        // Once the error counter is exhausted, no packet is sent and the timer duration is left
        // unchanged.
        if (!association.transmissionErrorCounter.isExhausted()) {
            tcb.reconfigTimer().setDuration(tcb.rto().rto());
            var builder = tcb.newPacket();
            // Writes the pending reset request into the packet being built.
            tcb.addPreparedSsnResetRequest(builder);
            association.events.add(new SocketEvent.SendPacket(builder.build()));
            association.counters.packetSent();
        }

        return true;
    }

    // A request must either repeat the last processed sequence number or follow it directly
    private static ReqSeqNbrValidationResult validateReqSeqNbr(int reqSeqNbr, int lastProcessedReqSeqNbr) {
        if (reqSeqNbr == lastProcessedReqSeqNbr) {
            return ReqSeqNbrValidationResult.RETRANSMISSION;
        }
        // With last processed 5, request 6 is valid, while 4 or 7 is bad. Because int addition
        // wraps, Integer.MIN_VALUE validly follows Integer.MAX_VALUE.
        if (reqSeqNbr != lastProcessedReqSeqNbr + 1) {
            return ReqSeqNbrValidationResult.BAD_SEQUENCE_NUMBER;
        }
        return ReqSeqNbrValidationResult.VALID;
    }

    /**
     * RETRANSMISSION means the number equals the last processed one, so the stored result can be
     * replayed.
     */
    private enum ReqSeqNbrValidationResult {
        VALID,
        RETRANSMISSION,
        BAD_SEQUENCE_NUMBER
    }
}
