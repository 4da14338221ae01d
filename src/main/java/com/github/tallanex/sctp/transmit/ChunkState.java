package com.github.tallanex.sctp.transmit;

/**
 * Per-TSN lifecycle state in the outstanding queue.
 */
enum ChunkState {
    IN_FLIGHT,
    NACKED,
    TO_BE_RETRANSMITTED,
    ACKED,
    ABANDONED
}
