package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.ErrorKind;
import com.github.tallanex.sctp.LifecycleId;
import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.exception.SendException;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.packet.SackValidator;
import com.github.tallanex.sctp.packet.SkippedStream;
import com.github.tallanex.sctp.packet.cause.NoUserDataErrorCause;
import com.github.tallanex.sctp.packet.chunk.ErrorChunk;
import com.github.tallanex.sctp.packet.chunk.SackChunk;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import com.github.tallanex.sctp.timer.SocketTime;
import com.github.tallanex.sctp.transmit.RetransmissionQueue;

import java.util.List;
import java.util.Optional;

/// SACK / FORWARD-TSN / send-buffer management.
///
/// Contains every association method that touches the data-receive, SACK-process, FORWARD-TSN,
/// send-ASAP, or send-validation paths.  The methods operate on the owning [Association]'s
/// package-private fields ({@code events}, {@code counters}, {@code sendQueue},
/// {@code options}, {@code state}, {@code tcb(…)}, {@code sendBufferedPackets(…)},
/// {@code sendBufferedPacketsWith(…)}) through the back-reference.
final class DataHandler {

    private static final System.Logger LOGGER = System.getLogger(DataHandler.class.getName());

    /// Back-reference to the owning association.
    /// Set once in the constructor; used in every method.
    private final Association assoc;

    DataHandler(Association assoc) {
        this.assoc = assoc;
    }

    // ------------------------------------------------------------------
    // handleData
    // ------------------------------------------------------------------

    /// Processes an incoming DATA chunk.
    ///
    /// Empty chunks are reported and answered with an ERROR chunk. Otherwise the chunk is
    /// added to the reassembly queue if the back-pressure guards pass; acknowledgement is
    /// deferred until the whole datagram has been processed.
    void handleData(
            SocketTime now,
            TransmissionSequenceNumber tsn,
            DataFragment data
    ) {
        // Check for empty user data before any queue availability checks,
        // as it is always an error regardless of queue state.
        if (data.payload().length == 0) {
            assoc.events.add(new SocketEvent.Error(ErrorKind.PROTOCOL_VIOLATION, "Received DATA chunk with no user data"));
            var tcb = assoc.tcb();
            if(tcb != null) {
                assoc.events.add(new SocketEvent.SendPacket(tcb.newPacket()
                        .add(new ErrorChunk(List.of(new NoUserDataErrorCause(tsn))))
                        .build()));
                assoc.counters.packetSent();
            }
            return;
        }

        var tcb = assoc.tcb();
        if (tcb == null) {
            assoc.events.add(new SocketEvent.Error(ErrorKind.NOT_CONNECTED, "Received unexpected commands on socket that is not connected"));
            return;
        }
        // Check if reassembly queue is full (resource exhaustion)
        if (tcb.reassemblyQueue().isFull()) {
            // Drop silently.
            return;
        }
        // Check watermark condition; a chunk that advances the cumulative TSN is still taken
        if (tcb.reassemblyQueue().isAboveWatermark() && !tcb.dataTracker().willIncreaseCumAckTsn(tsn)) {
            // Drop silently.
            return;
        }

        // Check if TSN is valid
        if (!tcb.dataTracker().isTsnValid(tsn)) {
            // Drop silently.
            return;
        }

        // Observe the TSN and update data tracker state
        if (tcb.dataTracker().observe(now, tsn, false)) {
            // Add to reassembly queue and deliver any complete messages
            tcb.reassemblyQueue().add(tsn, data);
        }
        // Acknowledgement is deferred to maybeSendSack() so that all DATA chunks in a
        // single datagram share one combined SACK rather than each triggering its own.
    }

    // ------------------------------------------------------------------
    // handleSack
    // ------------------------------------------------------------------

    /// Processes an incoming SACK chunk.
    ///
    /// The SACK is first cleaned, then handed to the retransmission queue. For a valid SACK
    /// the RTO is updated, the error counter is reset if requested, and the shutdown,
    /// fast-retransmit and send paths are run.
    void handleSack(SocketTime now, SackChunk sack) {
        var tcb = assoc.tcb();
        if (tcb == null) {
            assoc.events.add(new SocketEvent.Error(ErrorKind.NOT_CONNECTED, "No TCB"));
            return;
        }

        // Out-of-order SACKs are dropped based on cumulativeTsnAck.
        var cleanedSack = SackValidator.clean(sack);
        switch (tcb.retransmissionQueue().handleSack(now, cleanedSack)) {
            case RetransmissionQueue.SackResult.Invalid _ -> {
                LOGGER.log(System.Logger.Level.DEBUG, () ->
                        "Dropping out-of-order SACK with TSN " + cleanedSack.cumulativeTsnAck());
            }
            case RetransmissionQueue.SackResult.Valid(var rtt, var resetErrorCounter) -> {

                if (rtt != null) {
                    tcb.rto().observeRto(rtt);
                    tcb.retransmissionQueue().updateRto(tcb.rto().rto());
                    tcb.dataTracker().updateRto(tcb.rto().rto());
                }

                if (resetErrorCounter) {
                    assoc.transmissionErrorCounter.reset();
                }
                // Check if we should proceed with shutdown
                switch (assoc.state()) {
                    case State.ShutdownPending _ -> {
                        assoc.shutdownHandler.maybeSendShutdown(now);
                    }
                    case State.ShutdownReceived _ -> {
                        assoc.shutdownHandler.maybeSendShutdownAck(now);
                    }
                    default -> {
                    }
                }

                maybeSendFastRetransmit(now);
                assoc.sendBufferedPackets(now);
            }
        }
    }

    // ------------------------------------------------------------------
    // handleForwardTsn
    // ------------------------------------------------------------------

    /// Processes an incoming FORWARD-TSN chunk.
    ///
    /// Forward-TSN advances the cumulative TSN ack point, telling the receive side to
    /// give up on un-received chunks up to the new TSN and skip the indicated
    /// stream/SSN pairs.
    void handleForwardTsn(
            SocketTime now,
            TransmissionSequenceNumber newCumulativeTsn,
            List<? extends SkippedStream> skippedStreams
    ) {
        var tcb = assoc.tcb();
        if (tcb != null && tcb.dataTracker().handleForwardTsn(now, newCumulativeTsn)) {
            tcb.reassemblyQueue().handleForwardTsn(newCumulativeTsn, skippedStreams);
        }
    }

    // ------------------------------------------------------------------
    // maybeSendSack
    // ------------------------------------------------------------------

    /// Called after processing an SCTP datagram to send a SACK if one was deferred.
    ///
    /// {@link #handleData} records received DATA chunks but does not send a SACK
    /// immediately.  This method completes the observation cycle (calling
    /// {@link DataTracker#observePacketEnd}) and then sends a single combined SACK for
    /// all DATA chunks received in the datagram, rather than one SACK per chunk.
    ///
    /// <p>No-op if the association is not established or if {@link DataTracker#shouldSendAck}
    /// determines that no SACK is yet due.
    void maybeSendSack(SocketTime now) {
        var tcb = assoc.tcb();
        if (tcb == null) {
            return;
        }
        tcb.dataTracker().observePacketEnd(now);
        if (tcb.dataTracker().shouldSendAck(now, false)) {
            var b = tcb.newPacket();
            var rwnd = tcb.reassemblyQueue().remainingBytes();
            b.add(tcb.dataTracker().createSelectiveAck(rwnd));
            assoc.sendBufferedPacketsWith(now, b);
        }
    }

    // ------------------------------------------------------------------
    // maybeSendFastRetransmit
    // ------------------------------------------------------------------

    /// Sends packets for fast retransmit if available (RFC 9260 Section 7.2.4).
    ///
    /// <p>When gap ACK blocks indicate that some DATA chunks are missing, they are
    /// retransmitted immediately without waiting for the retransmit timer
    /// (T3-rtx). This method is called after SACK processing.
    ///
    /// <p>Unlike {@link Association#sendBufferedPackets}, this sends only retransmit-queue data in a
    /// single packet and does not include control chunks, new DATA, or SSN reset requests.
    private void maybeSendFastRetransmit(SocketTime now) {
        var tcb = assoc.tcb();
        if (!(tcb.retransmissionQueue().hasDataToBeFastRetransmitted())) {
            return;
        }
        var builder = tcb.newPacket();
        var chunksToSend = tcb.retransmissionQueue()
                .getChunksForFastRetransmit(now, builder.bytesRemaining());
        for (var toSend : chunksToSend) {
            builder.add(tcb.makeDataChunk(toSend.tsn(), toSend.data()));
        }
        assert !builder.isEmpty();
        assoc.events.add(new SocketEvent.SendPacket(builder.build()));
        assoc.counters.packetSent();
    }

    // ------------------------------------------------------------------
    // validateSend
    // ------------------------------------------------------------------

    /// Validates that a message can be sent given the current state and queue availability.
    ///
    /// This method performs the following checks in order:
    /// <ol>
    ///   <li>Empty payload rejection (RFC 4960 Section 6.1)</li>
    ///   <li>Large message rejection (configured max-message-size)</li>
    ///   <li>Shutting-down state check</li>
    ///   <li>Send buffer available space</li>
    /// </ol>
    ///
    /// @throws SendException if the message cannot be sent
    void validateSend(Message message, SendOptions sendOptions) throws SendException {
        Optional<LifecycleId> lifecycleId = sendOptions.lifecycleId();

        // Check for empty payload. RFC 4960 Section 6.1: DATA chunks with a zero-length
        // payload are not allowed and the sender MUST NOT send such chunks.
        if(!message.payload().hasRemaining()) {
            addErrorEvents(lifecycleId, ErrorKind.PROTOCOL_VIOLATION, "Unable to send empty message");
            throw new SendException.EmptyPayload();
        }

        // Check for large message.
        var payloadRemaining = message.payload().remaining();
        if(payloadRemaining > assoc.options.maxMessageSize()) {
            addErrorEvents(lifecycleId, ErrorKind.PROTOCOL_VIOLATION, "Unable to send too large message");
            throw new SendException.MessageTooLarge(payloadRemaining, assoc.options.maxMessageSize());
        }

        // Check for shutting down state
        switch (assoc.state()) {
            case State.ShutdownPending _, State.ShutdownSent _, State.ShutdownReceived _, State.ShutdownAckSent _ -> {
                // Association is shutting down — do not queue new data.
                addErrorEvents(lifecycleId, ErrorKind.WRONG_SEQUENCE, "Unable to send message as the socket is shutting down");
                throw new SendException.ShuttingDown();
            }
            default -> {}
        }

        // Check for send buffer available.
        if((assoc.sendQueue.totalBufferedAmount() >= assoc.options.maxSendBufferSize()
                || assoc.sendQueue.bufferedAmount(message.streamId()) >= assoc.options.perStreamSendQueueLimit())) {
            addErrorEvents(lifecycleId, ErrorKind.RESOURCE_EXHAUSTION, "Unable to send message as the send queue is full");
            throw new SendException.ResourceExhaustion();
        }
    }

    /// Adds error event(s) to the event queue for a send that failed a pre-check.
    ///
    /// If a lifecycle ID is present, both End and Error events are added.
    /// Otherwise, only an Error event is added.
    private void addErrorEvents(Optional<LifecycleId> lifecycleId, ErrorKind errorKind, String errorMessage) {
        if (lifecycleId.isPresent()) {
            assoc.events.add(new SocketEvent.Lifecycle.End(lifecycleId.get()));
        }
        assoc.events.add(new SocketEvent.Error(errorKind, errorMessage));
    }
}
