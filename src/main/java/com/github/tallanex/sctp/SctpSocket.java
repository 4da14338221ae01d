package com.github.tallanex.sctp;

import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.association.SendOptions;
import com.github.tallanex.sctp.association.Socket;
import com.github.tallanex.sctp.exception.AssociationAbortedException;
import com.github.tallanex.sctp.exception.BatchSendException;
import com.github.tallanex.sctp.exception.ResetStreamsException;
import com.github.tallanex.sctp.exception.SendException;
import com.github.tallanex.sctp.exception.SuspendException;
import com.github.tallanex.sctp.packet.SctpPacket;
import com.github.tallanex.sctp.packet.chunk.DataChunk;
import com.github.tallanex.sctp.timer.SocketTime;
import com.github.tallanex.sctp.transmit.SendQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedCollection;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

/// An SCTP client socket running over a caller-supplied datagram transport.
///
/// The caller supplies an open, blocking [ByteChannel] (a [DatagramChannel]
/// must also be connected), a connected [DatagramSocket], or a factory of
/// [DatagramSocket]s through the matching `builder` method; the socket runs
/// an SCTP association over that transport. Every method is safe to call
/// from any thread.
///
/// A socket is started by one of the [Builder] terminals:
/// [Builder.Addressed#connect(Duration)] or
/// [Builder.Unaddressed#connect(SocketAddress, Duration)] perform the
/// handshake and return the established socket;
/// [Builder.Addressed#unconnected()] starts the transport I/O without a
/// handshake; [Builder.Addressed#resume(SuspendedAssociation)] and
/// [Builder.Unaddressed#resume(SuspendedAssociation, SocketAddress)] rebuild
/// a connection from a suspended association.
///
/// ## Streams and messages
///
/// [#selectStream(StreamId)] yields a [Stream] handle; a [SendRequest]
/// obtained through [Stream#prepareSend(PayloadProtocolId)] describes one
/// message before it enters the send queue. An [InputStream] payload is
/// sent in bounded chunks and forms one message. Send queue pressure blocks
/// the sending thread until capacity returns.
///
/// [#receive()] blocks until an inbound [Message] is available.
/// [#send(Message[])] and [#send(SequencedCollection)] enqueue messages,
/// blocking for capacity and reporting rejected messages by index in a
/// [BatchSendException]. [SctpStream#reset()] blocks until the reset
/// completes and signals a failed reset with [ResetStreamsException.Failed].
///
/// ## Blocking model
///
/// [#receive()] blocks the calling thread until a message is available;
/// [#receive(Duration)] blocks with a bound. [#suspend(Duration)] waits until
/// the association can be handed over and then stops the socket. [#close()]
/// is abrupt, while [#shutdown(Duration)] closes gracefully and waits for the
/// shutdown to complete.
///
/// Each socket runs three virtual threads: a reader, a writer and a timer.
public final class SctpSocket implements AutoCloseable {

    private static final System.Logger LOGGER = System.getLogger(SctpSocket.class.getName());

    /// Largest possible UDP datagram; the datagram transports read into one
    /// buffer of this size.
    private static final int MAX_DATAGRAM_SIZE = 65535;

    private final Socket engine;
    private final Transport transport;
    private final Consumer<List<SctpStream>> onIncomingStreamsReset;

    private final ReentrantLock lock;
    private final Condition changed;
    private final ArrayDeque<byte[]> pendingWrites;
    private final ReentrantLock writeLock;
    private final Map<Long, TrackedSend> trackedSends;
    private final List<ResetWaiter> resetWaiters;
    private final long epochNanos;
    private final int streamingChunkSize;
    private final int streamingHighWaterMark;

    private long nextLifecycleId;
    private boolean connected;
    private boolean closed;
    private boolean terminated;
    private ErrorKind deathKind;
    private String deathReason;

    private SctpSocket(String name, SctpOptions options, RandomGenerator random, Transport transport, Consumer<List<SctpStream>> onIncomingStreamsReset) {
        this.engine = new Socket(name, options, random);
        this.transport = transport;
        this.onIncomingStreamsReset = onIncomingStreamsReset;
        this.lock = new ReentrantLock();
        this.changed = lock.newCondition();
        this.pendingWrites = new ArrayDeque<>();
        this.writeLock = new ReentrantLock();
        this.trackedSends = new HashMap<>();
        this.resetWaiters = new ArrayList<>();
        this.epochNanos = System.nanoTime();
        this.nextLifecycleId = 1;
        // One DATA chunk payload: the MTU minus the 12-byte common header and the 16-byte DATA chunk header.
        this.streamingChunkSize = Math.max(1, options.mtu() - SctpPacket.COMMON_HEADER_SIZE - DataChunk.HEADER_SIZE);
        this.streamingHighWaterMark = Math.max(2 * streamingChunkSize, Math.min(Math.min(options.maxSendBufferSize(), options.perStreamSendQueueLimit()), MAX_DATAGRAM_SIZE) / 2);
    }

    /// Builds a socket over the given channel. The channel must be open and,
    /// when it is a [java.nio.channels.SelectableChannel], in blocking mode;
    /// a [java.nio.channels.DatagramChannel] must also be
    /// connected. Ownership transfers to the socket, which closes the
    /// channel with itself.
    public static Builder.Addressed builder(ByteChannel channel) {
        Objects.requireNonNull(channel, "channel");
        if (!channel.isOpen()) {
            throw new IllegalArgumentException("channel must be open");
        }
        if (channel instanceof SelectableChannel selectable && !selectable.isBlocking()) {
            throw new IllegalArgumentException("channel must be in blocking mode");
        }
        if (channel instanceof DatagramChannel datagram && !datagram.isConnected()) {
            throw new IllegalArgumentException("datagram channel must be connected");
        }
        return new Builder.Addressed(new ByteChannelTransport(channel));
    }

    /// Builds a socket over the given connected UDP socket. Ownership
    /// transfers to the socket, which closes `socket` with itself.
    public static Builder.Addressed builder(DatagramSocket socket) {
        Objects.requireNonNull(socket, "socket");
        if (socket.isClosed()) {
            throw new IllegalArgumentException("socket must be open");
        }
        if (!socket.isConnected()) {
            throw new IllegalArgumentException("socket must be connected");
        }
        return new Builder.Addressed(new DatagramSocketTransport(socket));
    }

    /// Builds a socket whose UDP transport is created for each connection or
    /// resume through `transportFactory`. Ownership of each created transport
    /// transfers to the socket, which closes it with itself.
    public static Builder.Unaddressed builder(Supplier<DatagramSocket> transportFactory) {
        Objects.requireNonNull(transportFactory, "transportFactory");
        return new Builder.Unaddressed(transportFactory);
    }

    /// Returns the library version.
    public static String version() {
        return Socket.version();
    }

    /// Holds the options shared by every transport; the two subclasses add
    /// the terminals for transports with and without a remote address.
    public sealed static abstract class Builder<B extends Builder<B>> permits Builder.Addressed, Builder.Unaddressed {

        private final SctpOptions.Builder options;
        private String name;
        private RandomGenerator random;
        private Consumer<List<SctpStream>> onIncomingStreamsReset;

        private Builder() {
            this.options = SctpOptions.builder();
            this.name = "sctp";
        }

        /// Names the socket for diagnostics.
        public B name(String name) {
            this.name = Objects.requireNonNull(name, "name");
            return self();
        }

        /// Supplies the randomness source; a strong [SecureRandom] is used
        /// when omitted.
        public B random(RandomGenerator random) {
            this.random = Objects.requireNonNull(random, "random");
            return self();
        }

        /// Receives notifications of streams reset by the peer. The handler
        /// runs outside the socket lock.
        public B onIncomingStreamsReset(Consumer<List<SctpStream>> handler) {
            this.onIncomingStreamsReset = Objects.requireNonNull(handler, "handler");
            return self();
        }

        public B localPort(int localPort) {
            options.localPort(localPort);
            return self();
        }

        public B remotePort(int remotePort) {
            options.remotePort(remotePort);
            return self();
        }

        public B announcedMaximumIncomingStreams(int announcedMaximumIncomingStreams) {
            options.announcedMaximumIncomingStreams(announcedMaximumIncomingStreams);
            return self();
        }

        public B announcedMaximumOutgoingStreams(int announcedMaximumOutgoingStreams) {
            options.announcedMaximumOutgoingStreams(announcedMaximumOutgoingStreams);
            return self();
        }

        public B maxTransmissionUnit(int maxTransmissionUnit) {
            options.mtu(maxTransmissionUnit);
            return self();
        }

        public B maxMessageSize(int maxMessageSize) {
            options.maxMessageSize(maxMessageSize);
            return self();
        }

        public B defaultStreamPriority(int defaultStreamPriority) {
            options.defaultStreamPriority(defaultStreamPriority);
            return self();
        }

        public B maxReceiverWindowBufferSize(int maxReceiverWindowBufferSize) {
            options.maxReceiverWindowBufferSize(maxReceiverWindowBufferSize);
            return self();
        }

        public B maxSendBufferSize(int maxSendBufferSize) {
            options.maxSendBufferSize(maxSendBufferSize);
            return self();
        }

        public B perStreamSendQueueLimit(int perStreamSendQueueLimit) {
            options.perStreamSendQueueLimit(perStreamSendQueueLimit);
            return self();
        }

        public B totalBufferedAmountLowThreshold(int totalBufferedAmountLowThreshold) {
            options.totalBufferedAmountLowThreshold(totalBufferedAmountLowThreshold);
            return self();
        }

        public B defaultStreamBufferedAmountLowThreshold(int defaultStreamBufferedAmountLowThreshold) {
            options.defaultStreamBufferedAmountLowThreshold(defaultStreamBufferedAmountLowThreshold);
            return self();
        }

        public B roundTripTimeMax(Duration roundTripTimeMax) {
            options.rttMax(roundTripTimeMax);
            return self();
        }

        public B retransmissionTimeoutInitial(Duration retransmissionTimeoutInitial) {
            options.rtoInitial(retransmissionTimeoutInitial);
            return self();
        }

        public B retransmissionTimeoutMin(Duration retransmissionTimeoutMin) {
            options.rtoMin(retransmissionTimeoutMin);
            return self();
        }

        public B retransmissionTimeoutMax(Duration retransmissionTimeoutMax) {
            options.rtoMax(retransmissionTimeoutMax);
            return self();
        }

        public B t1InitTimeout(Duration t1InitTimeout) {
            options.t1InitTimeout(t1InitTimeout);
            return self();
        }

        public B t1CookieTimeout(Duration t1CookieTimeout) {
            options.t1CookieTimeout(t1CookieTimeout);
            return self();
        }

        public B t2ShutdownTimeout(Duration t2ShutdownTimeout) {
            options.t2ShutdownTimeout(t2ShutdownTimeout);
            return self();
        }

        public B maxTimerBackoffDuration(Duration maxTimerBackoffDuration) {
            options.maxTimerBackoffDuration(maxTimerBackoffDuration);
            return self();
        }

        public B heartbeatInterval(Duration heartbeatInterval) {
            options.heartbeatInterval(heartbeatInterval);
            return self();
        }

        public B delayedAcknowledgementMaxTimeout(Duration delayedAcknowledgementMaxTimeout) {
            options.delayedAckMaxTimeout(delayedAcknowledgementMaxTimeout);
            return self();
        }

        public B minRoundTripTimeVariance(Duration minRoundTripTimeVariance) {
            options.minRttVariance(minRoundTripTimeVariance);
            return self();
        }

        public B initialCongestionWindow(int maxTransmissionUnits) {
            options.cwndMtusInitial(maxTransmissionUnits);
            return self();
        }

        public B minCongestionWindow(int maxTransmissionUnits) {
            options.cwndMtusMin(maxTransmissionUnits);
            return self();
        }

        public B avoidFragmentationCongestionWindow(int maxTransmissionUnits) {
            options.avoidFragmentationCwndMtus(maxTransmissionUnits);
            return self();
        }

        public B maxBurst(int maxBurst) {
            options.maxBurst(maxBurst);
            return self();
        }

        public B maxRetransmissions(int maxRetransmissions) {
            options.maxRetransmissions(maxRetransmissions);
            return self();
        }

        public B maxInitRetransmissions(int maxInitRetransmissions) {
            options.maxInitRetransmits(maxInitRetransmissions);
            return self();
        }

        public B partialReliability(boolean partialReliability) {
            options.enablePartialReliability(partialReliability);
            return self();
        }

        public B messageInterleaving(boolean messageInterleaving) {
            options.enableMessageInterleaving(messageInterleaving);
            return self();
        }

        public B heartbeatIntervalIncludesRoundTripTime(boolean include) {
            options.heartbeatIntervalIncludeRtt(include);
            return self();
        }

        public B zeroChecksumMethod(ZeroChecksumMethod zeroChecksumMethod) {
            options.zeroChecksumMethod(zeroChecksumMethod);
            return self();
        }

        public B implementation(SctpImplementation implementation) {
            options.implementation(implementation);
            return self();
        }

        public B packetLogging(boolean packetLogging) {
            options.packetLogging(packetLogging);
            return self();
        }

        /// Returns this builder typed as its concrete subclass.
        abstract B self();

        SctpSocket build(Transport transport) {
            var random = this.random != null ? this.random : strongRandom();
            return new SctpSocket(this.name, this.options.build(), random, transport, this.onIncomingStreamsReset);
        }

        private static RandomGenerator strongRandom() {
            try {
                return SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException exception) {
                throw new AssertionError("no strong SecureRandom available", exception);
            }
        }

        /// Builds for channels and [DatagramSocket]s, whose transports
        /// arrive already attached to a remote.
        public static final class Addressed extends Builder<Addressed> {

            private final Transport transport;

            private Addressed(Transport transport) {
                this.transport = transport;
            }

            @Override
            Addressed self() {
                return this;
            }

            /// Blocking terminal. Performs the handshake over the prepared
            /// transport and returns the established socket. On timeout,
            /// transport or abort failure the socket is closed before the
            /// exception propagates.
            ///
            /// @throws SocketTimeoutException if establishment does not finish within `timeout`
            /// @throws AssociationAbortedException if the association fails while establishing
            /// @throws IOException if the transport fails while establishing
            public SctpSocket connect(Duration timeout) throws IOException, AssociationAbortedException, InterruptedException {
                return build(transport).connectBlocking(timeout);
            }

            /// Non-blocking terminal: starts the transport I/O and returns
            /// immediately without initiating a handshake.
            public SctpSocket unconnected() {
                var socket = build(transport);
                socket.startThreads();
                return socket;
            }

            /// Recreates a socket from the state obtained with
            /// [SctpSocket#suspend(java.time.Duration)] over the transport
            /// prepared in this builder.
            public SctpSocket resume(SuspendedAssociation suspended) {
                Objects.requireNonNull(suspended, "suspended");
                var socket = build(transport);
                socket.resumeFromState(suspended);
                return socket;
            }
        }

        /// Builds for transports created by a factory, which are attached to
        /// a remote only when the association is started.
        public static final class Unaddressed extends Builder<Unaddressed> {

            private final Supplier<DatagramSocket> transportFactory;

            private Unaddressed(Supplier<DatagramSocket> transportFactory) {
                this.transportFactory = transportFactory;
            }

            @Override
            Unaddressed self() {
                return this;
            }

            /// Blocking terminal. The factory creates a new transport, which
            /// is connected to `remote`; the handshake then runs over it and
            /// the established socket is returned. On failure during the
            /// handshake the socket is closed before the exception propagates.
            ///
            /// @throws SocketTimeoutException if establishment does not finish within `timeout`
            /// @throws AssociationAbortedException if the association fails while establishing
            /// @throws IOException if the transport fails while establishing
            public SctpSocket connect(SocketAddress remote, Duration timeout) throws IOException, AssociationAbortedException, InterruptedException {
                return build(createTransport(remote)).connectBlocking(timeout);
            }

            /// Recreates a socket from the state obtained with
            /// [SctpSocket#suspend(java.time.Duration)]. A fresh UDP transport is
            /// created and connected to `remote`.
            public SctpSocket resume(SuspendedAssociation suspended, SocketAddress remote) throws IOException {
                Objects.requireNonNull(suspended, "suspended");
                var socket = build(createTransport(remote));
                socket.resumeFromState(suspended);
                return socket;
            }

            private Transport createTransport(SocketAddress remote) throws IOException {
                Objects.requireNonNull(remote, "remote");
                var datagram = transportFactory.get();
                if (datagram == null) {
                    throw new IllegalArgumentException("the transport factory returned null");
                }
                if (datagram.isClosed()) {
                    throw new IllegalArgumentException("the transport factory returned a closed socket");
                }
                try {
                    datagram.connect(remote);
                } catch (Exception exception) {
                    datagram.close();
                    throw exception;
                }
                return new DatagramSocketTransport(datagram);
            }
        }
    }

    /// Returns a handle for the stream with the given id. The handle is
    /// lightweight and stateless apart from its stream identity, so selecting
    /// the same id twice yields equivalent handles.
    public Stream selectStream(StreamId streamId) {
        Objects.requireNonNull(streamId, "streamId");
        return new StreamHandle(streamId);
    }

    /// A stream of this socket: an [SctpStream] whose sends are prepared as
    /// [SctpSocket.SendRequest]s.
    public interface Stream extends SctpStream {

        /// Prepares a send on this stream.
        @Override
        SctpSocket.SendRequest prepareSend(PayloadProtocolId payloadProtocol);

        /// Sets the stream's priority and returns this stream.
        @Override
        Stream setPriority(int priority);
    }

    /// A prepared send: options are set fluently, then the message is
    /// submitted through one of the send methods, or written through
    /// [#openStream()].
    public interface SendRequest extends SctpStream.SendRequest {

        /// Sets whether the message is delivered in order.
        @Override
        SendRequest ordered(boolean ordered);
        /// Expires the message after `lifetime`; see [SendOptions#lifetime(java.time.Duration)].
        @Override
        SendRequest lifetime(Duration lifetime);
        /// Abandons the message after `maxRetransmissions` retransmissions;
        /// see [SendOptions#maxRetransmissions(int)].
        @Override
        SendRequest maxRetransmissions(int maxRetransmissions);

        /// Enqueues the payload if capacity is available, without blocking.
        /// Returns `false` when the send queue has no capacity.
        boolean trySend(ByteBuffer payload) throws SendException, AssociationAbortedException;

        /// Sends the stream's bytes, read to the end of the stream, as one
        /// message, blocking for capacity as needed.
        void send(InputStream payload) throws IOException, SendException, AssociationAbortedException, InterruptedException;

        /// Sends the payload and waits for the message to be resolved,
        /// returning its [SendOutcome]. A lifetime or retransmission limit
        /// set on this request can make the outcome
        /// [SendOutcome#MAYBE_EXPIRED] or [SendOutcome#EXPIRED] rather than
        /// [SendOutcome#DELIVERED]. Waits for capacity while the send queue
        /// is full. A rejection surfaces as a [SendException].
        SendOutcome sendTracked(ByteBuffer payload) throws SendException, AssociationAbortedException, InterruptedException;

        /// Opens the send as an [OutputStream]: the bytes written form one
        /// message, completed when the stream is closed. A failing write
        /// abandons the message. Writes block while the send queue has no
        /// capacity.
        OutputStream openStream() throws SendException, AssociationAbortedException;
    }

    //
    // Receive and send
    //

    /// Blocks until an inbound message is available and returns it with a
    /// read-only payload.
    ///
    /// @throws AssociationAbortedException if the association has failed or been closed
    public Message receive() throws AssociationAbortedException, InterruptedException {
        lock.lock();
        try {
            while (true) {
                var message = engine.nextMessage();
                if (message.isPresent()) {
                    changed.signalAll();
                    return lentMessage(message.get());
                }
                throwIfDeadLocked();
                changed.await();
            }
        } finally {
            lock.unlock();
        }
    }

    /// Blocks until an inbound message is available or `timeout` expires,
    /// returning the message, or `null` on expiry.
    ///
    /// @throws AssociationAbortedException if the association has failed or been closed
    public Message receive(Duration timeout) throws AssociationAbortedException, InterruptedException {
        var waitNanos = saturatedNanos(timeout);
        lock.lock();
        try {
            while (true) {
                var message = engine.nextMessage();
                if (message.isPresent()) {
                    changed.signalAll();
                    return lentMessage(message.get());
                }
                throwIfDeadLocked();
                if (waitNanos <= 0) {
                    return null;
                }
                waitNanos = changed.awaitNanos(waitNanos);
            }
        } finally {
            lock.unlock();
        }
    }

    /// Sends the messages in order; see [#send(java.util.SequencedCollection)].
    ///
    /// @throws BatchSendException if any message is rejected
    public void send(Message... messages) throws BatchSendException, AssociationAbortedException, InterruptedException {
        send(List.of(messages));
    }

    /// Enqueues the messages in collection order, blocking for capacity. A
    /// message that is rejected is recorded by its zero-based input position
    /// in a [BatchSendException]; accepted messages remain queued.
    ///
    /// @throws BatchSendException if one or more messages cannot be accepted for transmission
    public void send(SequencedCollection<Message> messages) throws BatchSendException, AssociationAbortedException, InterruptedException {
        Objects.requireNonNull(messages, "messages");
        var failures = new ArrayList<BatchSendException.Failure>();
        var callbacks = new ArrayList<Runnable>();
        lock.lock();
        try {
            var index = 0;
            for (var message : messages) {
                Objects.requireNonNull(message, "message");
                try {
                    enqueueBlockingLocked(message, SendOptions.defaults(), callbacks);
                } catch (SendException exception) {
                    failures.add(new BatchSendException.Failure(index, message, exception));
                }
                ++index;
            }
        } finally {
            lock.unlock();
            runCallbacks(callbacks);
        }
        if (!failures.isEmpty()) {
            throw new BatchSendException(failures);
        }
    }

    /// Captures the association state for later resumption, waiting at most
    /// `timeout` until every received message has been retrieved and the
    /// association is ready for handover. On success the socket is
    /// terminated and its transport closed.
    ///
    /// @throws SuspendException if the association cannot be handed over within `timeout`
    public SuspendedAssociation suspend(Duration timeout) throws SuspendException, AssociationAbortedException, InterruptedException {
        var waitNanos = saturatedNanos(timeout);
        var callbacks = new ArrayList<Runnable>();
        SuspendedAssociation state;
        lock.lock();
        try {
            while (true) {
                throwIfDeadLocked();
                advanceEngineClockLocked();
                if (engine.messagesReadyCount() == 0 && engine.handoverReadiness().isReady()) {
                    state = engine.handoverStateAndClose();
                    terminated = true;
                    dispatchLocked(callbacks);
                    closed = true;
                    changed.signalAll();
                    break;
                }
                if (waitNanos <= 0) {
                    throw Socket.suspendException(engine.handoverReadiness(), engine.messagesReadyCount() > 0
                            ? "received messages have not been retrieved with receive()"
                            : null);
                }
                waitNanos = changed.awaitNanos(waitNanos);
            }
        } finally {
            lock.unlock();
        }
        runCallbacks(callbacks);
        flushWrites();
        closeTransportQuietly();
        return state;
    }

    /// Closes the association gracefully, blocking until the shutdown
    /// completes. Returns immediately when the socket is already closed.
    ///
    /// @throws java.net.SocketTimeoutException if the shutdown does not finish within `timeout`
    public void shutdown(Duration timeout) throws SocketTimeoutException, AssociationAbortedException, InterruptedException {
        var waitNanos = saturatedNanos(timeout);
        var callbacks = new ArrayList<Runnable>();
        lock.lock();
        try {
            if (closed) {
                return;
            }
            throwIfDeadLocked();
            advanceEngineClockLocked();
            engine.shutdown();
            dispatchLocked(callbacks);
            while (!closed) {
                throwIfDeadLocked();
                if (waitNanos <= 0) {
                    throw new SocketTimeoutException("SCTP shutdown did not complete within " + timeout);
                }
                waitNanos = changed.awaitNanos(waitNanos);
            }
            terminated = true;
            changed.signalAll();
        } finally {
            lock.unlock();
            runCallbacks(callbacks);
        }
        flushWrites();
        closeTransportQuietly();
    }

    /// Closes the association abruptly and releases resources.
    /// Closing is idempotent; the socket is unusable afterwards.
    @Override
    public void close() {
        var callbacks = new ArrayList<Runnable>();
        lock.lock();
        try {
            if (terminated) {
                return;
            }
            terminated = true;
            if (deathKind == null) {
                advanceEngineClockLocked();
                engine.close();
                dispatchLocked(callbacks);
            }
            this.closed = true;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
        runCallbacks(callbacks);
        flushWrites();
        closeTransportQuietly();
    }

    //
    // Observers
    //

    /// Returns the current socket state.
    public SocketState state() {
        lock.lock();
        try {
            return engine.state();
        } finally {
            lock.unlock();
        }
    }

    /// Returns a metrics snapshot, if available.
    public Optional<Metrics> metrics() {
        lock.lock();
        try {
            return engine.metrics();
        } finally {
            lock.unlock();
        }
    }

    /// Returns the negotiated capabilities, if available.
    public Optional<NegotiatedCapabilities> capabilities() {
        lock.lock();
        try {
            return engine.capabilities();
        } finally {
            lock.unlock();
        }
    }

    /// Stream handle backed by a fixed id. Stateless aside from its id.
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
        public void send(PayloadProtocolId payloadProtocol, ByteBuffer payload) throws SendException, AssociationAbortedException, InterruptedException {
            prepareSend(payloadProtocol).send(payload);
        }

        @Override
        public SctpSocket.SendRequest prepareSend(PayloadProtocolId payloadProtocol) {
            Objects.requireNonNull(payloadProtocol, "payloadProtocol");
            return new SendRequestHandle(streamId, payloadProtocol);
        }

        @Override
        public Message message(PayloadProtocolId payloadProtocol, ByteBuffer payload) {
            return new Message(streamId, payloadProtocol, payload);
        }

        @Override
        public void reset() throws ResetStreamsException, AssociationAbortedException, InterruptedException {
            resetStreamBlocking(streamId);
        }

        @Override
        public Stream setPriority(int priority) {
            lock.lock();
            try {
                engine.setStreamPriority(streamId, priority);
            } finally {
                lock.unlock();
            }
            return this;
        }

        @Override
        public int priority() {
            lock.lock();
            try {
                return engine.streamPriority(streamId);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public int bufferedAmount() {
            lock.lock();
            try {
                return engine.bufferedAmount(streamId);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public String toString() {
            return "SctpStream[" + streamId.value() + "]";
        }
    }

    /// Prepared send implementation. Each terminal issues one engine send
    /// whose default ordering and reliability options are overridden by
    /// whichever of the knobs were fixed on this request.
    private final class SendRequestHandle implements SendRequest {

        private final StreamId streamId;
        private final PayloadProtocolId payloadProtocol;
        private boolean ordered = true;
        private Duration lifetime;
        private int maxRetransmissions = -1;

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
            if (maxRetransmissions < 0 || maxRetransmissions > 0xFFFF) {
                throw new IllegalArgumentException("maxRetransmissions must be an unsigned 16-bit integer: " + maxRetransmissions);
            }
            this.maxRetransmissions = maxRetransmissions;
            return this;
        }

        private SendOptions.Builder engineOptions() {
            var options = SendOptions.builder().unordered(!ordered);
            if (lifetime != null) {
                options.lifetime(lifetime);
            }
            if (maxRetransmissions >= 0) {
                options.maxRetransmissions(maxRetransmissions);
            }
            return options;
        }

        @Override
        public void send(ByteBuffer payload) throws SendException, AssociationAbortedException, InterruptedException {
            Objects.requireNonNull(payload, "payload");
            var message = new Message(streamId, payloadProtocol, payload);
            var callbacks = new ArrayList<Runnable>();
            lock.lock();
            try {
                enqueueBlockingLocked(message, engineOptions().build(), callbacks);
            } finally {
                lock.unlock();
                runCallbacks(callbacks);
            }
        }

        @Override
        public boolean trySend(ByteBuffer payload) throws SendException, AssociationAbortedException {
            Objects.requireNonNull(payload, "payload");
            var message = new Message(streamId, payloadProtocol, payload);
            var callbacks = new ArrayList<Runnable>();
            boolean accepted;
            lock.lock();
            try {
                accepted = enqueueOnceLocked(message, engineOptions().build(), callbacks);
            } finally {
                lock.unlock();
            }
            runCallbacks(callbacks);
            return accepted;
        }

        @Override
        public void send(InputStream payload) throws IOException, SendException, AssociationAbortedException, InterruptedException {
            Objects.requireNonNull(payload, "payload");
            sendStreamingBlocking(streamId, payloadProtocol, engineOptions().build(), payload);
        }

        @Override
        public SendOutcome sendTracked(ByteBuffer payload) throws SendException, AssociationAbortedException, InterruptedException {
            Objects.requireNonNull(payload, "payload");
            return sendTrackedBlocking(new Message(streamId, payloadProtocol, payload), this::engineOptions);
        }

        @Override
        public OutputStream openStream() throws SendException, AssociationAbortedException {
            return new MessageOutputStream(startStreaming(streamId, payloadProtocol, engineOptions().build()));
        }
    }

    //
    // Sending helpers
    //

    /// Enqueues one message, waiting while there is no send capacity or the
    /// engine reports resource exhaustion. Other send rejections propagate;
    /// waiting ends with close or abort.
    private void enqueueBlockingLocked(Message message, SendOptions options, List<Runnable> callbacks) throws SendException, AssociationAbortedException, InterruptedException {
        while (true) {
            throwIfDeadLocked();
            if (hasSendCapacityLocked(message.streamId())) {
                advanceEngineClockLocked();
                try {
                    engine.send(message, options);
                } catch (SendException.ResourceExhaustion exhaustion) {
                    dispatchLocked(callbacks);
                    throwIfDeadLocked();
                    changed.await();
                    continue;
                }
                dispatchLocked(callbacks);
                return;
            }
            changed.await();
        }
    }

    /// Attempts one immediate enqueue without waiting for sender progress.
    private boolean enqueueOnceLocked(Message message, SendOptions options, List<Runnable> callbacks) throws SendException, AssociationAbortedException {
        throwIfDeadLocked();
        if (!hasSendCapacityLocked(message.streamId())) {
            return false;
        }
        advanceEngineClockLocked();
        try {
            engine.send(message, options);
        } catch (SendException.ResourceExhaustion exhaustion) {
            dispatchLocked(callbacks);
            return false;
        }
        dispatchLocked(callbacks);
        return true;
    }

    private boolean hasSendCapacityLocked(StreamId streamId) {
        var options = engine.options();
        return engine.totalBufferedAmount() < options.maxSendBufferSize()
                && engine.bufferedAmount(streamId) < options.perStreamSendQueueLimit();
    }

    /// Enqueues one tracked message under a lifecycle id and blocks until
    /// its lifecycle ends, returning the [SendOutcome].
    private SendOutcome sendTrackedBlocking(Message message, Supplier<SendOptions.Builder> optionsFactory)
            throws SendException, AssociationAbortedException, InterruptedException {
        var callbacks = new ArrayList<Runnable>();
        try {
            lock.lock();
            try {
                while (true) {
                    throwIfDeadLocked();
                    if (!hasSendCapacityLocked(message.streamId())) {
                        changed.await();
                        continue;
                    }
                    var id = nextLifecycleId++;
                    var tracker = new TrackedSend();
                    trackedSends.put(id, tracker);
                    advanceEngineClockLocked();
                    try {
                        engine.send(message, optionsFactory.get().lifecycleId(LifecycleId.of(id)).build());
                    } catch (SendException.ResourceExhaustion exhaustion) {
                        trackedSends.remove(id);
                        dispatchLocked(callbacks);
                        throwIfDeadLocked();
                        changed.await();
                        continue;
                    } catch (SendException exception) {
                        trackedSends.remove(id);
                        dispatchLocked(callbacks);
                        throw exception;
                    }
                    dispatchLocked(callbacks);
                    while (!tracker.done) {
                        throwIfDeadLocked();
                        changed.await();
                    }
                    return tracker.delivered ? SendOutcome.DELIVERED : tracker.expired ? SendOutcome.EXPIRED : SendOutcome.MAYBE_EXPIRED;
                }
            } finally {
                lock.unlock();
            }
        } finally {
            runCallbacks(callbacks);
        }
    }

    private void resetStreamBlocking(StreamId streamId) throws ResetStreamsException, AssociationAbortedException, InterruptedException {
        var waiter = new ResetWaiter(streamId);
        var callbacks = new ArrayList<Runnable>();
        try {
            lock.lock();
            try {
                throwIfDeadLocked();
                advanceEngineClockLocked();
                engine.resetStreams(List.of(streamId));
                resetWaiters.add(waiter);
                dispatchLocked(callbacks);
                while (waiter.success == null) {
                    throwIfDeadLocked();
                    changed.await();
                }
                if (!waiter.success) {
                    throw new ResetStreamsException.Failed();
                }
            } finally {
                resetWaiters.remove(waiter);
                lock.unlock();
            }
        } finally {
            runCallbacks(callbacks);
        }
    }

    //
    // Streaming sends
    //

    /// Starts a streaming message on the engine and returns its handle.
    private SendQueue.StreamingMessage startStreaming(StreamId streamId, PayloadProtocolId payloadProtocol, SendOptions options) throws SendException, AssociationAbortedException {
        lock.lock();
        try {
            throwIfDeadLocked();
            advanceEngineClockLocked();
            return engine.startStreamingSend(streamId, payloadProtocol, options);
        } finally {
            lock.unlock();
        }
    }

    /// Reads the input in chunks and sends it as one streaming message. One
    /// chunk is held back so that the last one read completes the message;
    /// on any failure the message is abandoned.
    private void sendStreamingBlocking(StreamId streamId, PayloadProtocolId payloadProtocol, SendOptions options, InputStream payload) throws IOException, SendException, AssociationAbortedException, InterruptedException {
        var handle = startStreaming(streamId, payloadProtocol, options);
        try {
            var pending = payload.readNBytes(streamingChunkSize);
            while (true) {
                if (pending.length == streamingChunkSize) {
                    var next = payload.readNBytes(streamingChunkSize);
                    if (next.length != 0) {
                        if (!pushStreamingBlocking(handle, pending)) {
                            throw abandonedMidStream();
                        }
                        pending = next;
                        continue;
                    }
                }
                if (!finishStreamingBlocking(handle, pending)) {
                    throw abandonedMidStream();
                }
                return;
            }
        } catch (Throwable throwable) {
            abandonStreamingQuietly(handle);
            throw throwable;
        }
    }

    private static IOException abandonedMidStream() {
        return new IOException("the streaming message was abandoned before completion: it expired, " + "or was purged by a stream reset or a connection restart");
    }

    /// Pushes one intermediate chunk, blocking until there is capacity,
    /// returning `false` when the message is no longer active: it expired,
    /// or was purged by a stream reset or a connection restart.
    private boolean pushStreamingBlocking(SendQueue.StreamingMessage handle, byte[] chunk) throws SendException, AssociationAbortedException, InterruptedException {
        var callbacks = new ArrayList<Runnable>();
        try {
            lock.lock();
            try {
                while (true) {
                    throwIfDeadLocked();
                    if (!handle.isActive()) {
                        return false;
                    }
                    if (hasStreamingCapacityLocked(handle)) {
                        advanceEngineClockLocked();
                        engine.pushStreamingSend(handle, chunk);
                        dispatchLocked(callbacks);
                        return true;
                    }
                    changed.await();
                }
            } finally {
                lock.unlock();
            }
        } finally {
            runCallbacks(callbacks);
        }
    }

    private boolean finishStreamingBlocking(SendQueue.StreamingMessage handle, byte[] finalChunk) throws SendException, AssociationAbortedException, InterruptedException {
        var callbacks = new ArrayList<Runnable>();
        try {
            lock.lock();
            try {
                while (true) {
                    throwIfDeadLocked();
                    if (!handle.isActive()) {
                        return false;
                    }
                    if (hasStreamingCapacityLocked(handle)) {
                        advanceEngineClockLocked();
                        engine.finishStreamingSend(handle, finalChunk);
                        dispatchLocked(callbacks);
                        return true;
                    }
                    changed.await();
                }
            } finally {
                lock.unlock();
            }
        } finally {
            runCallbacks(callbacks);
        }
    }

    private boolean hasStreamingCapacityLocked(SendQueue.StreamingMessage handle) {
        return handle.unproducedBytes() < streamingHighWaterMark;
    }

    private void abandonStreamingQuietly(SendQueue.StreamingMessage handle) {
        // Best-effort: on an aborted or closed socket the engine bookkeeping
        // is discarded with it.
        var callbacks = new ArrayList<Runnable>();
        lock.lock();
        try {
            if (deathKind == null && !closed) {
                advanceEngineClockLocked();
                engine.abandonStreamingSend(handle);
                dispatchLocked(callbacks);
            }
        } finally {
            lock.unlock();
        }
        runCallbacks(callbacks);
    }

    /// `OutputStream` over a streaming send. Buffers writes up to one
    /// DATA chunk and pushes each full buffer as one engine chunk, blocking
    /// while the send queue has no capacity. `close` sends the final
    /// chunk with the end-of-message flag — the tail buffer may be empty —
    /// yielding exactly one message for the bytes written.
    private final class MessageOutputStream extends OutputStream {

        private final SendQueue.StreamingMessage handle;
        private final byte[] buffer;
        private int count;
        private boolean failed;
        private boolean streamClosed;

        private MessageOutputStream(SendQueue.StreamingMessage handle) {
            this.handle = handle;
            this.buffer = new byte[streamingChunkSize];
        }

        @Override
        public void write(int value) throws IOException {
            write(new byte[]{(byte) value}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, bytes.length);
            ensureOpen();
            while (length > 0) {
                if (count == buffer.length) {
                    pushBuffer();
                }
                var copied = Math.min(length, buffer.length - count);
                System.arraycopy(bytes, offset, buffer, count, copied);
                count += copied;
                offset += copied;
                length -= copied;
            }
        }

        @Override
        public void close() throws IOException {
            if (streamClosed || failed) {
                return;
            }
            streamClosed = true;
            boolean completed;
            try {
                completed = finishStreamingBlocking(handle, Arrays.copyOf(buffer, count));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                abandon();
                throw (IOException) new InterruptedIOException("interrupted while completing the message")
                        .initCause(exception);
            } catch (SendException | AssociationAbortedException exception) {
                abandon();
                throw new IOException("failed to complete the message", exception);
            }
            if (!completed) {
                abandon();
                throw abandonedMidStream();
            }
        }

        private void pushBuffer() throws IOException {
            var chunk = Arrays.copyOf(buffer, count);
            count = 0;
            boolean accepted;
            try {
                accepted = pushStreamingBlocking(handle, chunk);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                abandon();
                throw (IOException) new InterruptedIOException("interrupted while writing the message")
                        .initCause(exception);
            } catch (SendException | AssociationAbortedException exception) {
                abandon();
                throw new IOException("failed to write the message", exception);
            }
            if (!accepted) {
                abandon();
                throw abandonedMidStream();
            }
        }

        private void ensureOpen() throws IOException {
            if (streamClosed || failed) {
                throw new IOException("message stream is closed");
            }
        }

        private void abandon() {
            failed = true;
            abandonStreamingQuietly(handle);
        }
    }

    //
    // Connection, resumption, threads
    //

    /// Starts the I/O threads, initiates the handshake and waits for it to
    /// complete; the socket is closed on any failure.
    private SctpSocket connectBlocking(Duration timeout) throws IOException, AssociationAbortedException, InterruptedException {
        var waitNanos = saturatedNanos(timeout);
        try {
            startThreads();
            var callbacks = new ArrayList<Runnable>();
            lock.lock();
            try {
                advanceEngineClockLocked();
                engine.connect();
                dispatchLocked(callbacks);
                while (!connected) {
                    throwIfDeadLocked();
                    if (waitNanos <= 0) {
                        throw new SocketTimeoutException("SCTP handshake did not complete within " + timeout);
                    }
                    waitNanos = changed.awaitNanos(waitNanos);
                }
            } finally {
                lock.unlock();
            }
            runCallbacks(callbacks);
            return this;
        } catch (Throwable throwable) {
            close();
            throw throwable;
        }
    }

    private void resumeFromState(SuspendedAssociation state) {
        var callbacks = new ArrayList<Runnable>();
        lock.lock();
        try {
            engine.restoreFromState(state);
            dispatchLocked(callbacks);
        } finally {
            lock.unlock();
        }
        runCallbacks(callbacks);
        startThreads();
    }

    private void startThreads() {
        Thread.ofVirtual().name("sctp-reader").start(this::readLoop);
        Thread.ofVirtual().name("sctp-timer").start(this::timerLoop);
        Thread.ofVirtual().name("sctp-writer").start(this::writeLoop);
    }

    /// Reads datagrams and feeds them into the engine. A transport failure
    /// fails the socket with [ErrorKind#NOT_CONNECTED].
    private void readLoop() {
        while (true) {
            byte[] packet;
            try {
                packet = transport.read();
            } catch (IOException exception) {
                onTransportFailure("transport read failed: " + exception);
                return;
            }
            if (packet == null) {
                onTransportFailure("transport reached end of stream");
                return;
            }
            if (packet.length == 0) {
                continue;
            }
            var callbacks = new ArrayList<Runnable>();
            lock.lock();
            try {
                if (terminated || deathKind != null) {
                    return;
                }
                advanceEngineClockLocked();
                engine.handleInput(packet);
                dispatchLocked(callbacks);
            } finally {
                lock.unlock();
            }
            runCallbacks(callbacks);
        }
    }

    private void writeLoop() {
        while (true) {
            lock.lock();
            try {
                while (pendingWrites.isEmpty()) {
                    if (terminated || deathKind != null) {
                        return;
                    }
                    changed.await();
                }
            } catch (InterruptedException interrupted) {
                return;
            } finally {
                lock.unlock();
            }
            flushWrites();
        }
    }

    private void timerLoop() {
        lock.lock();
        try {
            while (!terminated && deathKind == null) {
                var next = engine.pollTimeout();
                var nowNanos = Math.max(0L, System.nanoTime() - epochNanos);
                var waitNanos = next.nanos() == Long.MAX_VALUE
                        ? Long.MAX_VALUE
                        : next.nanos() - nowNanos;
                if (waitNanos > 0) {
                    changed.awaitNanos(waitNanos);
                    if (terminated || deathKind != null) {
                        return;
                    }
                }
                var callbacks = new ArrayList<Runnable>();
                advanceEngineClockLocked();
                dispatchLocked(callbacks);
                if (!callbacks.isEmpty()) {
                    lock.unlock();
                    try {
                        runCallbacks(callbacks);
                    } finally {
                        lock.lock();
                    }
                }
            }
        } catch (InterruptedException interrupted) {
            // An interrupt stops the timer thread.
        } finally {
            lock.unlock();
        }
    }

    /// Records a transport-level failure: fails the socket with
    /// [ErrorKind#NOT_CONNECTED] and closes the transport, freeing the
    /// threads. Does nothing once the socket is terminated or failed.
    private void onTransportFailure(String reason) {
        boolean died = false;
        lock.lock();
        try {
            if (!terminated && deathKind == null) {
                deathKind = ErrorKind.NOT_CONNECTED;
                deathReason = reason;
                changed.signalAll();
                died = true;
            }
        } finally {
            lock.unlock();
        }
        if (died) {
            closeTransportQuietly();
        }
    }

    //
    // Event dispatch
    //

    /// Routes engine events: send packets feed the write queue, lifecycle events
    /// complete tracked sends, stream reset completions complete their blocked
    /// calls, and the remainder completes the connection or the failure.
    private void dispatchLocked(List<Runnable> callbacks) {
        for (var polled = engine.pollEvent(); polled.isPresent(); polled = engine.pollEvent()) {
            switch (polled.get()) {
                case SocketEvent.SendPacket(var packet) -> pendingWrites.addLast(packet);
                case SocketEvent.Connected _ -> connected = true;
                case SocketEvent.Closed _ -> closed = true;
                case SocketEvent.Aborted(var kind, var message) -> {
                    if (deathKind == null) {
                        deathKind = kind;
                        deathReason = message;
                        callbacks.add(this::flushWrites);
                        callbacks.add(this::closeTransportQuietly);
                    }
                }
                case SocketEvent.ConnectionRestarted _ ->
                        LOGGER.log(System.Logger.Level.INFO, "SCTP connection restarted by the peer");
                case SocketEvent.Error(var kind, var message) ->
                        LOGGER.log(System.Logger.Level.WARNING, "SCTP error ({0}): {1}", kind, message);
                case SocketEvent.BufferedAmountLow _, SocketEvent.TotalBufferedAmountLow _ -> {
                    // Blocked senders are woken by the signal after dispatch.
                }
                case SocketEvent.StreamsResetPerformed(var streams) -> completeResetWaitersLocked(streams, true);
                case SocketEvent.StreamsResetFailed(var streams) -> completeResetWaitersLocked(streams, false);
                case SocketEvent.IncomingStreamsReset(var streams) -> {
                    if (onIncomingStreamsReset != null) {
                        var handles = streams.stream().<SctpStream>map(StreamHandle::new).toList();
                        callbacks.add(() -> onIncomingStreamsReset.accept(handles));
                    }
                }
                case SocketEvent.Lifecycle lifecycle -> handleLifecycleLocked(lifecycle);
            }
        }
        // Every waiter re-checks its condition after each dispatch: inbound and lifecycle
        // events complete the corresponding blocked calls, and freed send
        // space admits blocked senders.
        changed.signalAll();
    }

    /// Returns the message with a read-only payload view, bound to a stream
    /// handle of this socket.
    private Message lentMessage(Message message) {
        var payload = message.payload();
        return new Message(message.streamId(), message.payloadProtocol(), payload.isReadOnly() ? payload : payload.asReadOnlyBuffer(), new StreamHandle(message.streamId()));
    }

    private void flushWrites() {
        // Several threads flush; the write lock keeps datagrams in queue order.
        writeLock.lock();
        try {
            while (true) {
                byte[] packet;
                lock.lock();
                try {
                    packet = pendingWrites.pollFirst();
                } finally {
                    lock.unlock();
                }
                if (packet == null) {
                    return;
                }
                try {
                    transport.write(packet);
                } catch (IOException exception) {
                    // Fail the socket so that senders fail fast and timers stop firing.
                    lock.lock();
                    try {
                        pendingWrites.clear();
                        if (!terminated && deathKind == null) {
                            deathKind = ErrorKind.NOT_CONNECTED;
                            deathReason = "transport write failed: " + exception;
                        }
                        changed.signalAll();
                    } finally {
                        lock.unlock();
                    }
                    return;
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    private void handleLifecycleLocked(SocketEvent.Lifecycle lifecycle) {
        var tracker = trackedSends.get(lifecycle.id().value());
        if (tracker == null) {
            return;
        }
        switch (lifecycle) {
            case SocketEvent.Lifecycle.Delivered _ -> tracker.delivered = true;
            case SocketEvent.Lifecycle.Expired _ -> tracker.expired = true;
            case SocketEvent.Lifecycle.End _ -> {
                tracker.done = true;
                trackedSends.remove(lifecycle.id().value());
            }
            case SocketEvent.Lifecycle.FullySent _,
                 SocketEvent.Lifecycle.MaybeExpired _ -> {
                // Only delivery, expiry and the end of the lifecycle are tracked.
            }
        }
    }

    private void completeResetWaitersLocked(List<StreamId> streams, boolean success) {
        for (var waiter : resetWaiters) {
            if (waiter.success == null && streams.contains(waiter.streamId)) {
                waiter.success = success;
            }
        }
    }

    /// Runs the completions collected under the lock, outside it.
    private static void runCallbacks(List<Runnable> callbacks) {
        for (var callback : callbacks) {
            try {
                callback.run();
            } catch (Throwable throwable) {
                LOGGER.log(System.Logger.Level.WARNING, "an SCTP socket callback failed", throwable);
            }
        }
    }

    private void throwIfDeadLocked() throws AssociationAbortedException {
        if (deathKind != null) {
            throw new AssociationAbortedException(deathKind, deathReason);
        }
        if (closed || terminated) {
            throw new AssociationAbortedException(ErrorKind.NOT_CONNECTED, "socket is closed");
        }
    }

    /// Advances the engine clock to the nanoseconds elapsed since the socket
    /// was created.
    private void advanceEngineClockLocked() {
        var now = System.nanoTime() - epochNanos;
        engine.advanceTime(new SocketTime(Math.max(0L, now)));
    }

    private void closeTransportQuietly() {
        try {
            transport.close();
        } catch (IOException exception) {
            LOGGER.log(System.Logger.Level.DEBUG, "failed to close the SCTP transport", exception);
        }
    }

    private static long saturatedNanos(Duration timeout) {
        Objects.requireNonNull(timeout, "timeout");
        if (timeout.isNegative()) {
            throw new IllegalArgumentException("timeout must not be negative: " + timeout);
        }
        try {
            return timeout.toNanos();
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    /// Tracked outbound message awaiting its lifecycle resolution. All
    /// fields are read and written under the socket lock.
    private static final class TrackedSend {
        boolean delivered;
        boolean expired;
        boolean done;
    }

    /// Parked outgoing reset request; `success` is set by the dispatch of
    /// its [SocketEvent.StreamsResetPerformed] or
    /// [SocketEvent.StreamsResetFailed], under the socket lock.
    private static final class ResetWaiter {
        final StreamId streamId;
        Boolean success;

        ResetWaiter(StreamId streamId) {
            this.streamId = streamId;
        }
    }

    //
    // Transports
    //

    /// The byte transport: blocking datagram reads and writes plus close.
    /// The read loop is the only reader and writes are serialised by the
    /// write lock; close is invoked when the socket stops.
    private interface Transport {

        /// Reads the next inbound datagram, or `null` at the end of the stream.
        byte[] read() throws IOException;

        /// Writes one outbound datagram.
        void write(byte[] packet) throws IOException;

        /// Closes the transport.
        void close() throws IOException;
    }

    private static final class DatagramSocketTransport implements Transport {

        private final DatagramSocket socket;
        private final byte[] receiveBuffer;

        private DatagramSocketTransport(DatagramSocket socket) {
            this.socket = socket;
            this.receiveBuffer = new byte[MAX_DATAGRAM_SIZE];
        }

        @Override
        public byte[] read() throws IOException {
            while (true) {
                var packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                try {
                    socket.receive(packet);
                } catch (PortUnreachableException _) {
                    // Port unreachable is ignored; SCTP retransmission recovers.
                    continue;
                }
                return Arrays.copyOfRange(receiveBuffer, 0, packet.getLength());
            }
        }

        @Override
        public void write(byte[] packet) throws IOException {
            try {
                socket.send(new DatagramPacket(packet, packet.length));
            } catch (PortUnreachableException _) {
                // Port unreachable is ignored; SCTP retransmission recovers.
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    private static final class ByteChannelTransport implements Transport {

        private final ByteChannel channel;
        private final ByteBuffer receiveBuffer;

        private ByteChannelTransport(ByteChannel channel) {
            this.channel = channel;
            this.receiveBuffer = ByteBuffer.allocate(MAX_DATAGRAM_SIZE);
        }

        @Override
        public byte[] read() throws IOException {
            receiveBuffer.clear();
            var read = channel.read(receiveBuffer);
            if (read < 0) {
                return null;
            }
            return Arrays.copyOfRange(receiveBuffer.array(), 0, receiveBuffer.position());
        }

        @Override
        public void write(byte[] packet) throws IOException {
            var buffer = ByteBuffer.wrap(packet);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
