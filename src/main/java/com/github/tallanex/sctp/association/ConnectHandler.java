/*
 * Drives the SCTP association handshake on both ends: INIT, INIT-ACK, COOKIE-ECHO and COOKIE-ACK.
 * The active side calls connect, which enters CookieWait and sends INIT; handleInitAck then builds
 * the TransmissionControlBlock, enters CookieEchoed and echoes the peer's cookie; handleCookieAck
 * finally moves it to Established. The passive side answers INIT without changing state by packing
 * everything it needs into a StateCookie. handleCookieEcho parses that cookie, compares it with
 * any existing TCB and either builds a fresh TCB, keeps the current one, or rejects it. The T1
 * timers resend INIT or COOKIE-ECHO until their retry limit closes the association.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.ErrorKind;
import com.github.tallanex.sctp.SctpImplementation;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.ZeroChecksumMethod;
import com.github.tallanex.sctp.packet.SctpMath;
import com.github.tallanex.sctp.packet.SctpPacket;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.packet.cause.CookieReceivedWhileShuttingDownErrorCause;
import com.github.tallanex.sctp.packet.cause.MissingMandatoryParameterErrorCause;
import com.github.tallanex.sctp.packet.chunk.AbortChunk;
import com.github.tallanex.sctp.packet.chunk.CookieAckChunk;
import com.github.tallanex.sctp.packet.chunk.CookieEchoChunk;
import com.github.tallanex.sctp.packet.chunk.ErrorChunk;
import com.github.tallanex.sctp.packet.chunk.ForwardTsnChunk;
import com.github.tallanex.sctp.packet.chunk.IDataChunk;
import com.github.tallanex.sctp.packet.chunk.IForwardTsnChunk;
import com.github.tallanex.sctp.packet.chunk.InitAckChunk;
import com.github.tallanex.sctp.packet.chunk.InitChunk;
import com.github.tallanex.sctp.packet.chunk.ReConfigChunk;
import com.github.tallanex.sctp.packet.chunk.ShutdownAckChunk;
import com.github.tallanex.sctp.packet.parameter.ForwardTsnSupportedParameter;
import com.github.tallanex.sctp.packet.parameter.Parameter;
import com.github.tallanex.sctp.packet.parameter.StateCookieParameter;
import com.github.tallanex.sctp.packet.parameter.SupportedExtensionsParameter;
import com.github.tallanex.sctp.packet.parameter.ZeroChecksumAcceptableParameter;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import com.github.tallanex.sctp.timer.BackoffAlgorithm;
import com.github.tallanex.sctp.timer.BackoffTimer;
import com.github.tallanex.sctp.timer.SocketTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

final class ConnectHandler {

    private static final System.Logger LOGGER = System.getLogger(ConnectHandler.class.getName());

    /**
     * Bounds for random verification tags, passed to nextLong whose upper bound is exclusive, so
     * tags fall in 1 through 0xFFFFFFFE before the cast to int; values above 0x7FFFFFFF become
     * negative ints holding the same 32 bits, e.g. 0xFFFFFFFE becomes -2.
     */
    private static final long MIN_VERIFICATION_TAG = 1L;
    private static final long MAX_VERIFICATION_TAG = 0xFFFFFFFFL;

    /**
     * Bounds for a random initial TSN, used the same way as the tag bounds and also narrowed to
     * int.
     */
    private static final long MIN_INITIAL_TSN = 0;
    private static final long MAX_INITIAL_TSN = 0xFFFFFFFFL;

    /**
     * Shared association whose state, options, random source, send queue, event list and counters
     * every handler here reads or replaces.
     */
    private final Association association;

    ConnectHandler(Association association) {
        this.association = association;
    }

    /**
     * Outcome of comparing an incoming cookie with the current TCB; handleCookieEcho switches on
     * it to pick restart, takeover, keep, drop or error.
     */
    private enum CookieResolution {
        RESTART_DETECTED,
        SIMULTANEOUS_INIT,
        DISCARD,
        MAINTAIN_EXISTING,
        ESTABLISH_NEW,
        INVALID_TAG;

        /**
         * Checks run in order and the first match wins. Example: header tag equals our tag but the
         * cookie's peer tag differs from the TCB's gives SIMULTANEOUS_INIT; both equal gives
         * MAINTAIN_EXISTING. ESTABLISH_NEW is never returned here, only when no TCB exists.
         */
        static CookieResolution fromTcb(SctpPacket.CommonHeader header, TransmissionControlBlock tcb, StateCookie cookie) {
            var vTagMismatch = header.verificationTag() != tcb.myVerificationTag();
            var peerTagMismatch = tcb.peerVerificationTag() != cookie.peerTag();

            if (vTagMismatch && peerTagMismatch && cookie.tieTag() == tcb.tieTag())
                return RESTART_DETECTED;
            if (!vTagMismatch && peerTagMismatch)
                return SIMULTANEOUS_INIT;
            if (vTagMismatch && !peerTagMismatch && cookie.tieTag() == 0)
                return DISCARD;
            if (!vTagMismatch && !peerTagMismatch)
                return MAINTAIN_EXISTING;
            return INVALID_TAG;
        }
    }

    /**
     * Starts an active open: the T1-init timer backs off exponentially up to maxInitRetransmits.
     * The CookieWait state must be set before sendInit, because sendInit reads the tag and TSN
     * back from the state and throws otherwise.
     */
    void connect(SocketTime now) {
        var t1Init = new BackoffTimer(
                association.options.t1InitTimeout(),
                BackoffAlgorithm.EXPONENTIAL,
                association.options.maxInitRetransmits(),
                Optional.empty()
        );
        t1Init.start(now);
        var initialTsn = new TransmissionSequenceNumber((int) association.random.nextLong(MIN_INITIAL_TSN, MAX_INITIAL_TSN));
        var verificationTag = (int) association.random.nextLong(MIN_VERIFICATION_TAG, MAX_VERIFICATION_TAG);
        association.state(new State.CookieWait(t1Init, initialTsn, verificationTag));
        sendInit();
    }

    /**
     * Answers an INIT without storing anything in the association; the chosen tag, TSN and tie tag
     * travel inside the cookie and return in COOKIE-ECHO.
     */
    void handleInit(InitChunk chunk) {
        int myVerificationTag;
        TransmissionSequenceNumber myInitialTsn;
        long tieTag;
        switch (association.state()) {
            case State.Closed _ -> {
                myInitialTsn = new TransmissionSequenceNumber((int) association.random.nextLong(MIN_INITIAL_TSN, MAX_INITIAL_TSN));
                myVerificationTag = (int) association.random.nextLong(MIN_VERIFICATION_TAG, MAX_VERIFICATION_TAG);
                tieTag = 0L;
            }
            // During our own handshake the pending tag and TSN are reused, so the cookie this
            // INIT-ACK carries matches the tags our CookieWait state already holds.
            case State.CookieWait(_, var initialTsn, var verificationTag) -> {
                LOGGER.log(System.Logger.Level.INFO, "Received Init indicating simultaneous connections");
                myVerificationTag = verificationTag;
                myInitialTsn = initialTsn;
                tieTag = 0L;
            }
            case State.CookieEchoed(_, _, var initialTsn, var verificationTag, _) -> {
                LOGGER.log(System.Logger.Level.INFO, "Received Init indicating simultaneous connections");
                myVerificationTag = verificationTag;
                myInitialTsn = initialTsn;
                tieTag = 0L;
            }
            // With a live TCB a fresh tag is drawn, the TSN is placed 1,000,000 past the queue's
            // next TSN, and the TCB's tie tag goes into the cookie so a later echo can be
            // classified as a restart.
            case State.Established established -> {
                var tcb = established.tcb();
                myVerificationTag = (int) association.random.nextLong(MIN_VERIFICATION_TAG, MAX_VERIFICATION_TAG);
                myInitialTsn = tcb.retransmissionQueue()
                        .nextTsn()
                        .plus(1_000_000);
                tieTag = tcb.tieTag();
            }
            case State.ShutdownPending shutdownPending -> {
                var tcb = shutdownPending.tcb();
                myVerificationTag = (int) association.random.nextLong(MIN_VERIFICATION_TAG, MAX_VERIFICATION_TAG);
                myInitialTsn = tcb.retransmissionQueue()
                        .nextTsn()
                        .plus(1_000_000);
                tieTag = tcb.tieTag();
            }
            case State.ShutdownSent shutdownSent -> {
                var tcb = shutdownSent.tcb();
                myVerificationTag = (int) association.random.nextLong(MIN_VERIFICATION_TAG, MAX_VERIFICATION_TAG);
                myInitialTsn = tcb.retransmissionQueue()
                        .nextTsn()
                        .plus(1_000_000);
                tieTag = tcb.tieTag();
            }
            case State.ShutdownReceived shutdownReceived -> {
                var tcb = shutdownReceived.tcb();
                myVerificationTag = (int) association.random.nextLong(MIN_VERIFICATION_TAG, MAX_VERIFICATION_TAG);
                myInitialTsn = tcb.retransmissionQueue()
                        .nextTsn()
                        .plus(1_000_000);
                tieTag = tcb.tieTag();
            }
            // In ShutdownAckSent the INIT gets no INIT-ACK; SHUTDOWN-ACK is resent instead and the
            // method returns.
            case State.ShutdownAckSent(_, var tcb) -> {
                association.shutdownHandler.sendShutdownAck(tcb);
                return;
            }
        }

        // Capabilities are agreed from the peer's stream counts and parameters and serialised into
        // the cookie, so the echo restores exactly what was negotiated here.
        var capabilities = computeCapabilities(
                association.options,
                chunk.nbrOutboundStreams(),
                chunk.nbrInboundStreams(),
                chunk.parameters()
        );
        // The checksum is left out only when both sides agreed on the same zero-checksum method.
        var writeChecksum = !capabilities.zeroChecksum();
        var parameters = makeCapabilityParameters(association.options, capabilities.zeroChecksum());
        parameters.add(new StateCookieParameter(new StateCookie(
                chunk.initiateTag(),
                myVerificationTag,
                chunk.initialTsn(),
                myInitialTsn,
                chunk.aRwnd(),
                tieTag,
                capabilities).serialize(association.options.implementation())));
        var initAck = new InitAckChunk(
                myVerificationTag,
                association.options.maxReceiverWindowBufferSize(),
                association.options.announcedMaximumOutgoingStreams(),
                association.options.announcedMaximumIncomingStreams(),
                myInitialTsn,
                parameters
        );
        // The INIT-ACK is addressed with the peer's initiate tag, since no TCB exists yet to
        // provide one.
        association.events.add(new SocketEvent.SendPacket(SctpPacket.builder(chunk.initiateTag(), association.options.localPort(), association.options.remotePort(), association.options.mtu())
                .writeChecksum(writeChecksum)
                .add(initAck)
                .build()));
        association.counters.packetSent();
    }

    /**
     * Only valid in CookieWait; an INIT-ACK in any other state is logged and dropped.
     */
    void handleInitAck(SocketTime now, InitAckChunk chunk) {
        TransmissionSequenceNumber initialTsn;
        int verificationTag;
        switch (association.state()) {
            case State.CookieWait(_, var waitInitialTsn, var waitVerificationTag) -> {
                initialTsn = waitInitialTsn;
                verificationTag = waitVerificationTag;
            }
            default -> {
                LOGGER.log(System.Logger.Level.INFO, "Received INIT_ACK in unexpected state");
                return;
            }
        }

        var capabilities = computeCapabilities(
                association.options,
                chunk.nbrOutboundStreams(),
                chunk.nbrInboundStreams(),
                chunk.parameters()
        );
        // The first StateCookieParameter is taken; without one the peer is sent an ABORT naming
        // the missing parameter and the association closes with PROTOCOL_VIOLATION.
        byte[] cookie = null;
        for(var parameter : chunk.parameters()) {
            if (parameter instanceof StateCookieParameter cookieParam) {
                cookie = cookieParam.cookie();
                break;
            }
        }

        if (cookie == null) {
            // This ABORT packet is built with the MTU rounded down to a multiple of 4, unlike the
            // other packets here.
            association.events.add(new SocketEvent.SendPacket(SctpPacket.builder(chunk.initiateTag(), association.options.localPort(), association.options.remotePort(), SctpMath.roundDownTo4(association.options.mtu()))
                    .add(new AbortChunk(false, List.of(new MissingMandatoryParameterErrorCause(List.of(StateCookieParameter.TYPE)))))
                    .build()));
            association.counters.packetSent();
            association.internalClose(ErrorKind.PROTOCOL_VIOLATION, "InitAck chunk doesn't contain a cookie");
            return;
        }

        // Interleaving is set on the send queue before the reset and before the TCB is built, from
        // the capabilities just computed.
        association.sendQueue.enableMessageInterleaving(capabilities.messageInterleaving());
        var t1Cookie = new BackoffTimer(
                association.options.t1CookieTimeout(),
                BackoffAlgorithm.EXPONENTIAL,
                association.options.maxInitRetransmits(),
                Optional.empty()
        );
        t1Cookie.start(now);
        association.sendQueue.reset();
        // A random 64-bit tie tag is stored in the new TCB; handleInit later copies it into
        // cookies so restarts can be told apart.
        var tieTag = association.random.nextLong();
        var tcb = new TransmissionControlBlock(
                association.options,
                verificationTag,
                initialTsn,
                chunk.initiateTag(),
                chunk.initialTsn(),
                tieTag,
                chunk.aRwnd(),
                capabilities,
                association.events
        );
        // The peer's implementation is recognised from the first eight bytes of its cookie; see
        // determineSctpImplementation.
        tcb.setPeerImplementation(determineSctpImplementation(cookie, association.options.implementation()));
        // The COOKIE-ECHO chunk is kept in the state so T1-cookie expiries can resend the
        // identical bytes.
        association.state(new State.CookieEchoed(t1Cookie, new CookieEchoChunk(cookie), initialTsn, verificationTag, tcb));
        sendCookieEcho(now);
    }

    /**
     * A cookie that fails to parse produces only a PARSE_FAILED event and no reply.
     */
    void handleCookieEcho(SocketTime now, SctpPacket.CommonHeader header, CookieEchoChunk chunk) {
        StateCookie cookie;
        try {
            cookie = StateCookie.fromBytes(chunk.cookie(), association.options.implementation());
        } catch (StateCookie.ParseException exception) {
            association.events.add(new SocketEvent.Error(ErrorKind.PARSE_FAILED, exception.getMessage()));
            return;
        }

        var existingTcb = association.tcb();
        // With no TCB the only check is that the header tag equals the tag we put in the cookie:
        // equal gives ESTABLISH_NEW, different gives INVALID_TAG.
        var resolution = existingTcb != null
                ? CookieResolution.fromTcb(header, existingTcb, cookie)
                : header.verificationTag() != cookie.myTag()
                ? CookieResolution.INVALID_TAG
                : CookieResolution.ESTABLISH_NEW;

        switch (resolution) {
            case RESTART_DETECTED -> {
                switch (association.state()) {
                    // A restart during ShutdownAckSent is refused: SHUTDOWN-ACK is resent bundled
                    // with an ERROR chunk carrying the cookie-while-shutting-down cause, a
                    // WRONG_SEQUENCE error is reported, and no COOKIE-ACK follows.
                    case State.ShutdownAckSent(_, var tcb) -> {
                        byte[] packet = tcb.newPacket()
                                .add(new ShutdownAckChunk())
                                .add(new ErrorChunk(List.of(new CookieReceivedWhileShuttingDownErrorCause())))
                                .build();
                        association.events.add(new SocketEvent.SendPacket(packet));
                        association.events.add(new SocketEvent.Error(ErrorKind.WRONG_SEQUENCE, "Received COOKIE-ECHO while shutting down"));
                        association.counters.packetSent();
                        return;
                    }
                    default -> {
                        association.events.add(new SocketEvent.ConnectionRestarted());
                        establishNewTcb(now, cookie, true);
                    }
                }
            }
            // Restart and simultaneous-open both replace the TCB and reset the send queue; a
            // first-time establish keeps the queue as is.
            case SIMULTANEOUS_INIT -> establishNewTcb(now, cookie, true);
            case DISCARD -> { return; }
            // A matching cookie keeps the TCB; only CookieEchoed is promoted to Established here,
            // other states keep theirs, and in both cases COOKIE-ACK is still sent below.
            case MAINTAIN_EXISTING -> {
                switch (association.state()) {
                    case State.CookieEchoed(_, _, _, _, var tcb) -> {
                        association.state(new State.Established(tcb));
                        association.heartbeat.interval.start(now);
                        association.events.add(new SocketEvent.Connected());
                    }
                    default -> {}
                }
            }
            case ESTABLISH_NEW -> establishNewTcb(now, cookie, false);
            case INVALID_TAG -> {
                association.events.add(new SocketEvent.Error(ErrorKind.PARSE_FAILED, "Received CookieEcho with invalid verification tag"));
                return;
            }
        }

        // Every path that reaches here either built a TCB or matched an existing one, so a null
        // TCB cannot occur.
        var tcb = association.tcb();
        if (tcb == null) throw new IllegalStateException("unreachable");
        var writeChecksum = !tcb.capabilities().zeroChecksum();
        // COOKIE-ACK goes to the cookie's peer tag, with the checksum skipped under agreed
        // zero-checksum, and is bundled with any buffered outgoing data.
        var b = SctpPacket.builder(cookie.peerTag(), association.options.localPort(), association.options.remotePort(), association.options.mtu());
        b.writeChecksum(writeChecksum);
        b.add(new CookieAckChunk());
        association.sendBufferedPacketsWith(now, b);
    }

    /**
     * Completes the active open: Established, heartbeat interval started, Connected event, then
     * queued data is flushed. In any other state the chunk is only logged.
     */
    void handleCookieAck(SocketTime now) {
        switch (association.state()) {
            case State.CookieEchoed(_, _, _, _, var tcb) -> {
                association.state(new State.Established(tcb));
                association.heartbeat.interval.start(now);
                LOGGER.log(System.Logger.Level.INFO, "Socket is connected!");
                association.events.add(new SocketEvent.Connected());
                association.sendBufferedPackets(now);
            }
            default -> LOGGER.log(System.Logger.Level.WARNING, "Received COOKIE_ACK not in COOKIE_ECHOED state");
        }
    }

    /**
     * Precondition: only called in CookieWait. Returns false when the timer has not yet expired.
     * Once expired, INIT is resent while the timer keeps running; when it has stopped, the
     * association closes with TOO_MANY_RETRIES.
     */
    boolean handleT1InitTimeout(SocketTime now) {
        return switch (association.state()) {
            case State.CookieWait(var t1Init, _, _) -> {
                if (!t1Init.expire(now)) yield false;
                if(t1Init.isRunning()) sendInit();
                else association.internalClose(ErrorKind.TOO_MANY_RETRIES, "No INIT_ACK received");
                yield true;
            }
            default -> throw new IllegalStateException("unreachable");
        };
    }

    /**
     * Same pattern as T1-init for CookieEchoed: resend the stored COOKIE-ECHO, or close once the
     * timer stops running.
     */
    boolean handleT1CookieTimeout(SocketTime now) {
        return switch (association.state()) {
            case State.CookieEchoed(var t1Cookie, _, _, _, _) -> {
                if(!t1Cookie.expire(now)) yield false;
                if(!t1Cookie.isRunning()) association.internalClose(ErrorKind.TOO_MANY_RETRIES, "No COOKIE_ACK received");
                else sendCookieEcho(now);
                yield true;
            }
            default -> throw new IllegalStateException("unreachable");
        };
    }

    /**
     * Builds the TCB from cookie fields alone, with a new random tie tag; message interleaving
     * follows the cookie's capabilities.
     */
    private void establishNewTcb(SocketTime now, StateCookie cookie, boolean resetQueue) {
        association.sendQueue.enableMessageInterleaving(cookie.capabilities().messageInterleaving());
        if (resetQueue) association.sendQueue.reset();
        var tieTag = association.random.nextLong();
        var newTcb = new TransmissionControlBlock(
                association.options,
                cookie.myTag(),
                cookie.myInitialTsn(),
                cookie.peerTag(),
                cookie.peerInitialTsn(),
                tieTag,
                cookie.aRwnd(),
                cookie.capabilities(),
                association.events
        );
        // The peer implementation and the forward-TSN limit survive a restart or takeover by being
        // copied from the TCB being replaced.
        var previousTcb = association.tcb();
        if (previousTcb != null) {
            newTcb.setPeerImplementation(previousTcb.peerImplementation());
            newTcb.setLimitForwardTsnUntil(previousTcb.limitForwardTsnUntil());
        }
        association.state(new State.Established(newTcb));
        association.heartbeat.interval.start(now);
        association.events.add(new SocketEvent.Connected());
    }

    /**
     * Reads the tag and TSN from CookieWait, so connect must set that state first.
     */
    private void sendInit() {
        if (!(association.state() instanceof State.CookieWait(_, var initialTsn, var verificationTag))) {
            throw new IllegalStateException("unreachable");
        }
        // Zero-checksum support is offered whenever a local method other than NONE is configured;
        // whether it gets used is decided on the reply.
        var supportZeroChecksum = association.options.zeroChecksumMethod() != ZeroChecksumMethod.NONE;
        // The INIT's common header carries verification tag 0, because the peer's tag is not yet
        // known.
        association.events.add(new SocketEvent.SendPacket(SctpPacket.builder(0, association.options.localPort(), association.options.remotePort(), association.options.mtu())
                .add(new InitChunk(
                        verificationTag,
                        association.options.maxReceiverWindowBufferSize(),
                        association.options.announcedMaximumOutgoingStreams(),
                        association.options.announcedMaximumIncomingStreams(),
                        initialTsn,
                        makeCapabilityParameters(association.options, supportZeroChecksum)
                ))
                .build()));
        association.counters.packetSent();
    }

    /**
     * Takes both the stored chunk and the TCB from CookieEchoed, addresses the packet with the
     * TCB's peer tag, and lets the association bundle buffered data after the echo.
     */
    private void sendCookieEcho(SocketTime now) {
        var cookieEcho = switch (association.state()) {
            case State.CookieEchoed(_, var echoedChunk, _, _, _) -> echoedChunk;
            default -> throw new IllegalStateException("unreachable");
        };
        var tcb = switch (association.state()) {
            case State.CookieEchoed(_, _, _, _, var echoedTcb) -> echoedTcb;
            default -> throw new IllegalStateException("unreachable");
        };
        var builder = SctpPacket.builder(tcb.peerVerificationTag(), association.options.localPort(), association.options.remotePort(), association.options.mtu());
        builder.add(cookieEcho);
        association.sendBufferedPacketsWith(now, builder);
    }

    /**
     * Cookies of 8 bytes or fewer give UNKNOWN. Otherwise the first 64 bits are compared with each
     * implementation's cookieSignature, the local implementation first.
     */
    private static SctpImplementation determineSctpImplementation(byte[] cookie, SctpImplementation local) {
        if (cookie.length <= 8) return SctpImplementation.UNKNOWN;
        var signature = Wire.readU64(cookie, 0);
        if (signature == local.cookieSignature()) return local;
        if (signature == SctpImplementation.DCSCTP_JAVA.cookieSignature()) return SctpImplementation.DCSCTP_JAVA;
        if (signature == SctpImplementation.DCSCTP_CPP.cookieSignature()) return SctpImplementation.DCSCTP_CPP;
        if (signature == SctpImplementation.DCSCTP_RUST.cookieSignature()) return SctpImplementation.DCSCTP_RUST;
        if (signature == SctpImplementation.USRSCTP.cookieSignature()) return SctpImplementation.USRSCTP;
        return SctpImplementation.UNKNOWN;
    }

    /**
     * Only the first SupportedExtensionsParameter is read, with chunk types widened as unsigned
     * bytes. Each feature needs the local option plus peer support. Partial reliability accepts
     * either the dedicated parameter or FORWARD-TSN in the list. Interleaving needs both I-DATA
     * and I-FORWARD-TSN.
     */
    private static Capabilities computeCapabilities(SctpOptions options, int peerNbrOutboundStreams, int peerNbrInboundStreams, List<Parameter> parameters) {
        var supported = new LinkedHashSet<Integer>();
        for (var parameter : parameters) {
            if (parameter instanceof SupportedExtensionsParameter(var chunkTypes)) {
                for (byte chunkType : chunkTypes) {
                    supported.add(Byte.toUnsignedInt(chunkType));
                }
                break;
            }
        }

        boolean hasForwardTsnSupportedParameter = false;
        for (var parameter : parameters) {
            if (parameter instanceof ForwardTsnSupportedParameter) {
                hasForwardTsnSupportedParameter = true;
                break;
            }
        }

        var partialReliability = options.enablePartialReliability() && (hasForwardTsnSupportedParameter || supported.contains(ForwardTsnChunk.TYPE));
        var messageInterleaving = options.enableMessageInterleaving() && supported.contains(IDataChunk.TYPE) && supported.contains(IForwardTsnChunk.TYPE);

        // The peer's zero-checksum method counts only when it equals ours; NONE on our side
        // disables the feature whatever the peer sends.
        var peerZeroChecksum = ZeroChecksumMethod.NONE;
        for (var parameter : parameters) {
            if (parameter instanceof ZeroChecksumAcceptableParameter zeroChecksumAcceptable) {
                peerZeroChecksum = zeroChecksumAcceptable.errorDetectionMethod();
                break;
            }
        }
        var zeroChecksum = options.zeroChecksumMethod() != ZeroChecksumMethod.NONE && options.zeroChecksumMethod() == peerZeroChecksum;

        // Stream counts take the smaller of our announcement and the peer's opposite direction,
        // e.g. 100 incoming announced against 65535 peer outbound gives 100.
        return new Capabilities(
                partialReliability,
                messageInterleaving,
                supported.contains(ReConfigChunk.TYPE),
                zeroChecksum,
                Math.min(options.announcedMaximumIncomingStreams(), peerNbrOutboundStreams),
                Math.min(options.announcedMaximumOutgoingStreams(), peerNbrInboundStreams)
        );
    }

    /**
     * RE-CONFIG is always advertised. The 4-byte array holds the largest case: RE-CONFIG,
     * FORWARD-TSN, I-DATA and I-FORWARD-TSN. It is trimmed to the used count, and the
     * supported-extensions parameter is always appended last.
     */
    private static List<Parameter> makeCapabilityParameters(SctpOptions options, boolean supportZeroChecksum) {
        var result = new ArrayList<Parameter>();
        var chunkTypes = new byte[4];
        int chunkTypesCount = 0;
        chunkTypes[chunkTypesCount++] = (byte) ReConfigChunk.TYPE;
        if (options.enablePartialReliability()) {
            result.add(new ForwardTsnSupportedParameter());
            chunkTypes[chunkTypesCount++] = (byte) ForwardTsnChunk.TYPE;
        }
        if (options.enableMessageInterleaving()) {
            chunkTypes[chunkTypesCount++] = (byte) IDataChunk.TYPE;
            chunkTypes[chunkTypesCount++] = (byte) IForwardTsnChunk.TYPE;
        }
        if (supportZeroChecksum) {
            result.add(new ZeroChecksumAcceptableParameter(options.zeroChecksumMethod()));
        }
        result.add(new SupportedExtensionsParameter(Arrays.copyOf(chunkTypes, chunkTypesCount)));
        return result;
    }

}
