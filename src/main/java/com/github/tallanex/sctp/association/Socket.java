/*
 * Runs one SCTP association without doing any I/O of its own. Received datagrams enter through
 * handleInput, timers are driven by advanceTime with deadlines from pollTimeout, and outgoing
 * packets and notifications leave as SocketEvents drained with pollEvent. Incoming packets are
 * parsed and their verification tag is checked, then each chunk is dispatched in order to the
 * association's connect, data, shutdown, heartbeat or stream-reset handler. Sends are validated,
 * queued in the shared send queue and flushed at once through sendBufferedPackets. The handover
 * methods turn an established association into a SuspendedAssociation snapshot and rebuild one in
 * a closed socket without a handshake.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.ErrorKind;
import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.Metrics;
import com.github.tallanex.sctp.NegotiatedCapabilities;
import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.SocketState;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.SuspendedAssociation;
import com.github.tallanex.sctp.exception.BatchSendException;
import com.github.tallanex.sctp.exception.ResetStreamsException;
import com.github.tallanex.sctp.exception.SendException;
import com.github.tallanex.sctp.exception.SuspendException;
import com.github.tallanex.sctp.jfr.PacketReceivedEvent;
import com.github.tallanex.sctp.packet.PacketParseException;
import com.github.tallanex.sctp.packet.SctpPacket;
import com.github.tallanex.sctp.packet.cause.UnrecognizedChunkErrorCause;
import com.github.tallanex.sctp.packet.cause.UserInitiatedAbortErrorCause;
import com.github.tallanex.sctp.packet.chunk.AbortChunk;
import com.github.tallanex.sctp.packet.chunk.Chunk;
import com.github.tallanex.sctp.packet.chunk.CookieAckChunk;
import com.github.tallanex.sctp.packet.chunk.CookieEchoChunk;
import com.github.tallanex.sctp.packet.chunk.DataChunk;
import com.github.tallanex.sctp.packet.chunk.ErrorChunk;
import com.github.tallanex.sctp.packet.chunk.ForwardTsnChunk;
import com.github.tallanex.sctp.packet.chunk.HeartbeatAckChunk;
import com.github.tallanex.sctp.packet.chunk.HeartbeatRequestChunk;
import com.github.tallanex.sctp.packet.chunk.IDataChunk;
import com.github.tallanex.sctp.packet.chunk.IForwardTsnChunk;
import com.github.tallanex.sctp.packet.chunk.InitAckChunk;
import com.github.tallanex.sctp.packet.chunk.InitChunk;
import com.github.tallanex.sctp.packet.chunk.ReConfigChunk;
import com.github.tallanex.sctp.packet.chunk.SackChunk;
import com.github.tallanex.sctp.packet.chunk.ShutdownAckChunk;
import com.github.tallanex.sctp.packet.chunk.ShutdownChunk;
import com.github.tallanex.sctp.packet.chunk.ShutdownCompleteChunk;
import com.github.tallanex.sctp.packet.chunk.UnknownChunk;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import com.github.tallanex.sctp.timer.SocketTime;
import com.github.tallanex.sctp.transmit.SendQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.random.RandomGenerator;
import java.util.stream.Collectors;

/**
 * All protocol state lives in the single Association built by the constructor; the socket itself
 * keeps only the name used for logging and the packet-logging flag.
 */
public final class Socket implements AutoCloseable {
    private static final System.Logger LOGGER = System.getLogger(Socket.class.getName());

    private final String name;
    private final Association association;
    private final boolean packetLogging;

    /**
     * With packet logging on, the event sink is wrapped before the association exists, so the sink
     * gets its back-reference to the association right after construction.
     */
    public Socket(String name, SctpOptions options, RandomGenerator random) {
        this.name = name;
        this.packetLogging = options.packetLogging();
        if (packetLogging) {
            var events = new LoggingEventSink(new Events(), name);
            this.association = new Association(name, options, events, random);
            events.association(association);
        } else {
            this.association = new Association(name, options, new Events(), random);
        }
    }

    /**
     * Tries the named module's raw version first, then the package's Implementation-Version; a
     * class on the plain classpath has no module descriptor, and with neither source it falls back
     * to "dev".
     */
    public static String version() {
        var descriptor = Socket.class.getModule().getDescriptor();
        if (descriptor != null) {
            var moduleVersion = descriptor.rawVersion();
            if (moduleVersion.isPresent()) {
                return moduleVersion.get();
            }
        }
        var pkg = Socket.class.getPackage();
        var version = pkg == null ? null : pkg.getImplementationVersion();
        return version == null ? "dev" : version;
    }

    /**
     * An ABORT with no TCB is ignored; otherwise its causes are joined with commas into the close
     * reason and the association is closed as peer-reported.
     */
    private void handleAbort(AbortChunk abort) {
        if (association.tcb() == null) return;
        var desc = abort.errorCauses().stream().map(Object::toString).collect(Collectors.joining(","));
        association.internalClose(ErrorKind.PEER_REPORTED, desc);
    }

    /**
     * Unlike ABORT, a peer ERROR chunk leaves the association open and only produces an error
     * event with the joined causes.
     */
    private void handleError(ErrorChunk errorChunk) {
        if (association.tcb() == null) return;
        var desc = errorChunk.errorCauses().stream().map(Object::toString).collect(Collectors.joining(","));
        association.events.add(new SocketEvent.Error(ErrorKind.PEER_REPORTED, desc));
    }

    /**
     * Gives the tag incoming packets must carry. It is 0 when closed, the handshake tag while in
     * CookieWait or CookieEchoed, and the TCB's own tag in every state covered by Active, which
     * includes the shutdown states.
     */
    int verificationTag() {
        return switch (association.state()) {
            case State.Closed _ -> 0;
            case State.CookieWait cookieWait -> cookieWait.verificationTag();
            case State.CookieEchoed cookieEchoed -> cookieEchoed.verificationTag();
            case State.Active active -> active
                    .tcb()
                    .myVerificationTag();
        };
    }

    /**
     * Runs the checks in a fixed order: the first ABORT decides, then the first SHUTDOWN_COMPLETE,
     * then the first SHUTDOWN_ACK, then a leading COOKIE_ECHO. Only after these do the zero-tag
     * rule and the plain tag match apply. Each rejection adds a PARSE_FAILED event, and the caller
     * drops the whole packet.
     */
    private boolean validatePacket(SctpPacket sctpPacket) {
        var commonHeader = sctpPacket.commonHeader();
        var verificationTag = verificationTag();
        List<Chunk> chunks = sctpPacket.chunks();
        if (!chunks.isEmpty()) {
            for (var chunk : chunks) {
                if (chunk instanceof AbortChunk abortChunk) {
                    Integer expectedVerificationTag;
                    // With the reflected flag set, the packet must carry the peer's tag from the
                    // TCB instead of our own; without a TCB there is nothing to compare against,
                    // so the packet is rejected.
                    if (abortChunk.tagReflected()) {
                        var tcb = association.tcb();
                        expectedVerificationTag = tcb == null ? null : tcb.peerVerificationTag();
                    } else {
                        expectedVerificationTag = verificationTag;
                    }
                    // The null test comes first so that the int comparison never unboxes a null
                    // Integer.
                    if (expectedVerificationTag == null || commonHeader.verificationTag() != expectedVerificationTag) {
                        association.events.add(new SocketEvent.Error(ErrorKind.PARSE_FAILED, "ABORT chunk verification tag was wrong"));
                        return false;
                    } else {
                        return true;
                    }
                }
            }
            for (var chunk : chunks) {
                if (chunk instanceof ShutdownCompleteChunk shutdownCompleteChunk) {
                    Integer expectedVerificationTag;
                    if (shutdownCompleteChunk.tagReflected()) {
                        var tcb = association.tcb();
                        expectedVerificationTag = tcb == null ? null : tcb.peerVerificationTag();
                    } else {
                        expectedVerificationTag = verificationTag;
                    }
                    if (expectedVerificationTag == null || commonHeader.verificationTag() != expectedVerificationTag) {
                        association.events.add(new SocketEvent.Error(ErrorKind.PARSE_FAILED, "SHUTDOWN_COMPLETE chunk verification tag was wrong"));
                        return false;
                    } else {
                        return true;
                    }
                }
            }
            for (var chunk : chunks) {
                // Before the association is active (Closed, CookieWait, CookieEchoed), a
                // SHUTDOWN_ACK passes with any tag; from then on it must carry our own tag.
                if (chunk instanceof ShutdownAckChunk) {
                    return switch (association.state()) {
                        case State.Closed _, State.CookieWait _, State.CookieEchoed _ -> true;
                        default -> {
                            if (commonHeader.verificationTag() == verificationTag) {
                                yield true;
                            } else {
                                association.events.add(new SocketEvent.Error(ErrorKind.PARSE_FAILED, "SHUTDOWN_ACK chunk verification tag was wrong"));
                                yield false;
                            }
                        }
                    };
                }
            }
            // A packet that starts with COOKIE_ECHO passes whatever its tag; handleCookieEcho
            // later gets the common header along with the chunk.
            if (chunks.getFirst() instanceof CookieEchoChunk) {
                return true;
            }
        }

        // A zero tag is allowed only on a packet that is exactly one INIT. An empty packet with
        // tag 0 fails because its size is not 1.
        if (commonHeader.verificationTag() == 0) {
            if (chunks.size() != 1 || !(chunks.getFirst() instanceof InitChunk)) {
                association.events.add(new SocketEvent.Error(ErrorKind.PARSE_FAILED, "Only a single INIT chunk can be present in packets sent on verification_tag = 0"));
                return false;
            } else {
                return true;
            }
        }
        // When closed, our tag is 0, so any non-zero tag fails here; only the lone-INIT case above
        // gets through.
        if (commonHeader.verificationTag() != verificationTag) {
            // %08x prints both tags as eight unsigned hex digits, even for negative ints.
            association.events.add(new SocketEvent.Error(ErrorKind.PARSE_FAILED, String.format(Locale.ROOT, "Packet has invalid verification tag: %08x, expected %08x", commonHeader.verificationTag(), verificationTag)));
            return false;
        } else {
            return true;
        }
    }

    /**
     * The returned flag tells handleInput whether to keep going. For type 0xC5, both bits are set:
     * report and continue. For 0x45, report and stop. For 0x85, skip silently and continue. For
     * 0x05, stop silently.
     */
    private boolean handleUnrecognizedChunk(UnknownChunk chunk) {
        // The two upper bits of the chunk type say whether to report it and whether to keep processing the packet.
        var chunkType = chunk.type();
        var reportChunk = (chunkType & 0x40) != 0;
        var continueProcessing = (chunkType & 0x80) != 0;
        if (reportChunk) {
            association.events.add(new SocketEvent.Error(ErrorKind.PARSE_FAILED, "Received " + chunk + ", "));
            var tcb = association.tcb();
            // The ERROR packet back to the peer needs a TCB to build it; without one, only the
            // local event is raised.
            if (tcb != null) {
                // The whole unrecognized chunk, header included, is serialized into the cause so
                // the peer receives the bytes it sent.
                var serialized = new byte[chunk.serializedSize()];
                chunk.serializeTo(serialized, 0);
                var errorCause = new UnrecognizedChunkErrorCause(serialized);
                var errorChunk = new ErrorChunk(List.of(errorCause));
                var errorPacket = tcb.newPacket()
                        .add(errorChunk)
                        .build();
                association.events.add(new SocketEvent.SendPacket(errorPacket));
                association.counters.packetSent();
            }
        }
        return continueProcessing;
    }

    /**
     * Empty when no event is queued; events come out in the order the association added them.
     */
    public Optional<SocketEvent> pollEvent() {
        return Optional.ofNullable(association.events.nextEvent());
    }

    /**
     * Returns empty both when the association has no reassembly queue and when no complete message
     * is ready.
     */
    public Optional<Message> nextMessage() {
        var queue = association.reassemblyQueue;
        if (queue == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(queue.nextMessage());
    }

    public void connect() {
        // Calling connect from any state other than Closed only logs a warning; it throws nothing
        // and changes nothing.
        if (!(association.state() instanceof State.Closed)) {
            LOGGER.log(System.Logger.Level.WARNING, "Called connect on a socket that is not closed");
            return;
        }

        association.connectHandler.connect(association.now());
    }

    public void handleInput(byte[] bytes) {
        // The packet is counted before parsing, so malformed and rejected packets also raise the
        // received counter.
        association.counters.packetReceived();

        var now = association.now();
        if (packetLogging) {
            // The raw bytes are logged before parsing so that packets failing to parse still show
            // up in the log.
            PacketLogging.logPacket(name, now, false, bytes);
        }
        SctpPacket sctpPacket;
        try {
            sctpPacket = SctpPacket.fromBytes(bytes, association.options);
        } catch (PacketParseException e) {
            association.events.add(new SocketEvent.Error(ErrorKind.PARSE_FAILED, "Failed to parse SCTP packet"));
            return;
        }

        if (!validatePacket(sctpPacket)) {
            return;
        }
        // The event is only allocated when the JFR event is enabled, and shouldCommit applies the
        // recording's own filters before commit.
        if (PacketReceivedEvent.enabled()) {
            var e = new PacketReceivedEvent();
            e.size = bytes.length;
            e.chunkCount = sctpPacket.chunks().size();
            if (e.shouldCommit()) {
                e.commit();
            }
        }

        // The shutdown handler sees the full chunk list once, before any chunk is dispatched.
        association.shutdownHandler.maybeSendShutdownOnPacketReceived(now, sctpPacket.chunks());

        for(var chunk : sctpPacket.chunks()) {
            // This pattern switch has no default, so the compiler demands a case for every chunk
            // type it can see; a new chunk type has to be handled here.
            switch (chunk) {
                // DATA and I-DATA feed the same handler with their TSN and payload; in the same
                // way, FORWARD_TSN and I-FORWARD_TSN share one handler below.
                case DataChunk dataChunk -> association.dataHandler.handleData(now, dataChunk.tsn(), dataChunk.data());
                case IDataChunk iDataChunk -> association.dataHandler.handleData(now, iDataChunk.tsn(), iDataChunk.data());
                case InitChunk initChunk -> association.connectHandler.handleInit(initChunk);
                case InitAckChunk initAckChunk -> association.connectHandler.handleInitAck(now, initAckChunk);
                case SackChunk sackChunk -> association.dataHandler.handleSack(now, sackChunk);
                case AbortChunk abortChunk -> handleAbort(abortChunk);
                case ShutdownChunk _ -> association.shutdownHandler.handleShutdown(now);
                case ShutdownAckChunk _ -> association.shutdownHandler.handleShutdownAck(sctpPacket.commonHeader());
                case ErrorChunk errorChunk -> handleError(errorChunk);
                case CookieEchoChunk cookieEchoChunk -> association.connectHandler.handleCookieEcho(now, sctpPacket.commonHeader(), cookieEchoChunk);
                case CookieAckChunk _ -> association.connectHandler.handleCookieAck(now);
                case HeartbeatRequestChunk heartbeatReqChunk -> association.heartbeatHandler.handleHeartbeatReq(heartbeatReqChunk);
                case HeartbeatAckChunk heartbeatAckChunk -> association.heartbeatHandler.handleHeartbeatAck(now, heartbeatAckChunk);
                case ShutdownCompleteChunk shutdownCompleteChunk -> association.shutdownHandler.handleShutdownComplete(shutdownCompleteChunk);
                case ReConfigChunk reConfigChunk -> association.streamResetHandler.handleReconfig(now, reConfigChunk);
                case ForwardTsnChunk forwardTsnChunk -> association.dataHandler.handleForwardTsn(now, forwardTsnChunk.newCumulativeTsn(), forwardTsnChunk.skippedStreams());
                case IForwardTsnChunk forwardTsnChunk -> association.dataHandler.handleForwardTsn(now, forwardTsnChunk.newCumulativeTsn(), forwardTsnChunk.skippedStreams());
                case UnknownChunk unknownChunk -> {
                    if (!handleUnrecognizedChunk(unknownChunk)) {
                        // Stopping at an unknown chunk still gives the chunks already handled in
                        // this packet a chance to be acknowledged before returning.
                        association.dataHandler.maybeSendSack(now);
                        return;
                    }
                }
            }
        }
        // Runs once per accepted packet after all chunks, so several DATA chunks in one packet can
        // share a single SACK decision.
        association.dataHandler.maybeSendSack(now);
    }

    public void advanceTime(SocketTime currentTime) {
        // A time earlier than the current clock is ignored completely and no timer runs; an equal
        // time still goes through and re-checks the timers.
        if (currentTime.compareTo(association.now()) < 0) {
            return;
        }
        association.now(currentTime);
        // Each state checks only its own timers. Closed has none, CookieWait has T1-init,
        // CookieEchoed has the delayed-ack timer plus T1-cookie, and Active states check the TCB
        // timers.
        boolean expired = switch (association.state()) {
            case State.Closed _ -> false;
            case State.CookieWait cookieWait -> {
                assert cookieWait.t1Init().isRunning();
                yield association.connectHandler.handleT1InitTimeout(currentTime);
            }
            case State.CookieEchoed cookieEchoed -> {
                assert cookieEchoed.t1Cookie().isRunning();
                // Both results are computed before being combined, so the T1-cookie handler runs
                // even when the ack timeout has already fired.
                var hasAckTimeoutExpired = cookieEchoed.tcb().dataTracker().handleTimeout(currentTime);
                var hasT1CookieExpired = association.connectHandler.handleT1CookieTimeout(currentTime);
                yield hasAckTimeoutExpired || hasT1CookieExpired;
            }
            case State.Active active -> handleTcbTimeouts(active.tcb(), currentTime);
        };
        if(!expired) {
            return;
        }

        // Without a TCB, nothing can be aborted or flushed, so only the timeout handlers' own
        // actions take effect.
        var tcb = association.tcb();
        if(tcb == null) {
            return;
        }

        // This is checked after the timer handlers, so a retransmission timeout counted in
        // handleTcbTimeouts on this tick already takes part.
        if(association.transmissionErrorCounter.isExhausted()) {
            var error = new UserInitiatedAbortErrorCause("Too many retransmissions");
            // The abort is sent with the reflected flag cleared and a user-initiated cause, and
            // then the association closes with TOO_MANY_RETRIES.
            var abortChunk = new AbortChunk(false, List.of(error));
            var abortPacket = tcb.newPacket()
                    .add(abortChunk)
                    .build();
            association.events.add(new SocketEvent.SendPacket(abortPacket));
            association.counters.packetSent();
            association.internalClose(ErrorKind.TOO_MANY_RETRIES, "Too many retransmissions");
            return;
        }

        // In CookieEchoed, an expiry does not flush buffered packets; in every other state with a
        // TCB, whatever the timers made ready is sent.
        if(!(association.state() instanceof State.CookieEchoed)) {
            association.sendBufferedPackets(currentTime);
        }
    }

    /**
     * Each handler is called in its own statement rather than in a short-circuit chain, so every
     * due timer fires even when an earlier one already expired.
     */
    private boolean handleTcbTimeouts(TransmissionControlBlock tcb, SocketTime currentTime) {
        var hasAckTimeoutExpired =
                tcb.dataTracker().handleTimeout(currentTime);
        var hasRtxTimeoutExpired =
                tcb.retransmissionQueue().handleTimeout(currentTime);
        // Only a retransmission timeout adds to the transmission error counter here; the other
        // expiries do not.
        if(hasRtxTimeoutExpired) {
            association.transmissionErrorCounter.increment();
        }
        var hasHeartbeatTimeoutExpired =
                association.heartbeatHandler.handleHeartbeatTimeouts(currentTime);
        var hasStreamResetTimerExpired =
                association.streamResetHandler.handleReconfigTimeout(currentTime);
        var hasT2ShutdownTimeoutExpired =
                association.shutdownHandler.handleT2ShutdownTimeout(currentTime);
        return hasAckTimeoutExpired || hasRtxTimeoutExpired || hasHeartbeatTimeoutExpired || hasStreamResetTimerExpired || hasT2ShutdownTimeoutExpired;
    }

    /**
     * Gives the earliest deadline the caller should pass back to advanceTime. It is the infinite
     * future when closed or when no timer runs. A deadline already in the past is raised to now;
     * for example, an expiry of 90 with the clock at 100 returns 100, so the caller fires it right
     * away.
     */
    public SocketTime pollTimeout() {
        var timeout = switch (association.state()) {
            case State.Closed _ -> null;
            case State.CookieWait cookieWait -> {
                var t1Init =
                        cookieWait.t1Init();
                assert t1Init.isRunning();
                yield t1Init.nextExpiry();
            }
            case State.CookieEchoed cookieEchoed -> {
                var t1Cookie =
                        cookieEchoed.t1Cookie();
                assert t1Cookie.isRunning();
                yield t1Cookie.nextExpiry();
            }
            case State.Active active -> nextTcbTimeout(active.tcb());
        };
        if (timeout == null) {
            return SocketTime.infiniteFuture();
        }

        var now = association.now();
        return timeout.compareTo(now) >= 0 ? timeout : now;
    }

    /**
     * Takes the minimum over the retransmission, reconfig, delayed-ack, heartbeat-interval and
     * heartbeat-timeout deadlines, plus T2-shutdown in the two states that run it. Timers not
     * running contribute null, and the result is null when none run.
     */
    private SocketTime nextTcbTimeout(TransmissionControlBlock tcb) {
        var timeout = tcb.retransmissionQueue().nextTimeout();
        timeout = closestTimeout(timeout, tcb.reconfigTimer().nextExpiry());
        timeout = closestTimeout(timeout, tcb.dataTracker().nextTimeout());
        timeout = closestTimeout(timeout, association.heartbeat.interval.nextExpiry());
        timeout = closestTimeout(timeout, association.heartbeat.timeout.nextExpiry());

        if (association.state() instanceof State.ShutdownSent shutdownSent) {
            timeout = closestTimeout(timeout, shutdownSent.t2Shutdown().nextExpiry());
        } else if (association.state() instanceof State.ShutdownAckSent shutdownAckSent) {
            timeout = closestTimeout(timeout, shutdownAckSent.t2Shutdown().nextExpiry());
        }

        return timeout;
    }

    /**
     * A null argument means no deadline and yields the other one; on a tie, a is returned.
     */
    private static SocketTime closestTimeout(SocketTime a, SocketTime b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.compareTo(b) <= 0 ? a : b;
    }

    public void shutdown() {
        association.shutdownHandler.shutdown(association.now());
    }

    /**
     * Closing from any open state sends an ABORT whenever a TCB exists, then closes internally. An
     * already closed socket is left alone, so calling close twice does nothing more.
     */
    @Override
    public void close() {
        if (!(association.state() instanceof State.Closed)) {
            var tcb = association.tcb();
            if (tcb != null) {
                var error = new UserInitiatedAbortErrorCause("Close called");
                var abortChunk = new AbortChunk(false, List.of(error));
                var abortPacket = tcb.newPacket()
                        .add(abortChunk)
                        .build();
                association.events.add(new SocketEvent.SendPacket(abortPacket));
                association.counters.packetSent();
            }
            association.internalClose();
        }
    }

    public SocketState state() {
        // Folds the internal states into four public values; the exhaustive switch forces any new
        // internal state to be mapped here.
        return switch (association.state()) {
            case State.Closed _ -> SocketState.CLOSED;
            case State.CookieWait _, State.CookieEchoed _ -> SocketState.CONNECTING;
            case State.Established _ -> SocketState.CONNECTED;
            case State.ShutdownPending _, State.ShutdownSent _, State.ShutdownReceived _,
                 State.ShutdownAckSent _ -> SocketState.SHUTTING_DOWN;
        };
    }

    /**
     * Counts the TCB's reassembly queue, or returns 0 when there is no TCB.
     */
    public int messagesReadyCount() {
        var tcb = association.tcb();
        if (tcb == null) {
            return 0;
        }
        return tcb.reassemblyQueue().messagesReadyCount();
    }

    public SctpOptions options() {
        return association.options;
    }

    /// Updates the maximum message size live.
    public void setMaxMessageSize(int maxMessageSize) {
        // The options object is replaced by a rebuilt copy; checkStreamingSendSize reads the
        // options on every push, so the new limit also applies to streaming sends already in
        // progress.
        this.association.options = this.association.options.toBuilder()
                .maxMessageSize(maxMessageSize)
                .build();
    }

    /// Sets the send priority of an outgoing stream.
    public void setStreamPriority(StreamId stream, int priority) {
        association.sendQueue.setPriority(stream, priority);
    }

    /// Returns the send priority of an outgoing stream.
    public int streamPriority(StreamId stream) {
        return association.sendQueue.priority(stream);
    }

    public void send(Message message, SendOptions sendOptions) throws SendException {
        // Validation runs first, so a rejected message is neither counted nor queued. The
        // sent-message counter counts enqueued messages, not messages already on the wire.
        association.dataHandler.validateSend(message, sendOptions);
        var now = association.now();
        association.counters.messageSent();
        association.sendQueue.add(now, message, sendOptions);
        association.sendBufferedPackets(now);
    }

    /**
     * All messages share one timestamp, and a failure does not stop the loop. The valid ones are
     * queued, flushed once, and then the failures are thrown with their indexes. For example, if
     * the second of three is rejected, the first and third are sent and the exception holds index
     * 1.
     */
    public void sendMany(List<Message> messages, SendOptions sendOptions) throws BatchSendException {
        var now = association.now();
        var failures = new ArrayList<BatchSendException.Failure>();
        for (int i = 0; i < messages.size(); i++) {
            var message = messages.get(i);
            try {
                association.dataHandler.validateSend(message, sendOptions);
                association.counters.messageSent();
                association.sendQueue.add(now, message, sendOptions);
            } catch (SendException e) {
                failures.add(new BatchSendException.Failure(i, message, e));
            }
        }
        association.sendBufferedPackets(now);
        if (!failures.isEmpty()) {
            throw new BatchSendException(failures);
        }
    }

    /// Starts streaming a message whose total size is unknown. Requires an
    /// established association whose peer supports the RFC 3758 Partial
    /// Reliability Extension, so that failed messages can be abandoned.
    public SendQueue.StreamingMessage startStreamingSend(StreamId streamId, PayloadProtocolId protocolId, SendOptions sendOptions) throws SendException {
        // Shutdown states throw ShuttingDown. Established without partial reliability throws
        // UnsupportedOperationException, and every other state, Closed and connecting included,
        // throws IllegalStateException. The message is counted when streaming starts, not when it
        // finishes.
        return switch (association.state()) {
            case State.ShutdownPending _, State.ShutdownSent _, State.ShutdownReceived _,
                 State.ShutdownAckSent _ -> throw new SendException.ShuttingDown();
            case State.Established active -> {
                if (!active.tcb().capabilities().partialReliability()) {
                    throw new UnsupportedOperationException(
                            "peer does not support the RFC 3758 Partial Reliability Extension, which streaming sends require to abandon failed messages");
                }
                association.counters.messageSent();
                yield association.sendQueue.addStreaming(association.now(), streamId, protocolId, sendOptions);
            }
            default -> throw new IllegalStateException("streaming sends require an established association");
        };
    }

    /// Pushes the next chunk of a streaming send.
    public void pushStreamingSend(SendQueue.StreamingMessage message, byte[] chunk) throws SendException {
        // The state check and the size check both abandon the message before throwing, so a failed
        // push leaves no half-built message in the queue.
        checkStreamingSendState(message);
        checkStreamingSendSize(message, chunk.length);
        // Packets are flushed only when the push reports that new data became sendable.
        if (association.sendQueue.pushStreaming(message, chunk)) {
            association.sendBufferedPackets(association.now());
        }
    }

    /// Pushes the final chunk of a streaming send and seals the message.
    /// `finalChunk` may be empty when data was pushed before.
    public void finishStreamingSend(SendQueue.StreamingMessage message, byte[] finalChunk) throws SendException {
        checkStreamingSendState(message);
        // An empty final chunk after earlier pushes is fine, but finishing a message with no bytes
        // at all abandons it and throws EmptyPayload.
        if (finalChunk.length == 0 && message.totalPushedBytes() == 0) {
            association.sendQueue.abandonStreaming(message);
            throw new SendException.EmptyPayload();
        }
        checkStreamingSendSize(message, finalChunk.length);
        if (association.sendQueue.finishStreaming(message, finalChunk)) {
            association.sendBufferedPackets(association.now());
        }
    }

    private void checkStreamingSendState(SendQueue.StreamingMessage message) throws SendException {
        // Only the four shutdown states abandon and throw; every other state passes this check.
        switch (association.state()) {
            case State.ShutdownPending _, State.ShutdownSent _, State.ShutdownReceived _,
                 State.ShutdownAckSent _ -> {
                abandonStreamingSend(message);
                throw new SendException.ShuttingDown();
            }
            default -> {
            }
        }
    }

    private void checkStreamingSendSize(SendQueue.StreamingMessage message, int chunkLength) throws SendException {
        int maxMessageSize = association.options.maxMessageSize();
        // The limit is inclusive. With a maximum of 1000 and 900 bytes pushed, a 100-byte chunk
        // passes; a 101-byte chunk abandons the message and reports 1001.
        long total = message.totalPushedBytes() + chunkLength;
        if (total > maxMessageSize) {
            abandonStreamingSend(message);
            // The reported size is clamped so that it fits the int field of the exception.
            int reported = (int) Math.min(Integer.MAX_VALUE, total);
            throw new SendException.MessageTooLarge(reported, maxMessageSize);
        }
    }

    /// Aborts a streaming send: the partially pushed message is discarded and
    /// fragments already handed to the retransmission queue are abandoned.
    /// No-op once the message is no longer active.
    public void abandonStreamingSend(SendQueue.StreamingMessage message) {
        if (!message.isActive()) {
            return;
        }
        // The message is first removed from the send queue. Only fragments already produced
        // reached the retransmission queue, and abandoning them needs a TCB; without one, the
        // send-queue removal is all that happens.
        association.sendQueue.abandonStreaming(message);
        if (message.hasProducedFragments()) {
            var tcb = association.tcb();
            if (tcb != null) {
                tcb.retransmissionQueue().abandonMessage(
                        message.messageId(),
                        message.streamKey(),
                        message.streamSequenceNumber(),
                        message.wireMessageId()
                );
                // The flush sends whatever the retransmission queue has ready after the abandon.
                association.sendBufferedPackets(association.now());
            }
        }
    }

    /// Total bytes buffered but not yet sent, across all streams.
    public int totalBufferedAmount() {
        return association.sendQueue.totalBufferedAmount();
    }

    public void resetStreams(List<StreamId> streamIds) throws ResetStreamsException {
        // State checks and errors come from the stream-reset handler; the socket passes the
        // current time and the list through unchanged.
        association.streamResetHandler.resetStreams(association.now(), streamIds);
    }

    /// Bytes buffered but not yet sent on `stream`.
    public int bufferedAmount(StreamId stream) {
        return association.sendQueue.bufferedAmount(stream);
    }

    /// The low-water threshold of `stream`.
    public int bufferedAmountLowThreshold(StreamId stream) {
        return association.sendQueue.bufferedAmountLowThreshold(stream);
    }

    /// Sets the low-water threshold of `stream`.
    public void setBufferedAmountLowThreshold(StreamId stream, int bytes) {
        association.sendQueue.setBufferedAmountLowThreshold(stream, bytes);
    }

    public Optional<Metrics> metrics() {
        var tcb = association.tcb();
        // Metrics need a TCB, so they are empty before one exists and after it is gone.
        if(tcb == null) {
            return Optional.empty();
        }

        // MTU minus the common header (12 bytes) and the DATA chunk header (16 bytes)
        var packetPayloadSize =
                association.options.mtu() - SctpPacket.COMMON_HEADER_SIZE - DataChunk.HEADER_SIZE;
        // The queued-packet figure adds unacked items to buffered bytes rounded up to whole
        // packets; for example, an MTU of 1200 gives 1172 payload bytes, and 2500 buffered bytes
        // count as 3. The receiver window is narrowed to 32 bits and read as unsigned, so it never
        // shows as negative.
        return Optional.of(new Metrics(
                association.counters.sentPackets(),
                association.counters.sentMessages(),
                tcb.retransmissionQueue().rtxPacketsCount(),
                tcb.retransmissionQueue().rtxBytesCount(),
                (int) tcb.retransmissionQueue().cwnd(),
                tcb.rto().srtt(),
                tcb.retransmissionQueue().unackedItems() + Math.ceilDiv(association.sendQueue.totalBufferedAmount(), packetPayloadSize),
                association.counters.receivedPackets(),
                tcb.reassemblyQueue().rxMessagesCount(),
                Integer.toUnsignedLong((int) tcb.retransmissionQueue().rwnd())
        ));
    }

    /**
     * Only the stream counts, interleaving, zero-checksum and peer implementation are exposed; the
     * TCB's other capability flags stay internal.
     */
    public Optional<NegotiatedCapabilities> capabilities() {
        var tcb = association.tcb();
        if (tcb == null) {
            return Optional.empty();
        }
        var capabilities = tcb.capabilities();
        return Optional.of(new NegotiatedCapabilities(
                capabilities.negotiatedMaximumIncomingStreams(),
                capabilities.negotiatedMaximumOutgoingStreams(),
                capabilities.messageInterleaving(),
                capabilities.zeroChecksum(),
                tcb.peerImplementation()
        ));
    }

    /// Whether the association can be safely serialized for handover. A closed
    /// association is always ready; any state other than closed or established
    /// reports [HandoverReadiness#WRONG_CONNECTION_STATE].
    public HandoverReadiness handoverReadiness() {
        return switch (association.state()) {
            case State.Closed _ -> HandoverReadiness.READY;
            // For an established association, the send queue's flags are merged with the TCB's, so
            // every blocking reason from both sides is reported together. Shutdown and connecting
            // states fall to the default.
            case State.Established active -> {
                var tcb = active.tcb();
                yield association.sendQueue.handoverReadiness()
                        .or(tcb.handoverReadiness());
            }
            default -> HandoverReadiness.WRONG_CONNECTION_STATE;
        };
    }

    /// Restores this association from a handover state. The socket must be
    /// [SocketState#CLOSED]; the restored socket resumes from the state's
    /// sequence numbers and buffered messages, then enters
    /// [SocketState#CONNECTED]. Negotiated capabilities are reused as captured.
    ///
    /// No handshake is performed on the new connection: the state is resumed
    /// verbatim.
    public void restoreFromState(SuspendedAssociation state) {
        // Restoring into an open socket throws IllegalStateException; a CLOSED snapshot leaves the
        // socket closed and changes nothing.
        if (!(association.state() instanceof State.Closed)) {
            throw new IllegalStateException("cannot restore state: socket is not closed");
        }
        if(state.socketState() == SuspendedAssociation.State.CLOSED) {
            return;
        }

        // The send queue is restored before the TCB is built, and the snapshot's capability record
        // is copied into the internal Capabilities type.
        association.sendQueue.restoreFromState(state);
        var capabilities = new Capabilities(
                state.capabilities().partialReliability(),
                state.capabilities().messageInterleaving(),
                state.capabilities().reconfig(),
                state.capabilities().zeroChecksum(),
                state.capabilities().negotiatedMaximumIncomingStreams(),
                state.capabilities().negotiatedMaximumOutgoingStreams()
        );
        // Tags and initial TSNs held as longs in the snapshot are narrowed to int here, which
        // keeps their low 32 bits.
        var tcb = new TransmissionControlBlock(
                association.options,
                (int) state.myVerificationTag(),
                new TransmissionSequenceNumber((int) state.myInitialTsn()),
                (int) state.peerVerificationTag(),
                new TransmissionSequenceNumber((int) state.peerInitialTsn()),
                state.tieTag(),
                0,
                capabilities,
                association.events
        );

        // The TCB pulls the rest of its sequence and queue state from the snapshot before the
        // state switch, so it is complete by the time the Connected event is queued.
        tcb.restoreFromState(state);
        association.state(new State.Established(tcb));
        association.events.add(new SocketEvent.Connected());
    }

    /// Serializes the association and closes the socket. Succeeds only when
    /// [#handoverReadiness()] is ready.
    public SuspendedAssociation handoverStateAndClose() throws SuspendException {
        // Any unready result throws the exception chosen by the priority mapping, and nothing is
        // closed.
        var readiness = handoverReadiness();
        if (!readiness.isReady()) {
            throw suspendException(readiness);
        }

        // A closed socket yields the empty CLOSED snapshot and stays as it is.
        var state = emptyHandoverState(SuspendedAssociation.State.CLOSED);
        if (association.state() instanceof State.Established(var tcb)) {
            state = emptyHandoverState(SuspendedAssociation.State.CONNECTED);
            // Each step returns a new snapshot built from the previous one: the send queue fills
            // in its part first, then the TCB.
            state = association.sendQueue.addToHandoverState(state);
            state = tcb.addToHandoverState(state);
            association.events.add(new SocketEvent.Closed());
            // The socket goes to Closed directly with only a Closed event; unlike close(), no
            // ABORT or SHUTDOWN packet is queued for the peer.
            association.state(new State.Closed());
        }
        return state;
    }

    /// Maps an unready [HandoverReadiness] to the precondition the caller violated, chosen by
    /// flag priority so the most fundamental cause surfaces first: connection state, then an
    /// unsent queue, then in-flight SCTP data, then unretrieved/buffered receive data, then a
    /// pending stream reset.
    private static SuspendException suspendException(HandoverReadiness readiness) {
        return suspendException(readiness, null);
    }

    /// As [#suspendException(HandoverReadiness)], plus an extra unretrieved-messages reason.
    public static SuspendException suspendException(HandoverReadiness readiness, String extraReceiveReason) {
        var details = readiness.toString();
        if (extraReceiveReason != null) {
            details = details.isEmpty() ? extraReceiveReason : details + "," + extraReceiveReason;
        }
        var message = "socket is not in a ready state for handover: " + details;
        if (readiness.contains(HandoverReadiness.WRONG_CONNECTION_STATE)) {
            return new SuspendException.NotConnected(message);
        }
        if (readiness.contains(HandoverReadiness.SEND_QUEUE_NOT_EMPTY)) {
            return new SuspendException.SendQueueNotEmpty(message);
        }
        if (readiness.contains(HandoverReadiness.RETRANSMISSION_QUEUE_OUTSTANDING_DATA)
                || readiness.contains(HandoverReadiness.RETRANSMISSION_QUEUE_FAST_RECOVERY)
                || readiness.contains(HandoverReadiness.RETRANSMISSION_QUEUE_NOT_EMPTY)) {
            return new SuspendException.DataInFlight(message);
        }
        if (readiness.contains(HandoverReadiness.DATA_TRACKER_TSN_BLOCKS_PENDING)
                || readiness.contains(HandoverReadiness.STREAM_HAS_UNASSEMBLED_CHUNKS)
                || extraReceiveReason != null) {
            return new SuspendException.ReceiveIncomplete(message);
        }
        if (readiness.contains(HandoverReadiness.PENDING_STREAM_RESET_REQUEST)
                || readiness.contains(HandoverReadiness.PENDING_STREAM_RESET)
                || readiness.contains(HandoverReadiness.STREAM_RESET_DEFERRED)) {
            return new SuspendException.StreamResetPending(message);
        }
        throw new AssertionError("unmapped handover readiness: " + readiness);
    }

    /**
     * Every field is zero, false or an empty list. For CLOSED it is returned as is; for CONNECTED
     * it is the base that the send queue and the TCB overwrite.
     */
    private static SuspendedAssociation emptyHandoverState(SuspendedAssociation.State socketState) {
        return new SuspendedAssociation(
                socketState,
                0L,
                0L,
                0L,
                0L,
                0L,
                new SuspendedAssociation.Capabilities(
                        false,
                        false,
                        false,
                        false,
                        0,
                        0
                ),
                new SuspendedAssociation.Transmission(
                        0L,
                        0L,
                        0L,
                        0L,
                        0L,
                        0L,
                        java.util.List.of()
                ),
                new SuspendedAssociation.Receive(
                        false,
                        0L,
                        0L,
                        0L,
                        0L,
                        java.util.List.of(),
                        java.util.List.of()
                )
        );
    }
}
