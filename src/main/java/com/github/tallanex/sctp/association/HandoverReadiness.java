package com.github.tallanex.sctp.association;

import java.util.StringJoiner;

/**
 * A decision about whether the current association state can be handed over, and if not, why.
 *
 * <p>A handover is only possible when no application work is pending and no SCTP machinery is
 * mid‑flight: there is nothing queued to send, no chunks awaiting an acknowledgement from
 * the peer, and no outstanding stream‑reset negotiation. {@code HandoverReadiness} expresses
 * a whole combination of such reasons as one bit flags value.
 *
 * <p>A "not ready" handover is represented by a value containing one or more bits;
 * "ready" is {@link #READY}. Combine them with {@link #or(HandoverReadiness)}, guard a
 * reason with {@link #and(boolean)}, and test membership with {@link #contains(HandoverReadiness)};
 * callers that only need a boolean use {@link #isReady()}.
 */
public final class HandoverReadiness {
    
    /**
     * The association is ready to be handed over.
     */
    public static final HandoverReadiness READY = new HandoverReadiness(0);

    /** Not ready: the association is in the wrong connection state. */
    public static final HandoverReadiness WRONG_CONNECTION_STATE = new HandoverReadiness(1);

    /** Not ready: the send queue is not empty. */
    public static final HandoverReadiness SEND_QUEUE_NOT_EMPTY = new HandoverReadiness(1 << 1);

    /** Not ready: a stream‑reset request is pending. */
    public static final HandoverReadiness PENDING_STREAM_RESET_REQUEST = new HandoverReadiness(1 << 2);

    /** Not ready: the data tracker still has TSN blocks pending. */
    public static final HandoverReadiness DATA_TRACKER_TSN_BLOCKS_PENDING = new HandoverReadiness(1 << 3);

    /** Not ready: a stream reset is pending. */
    public static final HandoverReadiness PENDING_STREAM_RESET = new HandoverReadiness(1 << 4);

    /** Not ready: a stream reset was deferred. */
    public static final HandoverReadiness STREAM_RESET_DEFERRED = new HandoverReadiness(1 << 6);

    /** Not ready: a stream still has chunks that are not assembled. */
    public static final HandoverReadiness STREAM_HAS_UNASSEMBLED_CHUNKS = new HandoverReadiness(1 << 7);

    /** Not ready: the retransmission queue still contains outstanding data. */
    public static final HandoverReadiness RETRANSMISSION_QUEUE_OUTSTANDING_DATA = new HandoverReadiness(1 << 9);

    /** Not ready: the retransmission queue is in fast‑recovery mode. */
    public static final HandoverReadiness RETRANSMISSION_QUEUE_FAST_RECOVERY = new HandoverReadiness(1 << 10);

    /** Not ready: the retransmission queue is not empty. */
    public static final HandoverReadiness RETRANSMISSION_QUEUE_NOT_EMPTY = new HandoverReadiness(1 << 11);

    private static final HandoverReadiness[] REASONS =
            {WRONG_CONNECTION_STATE, SEND_QUEUE_NOT_EMPTY, PENDING_STREAM_RESET_REQUEST,
                    DATA_TRACKER_TSN_BLOCKS_PENDING, PENDING_STREAM_RESET,
                    STREAM_RESET_DEFERRED, STREAM_HAS_UNASSEMBLED_CHUNKS,
                    RETRANSMISSION_QUEUE_OUTSTANDING_DATA, RETRANSMISSION_QUEUE_FAST_RECOVERY,
                    RETRANSMISSION_QUEUE_NOT_EMPTY};
    private static final String[] REASON_NAMES =
            {"wrong_connection_state", "send_queue_not_empty", "pending_stream_reset_request",
                    "data_tracker_tsn_blocks_pending", "pending_stream_reset",
                    "stream_reset_deferred", "stream_has_unassembled_chunks",
                    "retransmission_queue_outstanding_data",
                    "retransmission_queue_fast_recovery", "retransmission_queue_not_empty"};

    private final int value;

    private HandoverReadiness(int value) {
        this.value = value;
    }

    /**
     * Reports whether no not-ready reason applies.
     */
    public boolean isReady() {
        return value == READY.value;
    }

    /**
     * Reports whether this value includes the given not-ready {@code reason}.
     */
    public boolean contains(HandoverReadiness reason) {
        return (value & reason.value) != 0;
    }

    /**
     * Combines this value with another, producing a value that covers every not-ready
     * reason present in either operand.
     */
    public HandoverReadiness or(HandoverReadiness other) {
        return new HandoverReadiness(value | other.value);
    }

    /**
     * Conditionally contributes this reason: returns {@code this} when {@code condition}
     * is {@code true}, otherwise {@link #READY} (the empty identity, contributing no
     * reason).
     *
     * <p>This lets evaluation read as a flat chain of mutually independent checks rather
     * than an accumulator mutated through a stack of conditionals:
     * <pre>{@code
     * return HandoverReadiness.WRONG_CONNECTION_STATE
     *         .and(state != ESTABLISHED)
     *         .or(SEND_QUEUE_NOT_EMPTY.and(!queue.isEmpty()))
     *         .or(PENDING_STREAM_RESET.and(!pending.isEmpty()));
     * }</pre>
     */
    public HandoverReadiness and(boolean condition) {
        return condition ? this : READY;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof HandoverReadiness that && value == that.value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        var joiner = new StringJoiner(",");
        for (var index = 0; index < REASONS.length; index++) {
            if ((value & REASONS[index].value) != 0) {
                joiner.add(REASON_NAMES[index]);
            }
        }
        return joiner.toString();
    }
}
