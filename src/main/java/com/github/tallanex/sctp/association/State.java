package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.packet.chunk.CookieEchoChunk;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import com.github.tallanex.sctp.timer.BackoffTimer;

/**
 * Lifecycle state of an {@link Association}, expressed as a sealed type so that
 * every dispatched behavior is determined by the runtime type of the held
 * value via exhaustive pattern matching.
 */
sealed interface State
        permits State.Closed, State.CookieWait, State.Active {

    /**
     * Initial and terminal state: no resources are owned.
     */
    record Closed()
            implements State {
    }

    /**
     * The client has sent an INIT and is awaiting an INIT ACK.
     *
     * @param t1Init     the running T1-INIT retransmission timer
     * @param initialTsn the client initial TSN
     * @param verificationTag the local verification tag
     */
    record CookieWait(BackoffTimer t1Init,
                      TransmissionSequenceNumber initialTsn,
                      int verificationTag)
            implements State {
    }

    /**
     * Union of the states that own an allocated transmission control block.
     * Any state implementing this is known to carry a {@link TransmissionControlBlock}.
     */
    sealed interface Active
            extends State
            permits CookieEchoed, Established, ShutdownPending, ShutdownSent, ShutdownReceived, ShutdownAckSent {

        /**
         * Returns the transmission control block owned by this state.
         *
         * @return the allocated transmission control block
         */
        TransmissionControlBlock tcb();
    }

    /**
     * The client has sent a COOKIE ECHO and is awaiting a COOKIE ACK.
     *
     * @param t1Cookie   the running T1-COOKIE retransmission timer
     * @param cookieEcho the COOKIE ECHO chunk that was sent
     * @param initialTsn the client initial TSN
     * @param verificationTag the local verification tag
     * @param tcb        the allocated transmission control block
     */
    record CookieEchoed(BackoffTimer t1Cookie,
                        CookieEchoChunk cookieEcho,
                        TransmissionSequenceNumber initialTsn,
                        int verificationTag,
                        TransmissionControlBlock tcb)
            implements Active {
    }

    /**
     * The association is fully established.
     *
     * @param tcb the allocated transmission control block
     */
    record Established(TransmissionControlBlock tcb)
            implements Active {
    }

    /**
     * A close request was received; draining outstanding sends before shutdown.
     *
     * @param tcb the allocated transmission control block
     */
    record ShutdownPending(TransmissionControlBlock tcb)
            implements Active {
    }

    /**
     * SHUTDOWN has been sent and the SHUTDOWN ACK is awaited.
     *
     * @param t2Shutdown the running T2-SHUTDOWN retransmission timer
     * @param tcb        the allocated transmission control block
     */
    record ShutdownSent(BackoffTimer t2Shutdown,
                        TransmissionControlBlock tcb)
            implements Active {
    }

    /**
     * SHUTDOWN has been received and a SHUTDOWN ACK is owed.
     *
     * @param tcb the allocated transmission control block
     */
    record ShutdownReceived(TransmissionControlBlock tcb)
            implements Active {
    }

    /**
     * SHUTDOWN ACK has been sent and the SHUTDOWN COMPLETE is awaited.
     *
     * @param t2Shutdown the running T2-SHUTDOWN retransmission timer
     * @param tcb        the allocated transmission control block
     */
    record ShutdownAckSent(BackoffTimer t2Shutdown,
                           TransmissionControlBlock tcb)
            implements Active {
    }

}
