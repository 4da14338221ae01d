package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.ErrorKind;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.jfr.AssociationStateEvent;
import com.github.tallanex.sctp.packet.SctpPacket;
import com.github.tallanex.sctp.receive.ReassemblyQueue;
import com.github.tallanex.sctp.timer.BackoffAlgorithm;
import com.github.tallanex.sctp.timer.BackoffTimer;
import com.github.tallanex.sctp.timer.SocketTime;
import com.github.tallanex.sctp.transmit.SendQueue;

import java.time.Duration;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.random.RandomGenerator;

/**
 * SCTP Association (RFC 9260).
 * Manages the full lifecycle of an SCTP association from initialisation through shutdown.
 *
 * <p>Protocol concerns are delegated to dedicated handler objects that operate on this
 * association through a back-reference.
 *
 * @see State
 * @see TransmissionControlBlock
 */
final class Association {
    // Configuration
    SctpOptions options;

    // Event emitter (immutable reference)
    final EventSink events;

    // Transmit subsystems (immutable references to effectively immutable objects)
    final SendQueue sendQueue;

    // Heartbeat subsystem (immutable reference to mutable object)
    final Heartbeat heartbeat;

    // Counters (immutable reference to mutable object)
    final Counters counters;

    // Error counters (immutable reference to mutable object)
    final TransmissionErrorCounter transmissionErrorCounter;

    // Identity
    final String name;

    // Entropy source
    final RandomGenerator random;

    // Mutable state (read/write for handler updates)
    private State state;

    // Current time (read/write for handler time updates)
    private SocketTime now;

    // Reassembly queue of the latest TCB, kept past close so that received messages stay readable
    ReassemblyQueue reassemblyQueue;

    /** Connection establishment, COOKIE exchange, and ABORT handling. */
    final ConnectHandler connectHandler;

    /** DATA / SACK / FORWARD-TSN / send-buffer management. */
    final DataHandler dataHandler;

    /** HEARTBEAT keep-alive and path-reachability management. */
    final HeartbeatHandler heartbeatHandler;

    /** Graceful-shutdown sequence (SHUTDOWN / SHUTDOWN-ACK / SHUTDOWN-COMPLETE). */
    final ShutdownHandler shutdownHandler;

    /** RFC 6525 stream-reconfiguration (RE-CONFIG parameter exchange and request processing). */
    final StreamResetHandler streamResetHandler;

    /**
     * Creates a new association with the given configuration and random number generator.
     */
    Association(String name, SctpOptions options, EventSink events, RandomGenerator random) {
        this.options = options;
        this.events = events;
        this.sendQueue = new SendQueue(options.mtu(), options, events);
        this.heartbeat = new Heartbeat(options);
        this.counters = new Counters();
        this.transmissionErrorCounter = new TransmissionErrorCounter(options.maxRetransmissions());
        this.name = name;
        this.random = random;
        this.state = new State.Closed();
        this.now = SocketTime.zero();
        this.connectHandler = new ConnectHandler(this);
        this.dataHandler = new DataHandler(this);
        this.heartbeatHandler = new HeartbeatHandler(this);
        this.shutdownHandler = new ShutdownHandler(this);
        this.streamResetHandler = new StreamResetHandler(this);
    }

    /**
     * Returns the current association state.
     */
    State state() {
        return state;
    }

    /**
     * Updates the association state.
     * Emits an {@code AssociationStateEvent} JFR event capturing the
     * state transition (from-state, to-state) when JFR recording is active.
     */
    void state(State state) {
        if (AssociationStateEvent.enabled()) {
            var event = new AssociationStateEvent();
            event.from = this.state.getClass().getSimpleName();
            event.to = state.getClass().getSimpleName();
            if (event.shouldCommit()) {
                event.commit();
            }
        }
        this.state = state;
        if (state instanceof State.Active active) {
            this.reassemblyQueue = active.tcb().reassemblyQueue();
        }
    }

    /**
     * Returns the current socket time.
     */
    SocketTime now() {
        return now;
    }

    /**
     * Updates the current socket time.
     */
    void now(SocketTime now) {
        this.now = now;
    }

    /**
     * Returns the current TCB, or null if not in a state that has a TCB.
     */
    TransmissionControlBlock tcb() {
        return state instanceof State.Active a ? a.tcb() : null;
    }

    /**
     * Flushes all buffered outgoing data (SACKs, DATA chunks, FORWARD-TSN, re-config)
     * into one or more SCTP packets and sends them via the event sink.
     *
     * <p>Respects {@code options.maxBurst()} to limit the number of packets produced
     * in a single call.
     */
    void sendBufferedPackets(final SocketTime now) {
        final var tcb = tcb();
        if (tcb == null) {
            return;
        }

        sendBufferedPacketsWith(now, tcb.newPacket());
    }

    /**
     * Fills {@code builder} with control chunks and DATA chunks and sends it, repeating with the
     * same builder for up to {@code options.maxBurst()} packets.  Any chunks already present in
     * the builder are sent together with the first packet.
     *
     * <p>While the association is in {@link State.CookieEchoed} state, at most one packet is sent.
     */
    void sendBufferedPacketsWith(final SocketTime now, SctpPacket.Builder builder) {
        var sendControl = true;
        for (var i = 0; i < options.maxBurst(); i++) {
            final var tcb = tcb();
            if (tcb != null) {
                if (sendControl) {
                    sendControl = false;
                    final var hasDataToSend = sendQueue.hasDataToSend() || tcb.retransmissionQueue().canSendData();
                    if (tcb.dataTracker().shouldSendAck(now, hasDataToSend)) {
                        builder.add(tcb.dataTracker().createSelectiveAck(tcb.reassemblyQueue().remainingBytes()));
                    }
                    if (now.compareTo(tcb.limitForwardTsnUntil()) >= 0 && tcb.retransmissionQueue().shouldSendForwardTsn(now)) {
                        builder.add(tcb.retransmissionQueue().createForwardTsn());
                        final var fast = Duration.ofMillis(200);
                        var srtt = tcb.rto().srtt();
                        tcb.setLimitForwardTsnUntil(now.plus(fast.compareTo(srtt) <= 0 ? fast : srtt));
                    }
                    if (tcb.currentResetRequest() instanceof ResetRequest.None && sendQueue.hasStreamsReadyToBeReset()) {
                        final var streamsToReset = sendQueue.takeStreamsReadyToReset();
                        tcb.startSsnResetRequest(now, streamsToReset, builder);
                    }
                }

                final var chunksToSend = tcb.retransmissionQueue().getChunksToSend(now, builder.bytesRemaining(), (maxSize, messagesToDiscard) -> {
                    // Notify the send queue so it releases the discarded messages.
                    for (final var messageRef : messagesToDiscard) {
                        sendQueue.discard(messageRef.streamId(), messageRef.messageId());
                    }
                    return sendQueue.produce(now, maxSize);
                });
                final var expiredMessages = sendQueue.takeExpiredStreamingMessages();
                if (!expiredMessages.isEmpty()) {
                    for (final var expired : expiredMessages) {
                        tcb.retransmissionQueue().abandonMessage(
                                expired.messageId(), expired.streamKey(),
                                expired.streamSequenceNumber(), expired.wireMessageId());
                    }
                    sendControl = true;
                }
                if (!chunksToSend.isEmpty()) {
                    heartbeat.interval.start(now);
                }
                for (final var toSend : chunksToSend) {
                    builder.add(tcb.makeDataChunk(toSend.tsn(), toSend.data()));
                }
            }

            if (builder.isEmpty() && !sendControl) {
                break;
            } else if (!builder.isEmpty()) {
                events.add(new SocketEvent.SendPacket(builder.build()));
                counters.packetSent();
                if (state() instanceof State.CookieEchoed) {
                    // Don't enqueue any more packets while the cookie is echoed.
                    break;
                }
            }
        }
    }

    void internalClose() {
        if (!(state() instanceof State.Closed)) {
            heartbeat.interval.stop();
            heartbeat.timeout.stop();
            events.add(new SocketEvent.Closed());
            state(new State.Closed());
        }
    }

    void internalClose(ErrorKind kind, String message) {
        if (!(state() instanceof State.Closed)) {
            heartbeat.interval.stop();
            heartbeat.timeout.stop();
            events.add(new SocketEvent.Aborted(kind, message));
            state(new State.Closed());
        }
    }

    /**
     * Heartbeat management per RFC 9260 Section 8.
     * Groups timers and counters for heartbeat path management.
     */
    static final class Heartbeat {
        final BackoffTimer interval;
        final BackoffTimer timeout;
        int counter;
        SocketTime sentTime;

        Heartbeat(SctpOptions options) {
            this.interval = new BackoffTimer(
                    options.heartbeatInterval(),
                    BackoffAlgorithm.FIXED,
                    OptionalInt.empty(),
                    Optional.empty()
            );
            this.timeout = new BackoffTimer(
                    options.rtoInitial(),
                    BackoffAlgorithm.EXPONENTIAL,
                    OptionalInt.of(0),
                    Optional.empty()
            );
            this.counter = 0;
            this.sentTime = SocketTime.zero();
        }
    }

    /**
     * Association-level packet/message counters.
     * Maintains monotonic counters for sent/received packets and sent messages.
     */
    static final class Counters {
        private long sentPackets;
        private long receivedPackets;
        private long sentMessages;

        void packetSent() {
            sentPackets++;
        }

        void packetReceived() {
            receivedPackets++;
        }

        void messageSent() {
            sentMessages++;
        }

        long sentPackets() {
            return sentPackets;
        }

        long receivedPackets() {
            return receivedPackets;
        }

        long sentMessages() {
            return sentMessages;
        }
    }

}
