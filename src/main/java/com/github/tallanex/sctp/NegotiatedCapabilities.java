/*
 * Records the negotiated stream limits, two feature flags and the peer's implementation; the
 * constructor rejects only a null peer implementation.
 */
package com.github.tallanex.sctp;

import java.util.Objects;

public record NegotiatedCapabilities(
        int maximumIncomingStreams,
        int maximumOutgoingStreams,
        boolean messageInterleaving,
        boolean zeroChecksum,
        SctpImplementation peerImplementation
) {
    public NegotiatedCapabilities {
        Objects.requireNonNull(peerImplementation, "peerImplementation");
    }
}
