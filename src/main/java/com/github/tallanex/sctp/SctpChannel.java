package com.github.tallanex.sctp;

import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.association.SendOptions;
import com.github.tallanex.sctp.association.Socket;
import com.github.tallanex.sctp.exception.ResetStreamsException;
import com.github.tallanex.sctp.exception.SendException;
import com.github.tallanex.sctp.exception.SuspendException;
import com.github.tallanex.sctp.timer.SocketTime;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

/**
 * An SCTP association driven over a non-blocking {@link ByteChannel} transport.
 *
 * <p>Outbound packets produced by the engine are queued (bounded by {@code MAX_PENDING_PACKETS},
 * oldest dropped first) and flushed with non-blocking writes. {@link #process()} advances the
 * engine clock, reads the inbound packets available on the transport and flushes queued packets;
 * {@link #nextTimeout()} tells when it should be called again. Association events are read with
 * {@link #pollEvent()} and received messages with {@link #pollMessage()}.
 *
 * <h2>Construction</h2>
 * <p>Either hand over an open, non-blocking transport (connected, if it is a
 * {@link DatagramChannel}) with {@link #builder(ByteChannel)}, or supply a factory of datagram
 * channels with {@link #builder(Supplier)}, whose channel is made non-blocking and connected to the
 * remote address given when connecting. Unless a source of randomness is configured, the builder
 * hands the engine a strong {@code SecureRandom}.
 *
 * <p>The transport is closed when the channel is closed or suspended.
 */
public final class SctpChannel implements AutoCloseable {
    /**
     * The largest packet the facade receives into.
     */
    private static final int MAX_DATAGRAM_SIZE = 65535;

    /**
     * Bound on packets accepted from the engine but not yet flushed to the transport. Beyond it the
     * oldest packets are discarded.
     */
    private static final int MAX_PENDING_PACKETS = 512;

    private final Socket engine;
    private final ByteChannel transport;
    private final ByteBuffer receiveBuffer;
    private final ArrayDeque<SocketEvent> events;
    private final ArrayDeque<ByteBuffer> pendingPackets;
    private final long epochNanos;
    private IOException transportFailure;
    private boolean terminated;

    private SctpChannel(String name, SctpOptions options, RandomGenerator random,
                        ByteChannel transport) {
        this.engine = new Socket(name, options, random);
        this.transport = transport;
        this.receiveBuffer = ByteBuffer.allocate(MAX_DATAGRAM_SIZE);
        this.events = new ArrayDeque<>();
        this.pendingPackets = new ArrayDeque<>();
        this.epochNanos = System.nanoTime();
    }

    /**
     * Begins building an SCTP association over {@code channel}, which must be open and in
     * non-blocking mode; a {@link DatagramChannel} must also be connected.
     *
     * @param channel the transport
     * @return the builder
     * @throws IllegalArgumentException if {@code channel} is closed, in blocking mode, or an
     *                                  unconnected datagram channel
     */
    public static Builder.Addressed builder(ByteChannel channel) {
        requireUsableChannel(channel);
        return new Builder.Addressed(channel);
    }

    /**
     * Begins building an SCTP association over a datagram channel obtained from
     * {@code transportFactory} when connecting or resuming.
     *
     * @param transportFactory the factory of the transport
     * @return the builder
     */
    public static Builder.Unaddressed builder(Supplier<DatagramChannel> transportFactory) {
        Objects.requireNonNull(transportFactory, "transportFactory");
        return new Builder.Unaddressed(transportFactory);
    }

    /**
     * Validates a transport handed to the builder: it must exist, be open, be in non-blocking mode
     * and, if it is a datagram channel, be connected.
     */
    private static void requireUsableChannel(ByteChannel channel) {
        Objects.requireNonNull(channel, "channel");
        if (!channel.isOpen()) {
            throw new IllegalArgumentException("channel must be open");
        }
        if (channel instanceof SelectableChannel selectable && selectable.isBlocking()) {
            throw new IllegalArgumentException("channel must be in non-blocking mode");
        }
        if (channel instanceof DatagramChannel datagramChannel && !datagramChannel.isConnected()) {
            throw new IllegalArgumentException("datagram channel must be connected");
        }
    }

    /**
     * Common SCTP configuration for both transport models. Every setter returns the concrete
     * subtype, so calls chain without intermediate casts.
     */
    public sealed static abstract class Builder<B extends Builder<B>>
            permits Builder.Addressed, Builder.Unaddressed {
        private final SctpOptions.Builder options;
        private String name;
        private RandomGenerator random;

        private Builder() {
            this.options = SctpOptions.builder();
            this.name = "sctp";
        }

        abstract B self();

        /**
         * Sets the name handed to the engine.
         *
         * @param name a non-null name
         * @return this builder
         */
        public B name(String name) {
            this.name = Objects.requireNonNull(name, "name");
            return self();
        }

        /**
         * Sets the source of randomness handed to the engine.
         *
         * <p>Defaults to a strong {@code SecureRandom} (see {@link #strongRandom()}).
         *
         * @param random a non-null source of randomness
         * @return this builder
         */
        public B random(RandomGenerator random) {
            this.random = Objects.requireNonNull(random, "random");
            return self();
        }

        /**
         * Local SCTP port.
         *
         * @param localPort the local SCTP port
         * @return this builder
         */
        public B localPort(int localPort) {
            options.localPort(localPort);
            return self();
        }

        /**
         * Remote SCTP port.
         *
         * @param remotePort the remote SCTP port
         * @return this builder
         */
        public B remotePort(int remotePort) {
            options.remotePort(remotePort);
            return self();
        }

        /**
         * Announced maximum inbound stream count.
         *
         * @param announcedMaximumIncomingStreams the inbound stream count
         * @return this builder
         */
        public B announcedMaximumIncomingStreams(int announcedMaximumIncomingStreams) {
            options.announcedMaximumIncomingStreams(announcedMaximumIncomingStreams);
            return self();
        }

        /**
         * Announced maximum outbound stream count.
         *
         * @param announcedMaximumOutgoingStreams the outbound stream count
         * @return this builder
         */
        public B announcedMaximumOutgoingStreams(int announcedMaximumOutgoingStreams) {
            options.announcedMaximumOutgoingStreams(announcedMaximumOutgoingStreams);
            return self();
        }

        /**
         * Maximum transmission unit - the largest SCTP packet this implementation sends.
         *
         * @param maxTransmissionUnit the MTU in bytes
         * @return this builder
         */
        public B maxTransmissionUnit(int maxTransmissionUnit) {
            options.mtu(maxTransmissionUnit);
            return self();
        }

        /**
         * Maximum length of a single user message.
         *
         * @param maxMessageSize the maximum message length in bytes
         * @return this builder
         */
        public B maxMessageSize(int maxMessageSize) {
            options.maxMessageSize(maxMessageSize);
            return self();
        }

        /**
         * Default priority for streams without an explicit one.
         *
         * @param defaultStreamPriority the default priority
         * @return this builder
         */
        public B defaultStreamPriority(int defaultStreamPriority) {
            options.defaultStreamPriority(defaultStreamPriority);
            return self();
        }

        /**
         * Receiver window buffer size.
         *
         * @param maxReceiverWindowBufferSize the receive window size in bytes
         * @return this builder
         */
        public B maxReceiverWindowBufferSize(int maxReceiverWindowBufferSize) {
            options.maxReceiverWindowBufferSize(maxReceiverWindowBufferSize);
            return self();
        }

        /**
         * Aggregate cap on queued send payload bytes.
         *
         * @param maxSendBufferSize the send buffer cap in bytes
         * @return this builder
         */
        public B maxSendBufferSize(int maxSendBufferSize) {
            options.maxSendBufferSize(maxSendBufferSize);
            return self();
        }

        /**
         * Per-stream send-backlog cap in payload bytes.
         *
         * @param perStreamSendQueueLimit the per-stream cap in bytes
         * @return this builder
         */
        public B perStreamSendQueueLimit(int perStreamSendQueueLimit) {
            options.perStreamSendQueueLimit(perStreamSendQueueLimit);
            return self();
        }

        /**
         * Total queued-send low threshold.
         *
         * @param totalBufferedAmountLowThreshold the byte threshold
         * @return this builder
         */
        public B totalBufferedAmountLowThreshold(int totalBufferedAmountLowThreshold) {
            options.totalBufferedAmountLowThreshold(totalBufferedAmountLowThreshold);
            return self();
        }

        /**
         * Default per-stream buffered-amount low threshold.
         *
         * @param defaultStreamBufferedAmountLowThreshold the byte threshold
         * @return this builder
         */
        public B defaultStreamBufferedAmountLowThreshold(int defaultStreamBufferedAmountLowThreshold) {
            options.defaultStreamBufferedAmountLowThreshold(defaultStreamBufferedAmountLowThreshold);
            return self();
        }

        /**
         * Maximum round-trip time.
         *
         * @param roundTripTimeMax the duration
         * @return this builder
         */
        public B roundTripTimeMax(Duration roundTripTimeMax) {
            options.rttMax(roundTripTimeMax);
            return self();
        }

        /**
         * Initial retransmission timeout.
         *
         * @param retransmissionTimeoutInitial the duration
         * @return this builder
         */
        public B retransmissionTimeoutInitial(Duration retransmissionTimeoutInitial) {
            options.rtoInitial(retransmissionTimeoutInitial);
            return self();
        }

        /**
         * Minimum retransmission timeout.
         *
         * @param retransmissionTimeoutMin the duration
         * @return this builder
         */
        public B retransmissionTimeoutMin(Duration retransmissionTimeoutMin) {
            options.rtoMin(retransmissionTimeoutMin);
            return self();
        }

        /**
         * Maximum retransmission timeout.
         *
         * @param retransmissionTimeoutMax the duration
         * @return this builder
         */
        public B retransmissionTimeoutMax(Duration retransmissionTimeoutMax) {
            options.rtoMax(retransmissionTimeoutMax);
            return self();
        }

        /**
         * {@code T1-init} timer duration - the retransmission timer for INIT.
         *
         * @param t1InitTimeout the duration
         * @return this builder
         */
        public B t1InitTimeout(Duration t1InitTimeout) {
            options.t1InitTimeout(t1InitTimeout);
            return self();
        }

        /**
         * {@code T1-cookie} timer duration - the retransmission timer for COOKIE ECHO.
         *
         * @param t1CookieTimeout the duration
         * @return this builder
         */
        public B t1CookieTimeout(Duration t1CookieTimeout) {
            options.t1CookieTimeout(t1CookieTimeout);
            return self();
        }

        /**
         * {@code T2-shutdown} timer duration.
         *
         * @param t2ShutdownTimeout the duration
         * @return this builder
         */
        public B t2ShutdownTimeout(Duration t2ShutdownTimeout) {
            options.t2ShutdownTimeout(t2ShutdownTimeout);
            return self();
        }

        /**
         * Upper bound for timer expiry backoff.
         *
         * @param maxTimerBackoffDuration the duration
         * @return this builder
         */
        public B maxTimerBackoffDuration(Duration maxTimerBackoffDuration) {
            options.maxTimerBackoffDuration(maxTimerBackoffDuration);
            return self();
        }

        /**
         * Heartbeat interval.
         *
         * @param heartbeatInterval the duration
         * @return this builder
         */
        public B heartbeatInterval(Duration heartbeatInterval) {
            options.heartbeatInterval(heartbeatInterval);
            return self();
        }

        /**
         * Delayed acknowledgement timeout.
         *
         * @param delayedAcknowledgementMaxTimeout the duration
         * @return this builder
         */
        public B delayedAcknowledgementMaxTimeout(Duration delayedAcknowledgementMaxTimeout) {
            options.delayedAckMaxTimeout(delayedAcknowledgementMaxTimeout);
            return self();
        }

        /**
         * Minimum round-trip time variance.
         *
         * @param minRoundTripTimeVariance the duration
         * @return this builder
         */
        public B minRoundTripTimeVariance(Duration minRoundTripTimeVariance) {
            options.minRttVariance(minRoundTripTimeVariance);
            return self();
        }

        /**
         * Initial congestion window, counted in MTUs.
         *
         * @param maxTransmissionUnits the window in MTUs
         * @return this builder
         */
        public B initialCongestionWindow(int maxTransmissionUnits) {
            options.cwndMtusInitial(maxTransmissionUnits);
            return self();
        }

        /**
         * Lower bound for congestion-window reductions, counted in MTUs.
         *
         * @param maxTransmissionUnits the window in MTUs
         * @return this builder
         */
        public B minCongestionWindow(int maxTransmissionUnits) {
            options.cwndMtusMin(maxTransmissionUnits);
            return self();
        }

        /**
         * Congestion window, counted in MTUs, used to avoid fragmentation.
         *
         * @param maxTransmissionUnits the window in MTUs
         * @return this builder
         */
        public B avoidFragmentationCongestionWindow(int maxTransmissionUnits) {
            options.avoidFragmentationCwndMtus(maxTransmissionUnits);
            return self();
        }

        /**
         * Data burst limit.
         *
         * @param maxBurst the burst limit
         * @return this builder
         */
        public B maxBurst(int maxBurst) {
            options.maxBurst(maxBurst);
            return self();
        }

        /**
         * Maximum data retransmissions.
         *
         * @param maxRetransmissions the retransmission limit
         * @return this builder
         */
        public B maxRetransmissions(int maxRetransmissions) {
            options.maxRetransmissions(maxRetransmissions);
            return self();
        }

        /**
         * Maximum INIT retransmissions.
         *
         * @param maxInitRetransmissions the retransmission limit
         * @return this builder
         */
        public B maxInitRetransmissions(int maxInitRetransmissions) {
            options.maxInitRetransmits(maxInitRetransmissions);
            return self();
        }

        /**
         * Whether partial reliability is enabled.
         *
         * @param partialReliability {@code true} to enable
         * @return this builder
         */
        public B partialReliability(boolean partialReliability) {
            options.enablePartialReliability(partialReliability);
            return self();
        }

        /**
         * Whether message interleaving is enabled.
         *
         * @param messageInterleaving {@code true} to enable
         * @return this builder
         */
        public B messageInterleaving(boolean messageInterleaving) {
            options.enableMessageInterleaving(messageInterleaving);
            return self();
        }

        /**
         * Whether heartbeat intervals include the round-trip time.
         *
         * @param include {@code true} to include the round-trip time
         * @return this builder
         */
        public B heartbeatIntervalIncludesRoundTripTime(boolean include) {
            options.heartbeatIntervalIncludeRtt(include);
            return self();
        }

        /**
         * Zero-checksum method.
         *
         * @param zeroChecksumMethod the method
         * @return this builder
         */
        public B zeroChecksumMethod(ZeroChecksumMethod zeroChecksumMethod) {
            options.zeroChecksumMethod(zeroChecksumMethod);
            return self();
        }

        /**
         * The implementation this association identifies itself as.
         *
         * @param implementation the implementation identity
         * @return this builder
         */
        public B implementation(SctpImplementation implementation) {
            options.implementation(implementation);
            return self();
        }

        /**
         * Whether packet logging is enabled.
         *
         * @param packetLogging {@code true} to enable
         * @return this builder
         */
        public B packetLogging(boolean packetLogging) {
            options.packetLogging(packetLogging);
            return self();
        }

        SctpChannel build(ByteChannel transport) {
            var actualRandom = random != null ? random : strongRandom();
            return new SctpChannel(name, options.build(), actualRandom, transport);
        }

        /**
         * A strong {@code SecureRandom}, used when no source of randomness was configured.
         */
        private static RandomGenerator strongRandom() {
            try {
                return SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException exception) {
                throw new AssertionError("no strong SecureRandom available", exception);
            }
        }

        /** The builder over a given transport, obtained from {@link SctpChannel#builder(ByteChannel)}. */
        public static final class Addressed extends Builder<Addressed> {
            private final ByteChannel transport;

            private Addressed(ByteChannel transport) {
                this.transport = transport;
            }

            @Override
            Addressed self() {
                return this;
            }

            /**
             * Creates the channel and starts the handshake. The handshake is completed by later
             * {@link SctpChannel#process()} calls.
             *
             * @return the created channel
             * @throws IOException if the handshake's first packet cannot be written
             */
            public SctpChannel connect() throws IOException {
                return build(transport).initiateConnect();
            }

            /**
             * Creates the channel without starting a handshake.
             *
             * @return the created channel
             */
            public SctpChannel unconnected() {
                return build(transport);
            }

            /**
             * Creates a channel restoring the state captured by {@link SctpChannel#suspend()}.
             *
             * @param suspended a non-null snapshot from a previous {@link SctpChannel#suspend()}
             * @return the resumed channel
             */
            public SctpChannel resume(SuspendedAssociation suspended) {
                Objects.requireNonNull(suspended, "suspended");
                var channel = build(transport);
                channel.resumeFromState(suspended);
                return channel;
            }
        }

        /** The builder over a factory of transports, obtained from {@link SctpChannel#builder(Supplier)}. */
        public static final class Unaddressed extends Builder<Unaddressed> {
            private final Supplier<DatagramChannel> transportFactory;

            private Unaddressed(Supplier<DatagramChannel> transportFactory) {
                this.transportFactory = transportFactory;
            }

            @Override
            Unaddressed self() {
                return this;
            }

            /**
             * Creates the channel over a new transport connected to {@code remote} and starts the
             * handshake. The handshake is completed by later {@link SctpChannel#process()} calls.
             *
             * @param remote a non-null peer address, passed to {@link DatagramChannel#connect connect}
             * @return the created channel
             * @throws IOException if the transport cannot be set up or the handshake's first packet
             *                     cannot be written
             */
            public SctpChannel connect(SocketAddress remote) throws IOException {
                var transport = createTransport(remote);
                try {
                    return build(transport).initiateConnect();
                } catch (RuntimeException exception) {
                    throw closeAfterFailure(transport, exception);
                }
            }

            /**
             * Creates a channel over a new transport connected to {@code remote}, restoring the state
             * captured by {@link SctpChannel#suspend()}.
             *
             * @param suspended a non-null snapshot from a previous {@link SctpChannel#suspend()}
             * @param remote    a non-null peer address, as for {@link #connect(SocketAddress)}
             * @return the resumed channel
             * @throws IOException if the transport cannot be set up
             */
            public SctpChannel resume(SuspendedAssociation suspended, SocketAddress remote)
                    throws IOException {
                Objects.requireNonNull(suspended, "suspended");
                var transport = createTransport(remote);
                try {
                    var channel = build(transport);
                    channel.resumeFromState(suspended);
                    return channel;
                } catch (RuntimeException exception) {
                    throw closeAfterFailure(transport, exception);
                }
            }

            /** Closes a transport whose channel could not be set up, keeping the failure. */
            private static RuntimeException closeAfterFailure(DatagramChannel transport, RuntimeException exception) {
                try {
                    transport.close();
                } catch (IOException suppressed) {
                    exception.addSuppressed(suppressed);
                }
                return exception;
            }

            /**
             * Obtains a channel from the factory, makes it non-blocking and connects it to
             * {@code remote}. The channel is closed again if this fails.
             */
            private DatagramChannel createTransport(SocketAddress remote) throws IOException {
                Objects.requireNonNull(remote, "remote");
                var channel = transportFactory.get();
                if (channel == null) {
                    throw new IllegalArgumentException("the transport factory returned null");
                }
                if (!channel.isOpen()) {
                    throw new IllegalArgumentException("the transport factory returned a closed channel");
                }
                try {
                    channel.configureBlocking(false);
                    channel.connect(remote);
                    return channel;
                } catch (IOException | RuntimeException exception) {
                    try {
                        channel.close();
                    } catch (IOException suppressed) {
                        exception.addSuppressed(suppressed);
                    }
                    throw exception;
                }
            }
        }
    }

    /**
     * Advances the engine clock, hands every packet available on the transport to the engine and
     * flushes the queued outbound packets.
     *
     * <p>Events produced meanwhile are queued for {@link #pollEvent()}. Outbound packets the
     * transport does not accept immediately stay queued.
     *
     * @throws IOException            when the transport fails or reaches end of stream; the same
     *                                exception is thrown by every later call
     * @throws ClosedChannelException if the channel is already closed
     */
    public void process() throws IOException {
        if (terminated) {
            throw new ClosedChannelException();
        }
        if (transportFailure != null) {
            throw transportFailure;
        }
        advanceEngineClock();
        while (true) {
            receiveBuffer.clear();
            int bytesRead;
            try {
                bytesRead = transport.read(receiveBuffer);
            } catch (IOException exception) {
                transportFailure = exception;
                throw exception;
            }
            if (bytesRead < 0) {
                var eof = new EOFException("transport reached end of stream");
                transportFailure = eof;
                throw eof;
            }
            if (bytesRead == 0) {
                break;
            }
            // One packet's bytes - exactly what a datagram carries
            var packet = Arrays.copyOfRange(receiveBuffer.array(), 0, bytesRead);
            engine.handleInput(packet);
            drainEngine();
        }
        drainEngine();
        try {
            flushPending();
        } catch (IOException exception) {
            transportFailure = exception;
            throw exception;
        }
    }

    /**
     * The time until {@link #process()} should be invoked again, assuming no new input arrives
     * earlier. {@link Duration#ZERO} is returned while outbound packets are pending or the transport
     * has failed.
     *
     * @return the duration until the next timeout, or {@link #NO_TIMEOUT} when none is scheduled
     */
    public Duration nextTimeout() {
        if (terminated) {
            return NO_TIMEOUT;
        }
        if (transportFailure != null || !pendingPackets.isEmpty()) {
            return Duration.ZERO;
        }
        var timeout = engine.pollTimeout();
        if (timeout.equals(SocketTime.infiniteFuture())) {
            return NO_TIMEOUT;
        }
        // An overdue timer means "due now".
        var engineNowNanos = Math.max(0, System.nanoTime() - epochNanos);
        var remainingNanos = timeout.nanos() - engineNowNanos;
        return Duration.ofNanos(Math.max(0, remainingNanos));
    }

    /**
     * The oldest queued event, or empty when none is pending. Outbound packets never surface here.
     *
     * @return the next queued event, or empty when none is available
     */
    public Optional<SocketEvent> pollEvent() {
        drainEngine();
        return Optional.ofNullable(events.pollFirst());
    }

    /**
     * The next received message, or empty.
     *
     * <p>The message's payload is a {@linkplain ByteBuffer#isReadOnly() read-only view}.
     */
    public Optional<Message> pollMessage() {
        return engine.nextMessage().map(this::lentMessage);
    }

    /** A handle for operations on the stream with the given id. */
    public Stream selectStream(StreamId streamId) {
        return new StreamHandle(Objects.requireNonNull(streamId, "streamId"));
    }

    /** Sets the stream's buffered-amount low threshold. See {@link Socket#setBufferedAmountLowThreshold}. */
    public SctpChannel setBufferedAmountLowThreshold(StreamId streamId, int bytes) {
        engine.setBufferedAmountLowThreshold(Objects.requireNonNull(streamId, "streamId"), bytes);
        return this;
    }

    /**
     * Captures the association's state and closes the channel and its transport.
     *
     * <p>The attempt is rejected when the channel is already closed, when the engine does not
     * report the association ready for handover, or when received messages have not been retrieved
     * with {@link #pollMessage()}; in the last two cases the channel remains open.
     */
    public SuspendedAssociation suspend() throws SuspendException {
        if (terminated) {
            throw new SuspendException.NotConnected("channel is closed");
        }
        advanceEngineClock();
        drainEngine();
        tryFlush();
        var readiness = engine.handoverReadiness();
        boolean messagesAwaiting = engine.messagesReadyCount() > 0;
        if (!readiness.isReady() || messagesAwaiting) {
            throw Socket.suspendException(readiness, messagesAwaiting
                    ? "received messages have not been retrieved with pollMessage()"
                    : null);
        }
        var suspended = engine.handoverStateAndClose();
        // Packets and the close notification of the captured association are dropped; the other
        // remaining events stay queued for pollEvent().
        var event = engine.pollEvent();
        while (event.isPresent()) {
            switch (event.get()) {
                case SocketEvent.SendPacket _, SocketEvent.Closed _ -> {
                    // Not surfaced after the state has been captured.
                }
                default -> events.addLast(event.get());
            }
            event = engine.pollEvent();
        }
        terminated = true;
        pendingPackets.clear();
        closeTransportQuietly();
        return suspended;
    }

    // ---- state ----

    /** The association state reported by the engine. */
    public SocketState state() {
        return engine.state();
    }

    /** The engine's metrics, if available. */
    public Optional<Metrics> metrics() {
        return engine.metrics();
    }

    /** The capabilities negotiated with the peer, if available. */
    public Optional<NegotiatedCapabilities> capabilities() {
        return engine.capabilities();
    }

    // ---- shutdown ----

    /**
     * Initiates a graceful shutdown of the association. Does nothing if the channel is closed.
     */
    public void shutdown() {
        if (terminated) {
            return;
        }
        advanceEngineClock();
        engine.shutdown();
        drainEngine();
        tryFlush();
    }

    /**
     * Closes the association immediately, tries to send the resulting packets, discards those
     * still pending and closes the transport. Events produced by the close stay available through
     * {@link #pollEvent()}.
     */
    @Override
    public void close() {
        if (terminated) {
            return;
        }
        terminated = true;
        advanceEngineClock();
        engine.close();
        drainEngine();
        tryFlush();
        pendingPackets.clear();
        closeTransportQuietly();
    }

    // ---- stream handles ----

    /** A stream handle offering send/reset/priority operations on one stream. */
    public interface Stream extends SctpStream {
        @Override
        void send(PayloadProtocolId payloadProtocol, ByteBuffer payload) throws SendException;

        @Override
        SctpChannel.SendRequest prepareSend(PayloadProtocolId payloadProtocol);

        @Override
        void reset() throws ResetStreamsException;

        @Override
        Stream setPriority(int priority);

    }

    /** Options for an outgoing user message. */
    public interface SendRequest extends SctpStream.SendRequest {
        @Override
        SendRequest ordered(boolean ordered);

        @Override
        SendRequest lifetime(Duration lifetime);

        @Override
        SendRequest maxRetransmissions(int maxRetransmissions);

        SendRequest lifecycleId(LifecycleId lifecycleId);

        @Override
        void send(ByteBuffer payload) throws SendException;
    }

    private final class StreamHandle implements Stream {
        private final StreamId streamId;

        private StreamHandle(StreamId streamId) {
            this.streamId = streamId;
        }

        @Override
        public StreamId id() {
            return streamId;
        }

        @Override
        public void send(PayloadProtocolId payloadProtocol, ByteBuffer payload)
                throws SendException {
            prepareSend(payloadProtocol).send(payload);
        }

        @Override
        public SctpChannel.SendRequest prepareSend(PayloadProtocolId payloadProtocol) {
            return new SendRequestHandle(streamId, Objects.requireNonNull(payloadProtocol, "payloadProtocol"));
        }

        @Override
        public Message message(PayloadProtocolId payloadProtocol, ByteBuffer payload) {
            return new Message(streamId, payloadProtocol, payload);
        }

        @Override
        public void reset() throws ResetStreamsException {
            if (terminated) {
                throw new ResetStreamsException.NotConnected();
            }
            advanceEngineClock();
            try {
                engine.resetStreams(List.of(streamId));
            } finally {
                drainEngine();
                tryFlush();
            }
        }

        @Override
        public Stream setPriority(int priority) {
            engine.setStreamPriority(streamId, priority);
            return this;
        }

        @Override
        public int priority() {
            return engine.streamPriority(streamId);
        }

        @Override
        public int bufferedAmount() {
            return engine.bufferedAmount(streamId);
        }

        @Override
        public String toString() {
            return "SctpStream[" + streamId.value() + "]";
        }
    }

    private final class SendRequestHandle implements SendRequest {
        private final StreamId streamId;
        private final PayloadProtocolId payloadProtocol;
        private boolean ordered = true;
        private Duration lifetime;
        private int maxRetransmissions = -1;
        private LifecycleId lifecycleId;

        private SendRequestHandle(StreamId streamId, PayloadProtocolId payloadProtocol) {
            this.streamId = streamId;
            this.payloadProtocol = payloadProtocol;
        }

        @Override
        public SendRequest ordered(boolean ordered) {
            this.ordered = ordered;
            return this;
        }

        @Override
        public SendRequest lifetime(Duration lifetime) {
            Objects.requireNonNull(lifetime, "lifetime");
            if (lifetime.isNegative()) {
                throw new IllegalArgumentException("lifetime must not be negative: " + lifetime);
            }
            this.lifetime = lifetime;
            return this;
        }

        @Override
        public SendRequest maxRetransmissions(int maxRetransmissions) {
            if (maxRetransmissions < 0 || maxRetransmissions > 0xffff) {
                throw new IllegalArgumentException("maxRetransmissions must be an unsigned 16-bit integer: " + maxRetransmissions);
            }
            this.maxRetransmissions = maxRetransmissions;
            return this;
        }

        @Override
        public SendRequest lifecycleId(LifecycleId lifecycleId) {
            this.lifecycleId = Objects.requireNonNull(lifecycleId, "lifecycleId");
            return this;
        }

        /** Hands the message with the configured options to the engine; see {@link Socket#send}. */
        @Override
        public void send(ByteBuffer payload) throws SendException {
            Objects.requireNonNull(payload, "payload");
            if (terminated) {
                throw new SendException.ShuttingDown();
            }
            advanceEngineClock();
            try {
                engine.send(new Message(streamId, payloadProtocol, payload), engineOptions());
            } finally {
                drainEngine();
                tryFlush();
            }
        }

        private SendOptions engineOptions() {
            var options = SendOptions.builder()
                    .unordered(!ordered);
            if (lifetime != null) {
                options.lifetime(lifetime);
            }
            if (maxRetransmissions >= 0) {
                options.maxRetransmissions(maxRetransmissions);
            }
            if (lifecycleId != null) {
                options.lifecycleId(lifecycleId);
            }
            return options.build();
        }
    }

    /**
     * Starts the handshake and writes its first packet. A failed write closes the channel before
     * the failure propagates.
     */
    private SctpChannel initiateConnect() throws IOException {
        advanceEngineClock();
        engine.connect();
        drainEngine();
        try {
            flushPending();
            return this;
        } catch (IOException exception) {
            close();
            throw exception;
        }
    }

    private void resumeFromState(SuspendedAssociation suspendedAssociation) {
        engine.restoreFromState(suspendedAssociation);
        drainEngine();
    }

    private void drainEngine() {
        var event = engine.pollEvent();
        while (event.isPresent()) {
            if (event.get() instanceof SocketEvent.SendPacket(byte[] packet)) {
                pendingPackets.addLast(ByteBuffer.wrap(packet));
                while (pendingPackets.size() > MAX_PENDING_PACKETS) {
                    pendingPackets.removeFirst();
                }
            } else {
                events.addLast(event.get());
            }
            event = engine.pollEvent();
        }
    }

    private void flushPending() throws IOException {
        while (!pendingPackets.isEmpty()) {
            var packet = pendingPackets.peekFirst();
            transport.write(packet);
            if (packet.hasRemaining()) {
                return; // partial write - resumed at the next flush
            }
            pendingPackets.removeFirst();
        }
    }

    /**
     * Flushes pending packets without throwing: a transport failure is recorded and thrown by the
     * next {@link #process()} call.
     */
    private void tryFlush() {
        if (transportFailure != null) {
            return;
        }
        try {
            flushPending();
        } catch (IOException exception) {
            transportFailure = exception;
        }
    }

    private void advanceEngineClock() {
        engine.advanceTime(new SocketTime(Math.max(0, System.nanoTime() - epochNanos)));
    }

    private void closeTransportQuietly() {
        try {
            transport.close();
        } catch (IOException exception) {
            System.getLogger(SctpChannel.class.getName()).log(
                    System.Logger.Level.DEBUG, "failed to close the SCTP transport", exception);
        }
    }

    /**
     * Wraps a received message with a read-only view of its payload and a handle to its stream.
     */
    private Message lentMessage(Message message) {
        var payload = message.payload();
        return new Message(message.streamId(), message.payloadProtocol(),
                payload.isReadOnly() ? payload : payload.asReadOnlyBuffer(), new StreamHandle(message.streamId()));
    }

    /**
     * The {@link #nextTimeout()} sentinel for "no timer pending".
     */
    public static final Duration NO_TIMEOUT = ChronoUnit.FOREVER.getDuration();
}
