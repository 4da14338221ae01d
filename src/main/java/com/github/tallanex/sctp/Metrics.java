/*
 * Snapshot of send and receive counters, congestion window, smoothed round-trip time and peer
 * receiver window; the only check is a non-null round-trip time.
 */
package com.github.tallanex.sctp;

import java.time.Duration;
import java.util.Objects;

public record Metrics(
        long sentPackets,
        long sentMessages,
        long retransmittedPackets,
        long retransmittedBytes,
        int congestionWindowBytes,
        Duration smoothedRoundTripTime,
        int unacknowledgedDataCount,
        long receivedPackets,
        long receivedMessages,
        long peerReceiverWindowBytes
) {
    public Metrics {
        Objects.requireNonNull(smoothedRoundTripTime, "smoothedRoundTripTime");
    }
}
