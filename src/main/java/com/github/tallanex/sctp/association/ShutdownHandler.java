/*
 * Runs the graceful shutdown of one SCTP association. It moves the association's state through
 * ShutdownPending, ShutdownSent, ShutdownReceived and ShutdownAckSent, queues SHUTDOWN, SHUTDOWN
 * ACK, SHUTDOWN COMPLETE and ABORT packets as SendPacket events, and finally closes the
 * association. A local shutdown request enters through shutdown, and peer chunks enter through the
 * handle methods. maybeSendShutdown and maybeSendShutdownAck hold back while the retransmission
 * queue has unacked items, so they must be called again once it drains. The T2-shutdown timer is
 * stored in the ShutdownSent and ShutdownAckSent state records, so replacing the state also
 * replaces the timer, and handleT2ShutdownTimeout works on whichever timer the current state
 * holds.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.ErrorKind;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.packet.SctpPacket;
import com.github.tallanex.sctp.packet.cause.UserInitiatedAbortErrorCause;
import com.github.tallanex.sctp.packet.chunk.AbortChunk;
import com.github.tallanex.sctp.packet.chunk.Chunk;
import com.github.tallanex.sctp.packet.chunk.DataChunk;
import com.github.tallanex.sctp.packet.chunk.IDataChunk;
import com.github.tallanex.sctp.packet.chunk.ShutdownAckChunk;
import com.github.tallanex.sctp.packet.chunk.ShutdownChunk;
import com.github.tallanex.sctp.packet.chunk.ShutdownCompleteChunk;
import com.github.tallanex.sctp.timer.BackoffAlgorithm;
import com.github.tallanex.sctp.timer.BackoffTimer;
import com.github.tallanex.sctp.timer.SocketTime;

import java.util.List;
import java.util.Optional;

/**
 * Keeps no state of its own; every decision reads and replaces association.state(), and every sent
 * packet is both added to association.events and counted in association.counters.
 */
final class ShutdownHandler {
    private final Association association;

    ShutdownHandler(Association association) {
        this.association = association;
    }

    /**
     * A second request while already closing or closed is ignored, so calling shutdown repeatedly
     * is harmless.
     */
    void shutdown(SocketTime now) {
        switch (association.state()) {
            case State.Closed _,
                 State.ShutdownPending _,
                 State.ShutdownSent _,
                 State.ShutdownAckSent _,
                 State.ShutdownReceived _ -> {
            }

            case State.CookieEchoed cookieEchoed -> {
                var tcb = cookieEchoed.tcb();
                association.state(new State.ShutdownPending(tcb));
                maybeSendShutdown(now);
            }

            // In CookieWait the association closes at once and sends nothing.
            case State.CookieWait _ -> association.internalClose();

            case State.Established established -> {
                var tcb = established.tcb();
                association.state(new State.ShutdownPending(tcb));
                maybeSendShutdown(now);
            }
        }
    }

    /**
     * Reacts to a SHUTDOWN chunk from the peer; handshake states and states that already received
     * one ignore it.
     */
    void handleShutdown(SocketTime now) {
        switch (association.state()) {
            case State.Closed _, State.ShutdownReceived _, State.CookieWait _, State.CookieEchoed _ -> {
                // no-op
            }

            // A repeated SHUTDOWN reuses the existing timer: its duration is reset to the current
            // RTO and it is restarted before the ACK is resent.
            case State.ShutdownAckSent shutdownAckSent -> {
                var t2Shutdown = shutdownAckSent.t2Shutdown();
                var tcb = shutdownAckSent.tcb();
                t2Shutdown.setDuration(tcb.rto().rto());
                t2Shutdown.start(now);
                sendShutdownAck(tcb);
            }

            // Moving to ShutdownReceived first lets maybeSendShutdownAck pass its state check; if
            // data is still unacked, the ACK is deferred.
            case State.Established established -> {
                var tcb = established.tcb();
                association.state(new State.ShutdownReceived(tcb));
                maybeSendShutdownAck(now);
            }

            case State.ShutdownPending shutdownPending -> {
                var tcb = shutdownPending.tcb();
                association.state(new State.ShutdownReceived(tcb));
                maybeSendShutdownAck(now);
            }

            // Both sides sent SHUTDOWN, so the old timer is dropped together with the old state
            // and a fresh one starts with the current RTO.
            case State.ShutdownSent shutdownSent -> {
                var tcb = shutdownSent.tcb();
                var t2Shutdown = new BackoffTimer(tcb.rto().rto(), BackoffAlgorithm.EXPONENTIAL,
                        association.options.maxRetransmissions(), Optional.empty());
                t2Shutdown.start(now);
                association.state(new State.ShutdownAckSent(t2Shutdown, tcb));
                // State is read back only to bind the record just stored; the default branch
                // cannot be reached because the state was set on the line above.
                switch (association.state()) {
                    case State.ShutdownAckSent ackSent -> {
                        sendShutdownAck(ackSent.tcb());
                    }

                    default -> throw new IllegalStateException("unreachable");
                }
            }
        }
    }

    /**
     * A SHUTDOWN ACK in either shutdown state completes the handshake: SHUTDOWN COMPLETE is sent
     * and the association is closed.
     */
    void handleShutdownAck(SctpPacket.CommonHeader header) {
        switch (association.state()) {
            case State.ShutdownAckSent ackSent -> {
                sendShutdownCompleteAndClose(ackSent.tcb());
            }

            case State.ShutdownSent shutdownSent -> {
                sendShutdownCompleteAndClose(shutdownSent.tcb());
            }

            // In any other state there is no usable TCB, so the reply echoes the received packet's
            // verification tag and sets the chunk flag to true.
            default -> {
                var packet = SctpPacket.builder(header.verificationTag(), association.options.localPort(),
                                association.options.remotePort(), association.options.mtu())
                        .add(new ShutdownCompleteChunk(true))
                        .build();
                association.events.add(new SocketEvent.SendPacket(packet));
                association.counters.packetSent();
            }
        }
    }

    /**
     * The packet is queued before internalClose, so it is already in the event list when the
     * association closes.
     */
    private void sendShutdownCompleteAndClose(TransmissionControlBlock tcb) {
        var packet = tcb.newPacket()
                .add(new ShutdownCompleteChunk(false))
                .build();
        association.events.add(new SocketEvent.SendPacket(packet));
        association.counters.packetSent();
        association.internalClose();
    }

    /**
     * Only ShutdownAckSent closes on SHUTDOWN COMPLETE; the chunk's contents are not examined.
     */
    void handleShutdownComplete(ShutdownCompleteChunk chunk) {
        if (association.state() instanceof State.ShutdownAckSent) {
            association.internalClose();
        }
    }

    /**
     * Returns false when no T2 timer exists in the current state or it has not expired yet, and
     * true when expiry led to a retransmission or an abort.
     */
    boolean handleT2ShutdownTimeout(SocketTime now) {
        BackoffTimer t2Shutdown = switch (association.state()) {
            case State.ShutdownSent shutdownSent -> shutdownSent.t2Shutdown();
            case State.ShutdownAckSent shutdownAckSent -> shutdownAckSent.t2Shutdown();
            default -> null;
        };
        if (t2Shutdown == null) {
            return false;
        }
        // Both values are read right after expire, so a timer that expired and then stopped
        // running is treated as having used up its retransmissions.
        var expired = t2Shutdown.expire(now);
        var isRunning = t2Shutdown.isRunning();
        if (!expired) {
            return false;
        }
        if (!isRunning) {
            TransmissionControlBlock tcb;
            switch (association.state()) {
                case State.ShutdownSent shutdownSent -> {
                    tcb = shutdownSent.tcb();
                }

                case State.ShutdownAckSent shutdownAckSent -> {
                    tcb = shutdownAckSent.tcb();
                }

                default -> throw new IllegalStateException("unreachable");
            }

            // The ABORT is built from the TCB's packet builder with the flag false, then the
            // association closes with TOO_MANY_RETRIES.
            var packet = tcb.newPacket()
                    .add(new AbortChunk(false, List.of(new UserInitiatedAbortErrorCause("Too many retransmissions"))))
                    .build();
            association.events.add(new SocketEvent.SendPacket(packet));
            association.counters.packetSent();
            association.internalClose(ErrorKind.TOO_MANY_RETRIES, "Too many retransmissions");
            return true;
        }

        // The timer is still running, so only the chunk for the current state is resent; the timer
        // keeps its own backoff.
        switch (association.state()) {
            case State.ShutdownSent shutdownSent -> {
                sendShutdown(shutdownSent.tcb());
            }

            case State.ShutdownAckSent shutdownAckSent -> {
                sendShutdownAck(shutdownAckSent.tcb());
            }

            default -> throw new IllegalStateException("unreachable");
        }
        return true;
    }

    /**
     * While in ShutdownSent, any incoming DATA or I-DATA chunk restarts T2 at the current RTO and resends
     * SHUTDOWN, which carries the cumulative TSN as it now stands.
     */
    void maybeSendShutdownOnPacketReceived(SocketTime now, List<Chunk> chunks) {
        if (association.state() instanceof State.ShutdownSent(var t2Shutdown, var tcb)
                && chunks.stream().anyMatch(c -> c instanceof DataChunk || c instanceof IDataChunk)) {
            t2Shutdown.setDuration(tcb.rto().rto());
            t2Shutdown.start(now);
            sendShutdown(tcb);
        }
    }

    /**
     * Requires ShutdownPending and throws IllegalStateException otherwise. For example, with 3
     * unacked items it returns and the state stays ShutdownPending.
     */
    void maybeSendShutdown(SocketTime now) {
        if (association.state() instanceof State.ShutdownPending(var tcb)) {
            if (tcb.retransmissionQueue().unackedItems() != 0) {
                return;
            }

            // Starts at the current RTO with exponential backoff, bounded by
            // options.maxRetransmissions().
            var t2Shutdown = new BackoffTimer(tcb.rto().rto(), BackoffAlgorithm.EXPONENTIAL,
                    association.options.maxRetransmissions(), Optional.empty());
            t2Shutdown.start(now);
            association.state(new State.ShutdownSent(t2Shutdown, tcb));
            switch (association.state()) {
                case State.ShutdownSent shutdownSent -> {
                    sendShutdown(shutdownSent.tcb());
                }

                default -> throw new IllegalStateException("unreachable");
            }
        } else {
            throw new IllegalStateException("unreachable");
        }
    }

    /**
     * Same as maybeSendShutdown but for ShutdownReceived: it waits for unacked items to reach 0,
     * then moves to ShutdownAckSent with a new timer and sends SHUTDOWN ACK.
     */
    void maybeSendShutdownAck(SocketTime now) {
        if (association.state() instanceof State.ShutdownReceived(var tcb)) {
            if (tcb.retransmissionQueue().unackedItems() != 0) {
                return;
            }

            var t2Shutdown = new BackoffTimer(tcb.rto().rto(), BackoffAlgorithm.EXPONENTIAL,
                    association.options.maxRetransmissions(), Optional.empty());
            t2Shutdown.start(now);
            association.state(new State.ShutdownAckSent(t2Shutdown, tcb));
            switch (association.state()) {
                case State.ShutdownAckSent shutdownAckSent -> {
                    sendShutdownAck(shutdownAckSent.tcb());
                }

                default -> throw new IllegalStateException("unreachable");
            }
        } else {
            throw new IllegalStateException("unreachable");
        }
    }

    /**
     * The chunk carries lastCumulativeAckedTsn from the data tracker, so each resend reports the
     * latest value.
     */
    void sendShutdown(TransmissionControlBlock tcb) {
        var packet = tcb.newPacket()
                .add(new ShutdownChunk(tcb.dataTracker().lastCumulativeAckedTsn()))
                .build();
        association.events.add(new SocketEvent.SendPacket(packet));
        association.counters.packetSent();
    }

    /**
     * Only queues and counts the packet; callers are responsible for starting or restarting the
     * timer.
     */
    void sendShutdownAck(TransmissionControlBlock tcb) {
        var packet = tcb.newPacket()
                .add(new ShutdownAckChunk())
                .build();
        association.events.add(new SocketEvent.SendPacket(packet));
        association.counters.packetSent();
    }
}
