package com.github.tallanex.sctp.association;

/**
 * Negotiated capabilities for an active SCTP association.
 * These are the features that both the local endpoint and the remote peer agreed
 * to support during the INIT / INIT-ACK handshake.
 *
 * @param partialReliability        Whether partial reliability (PR-SCTP) is supported
 * @param messageInterleaving       Whether interleaved message delivery is supported
 * @param reconfig               Whether SSN reset (re-config) is supported
 * @param zeroChecksum              Whether the zero-checksum feature is active
 * @param negotiatedMaximumIncomingStreams The number of inbound streams the local endpoint can receive
 * @param negotiatedMaximumOutgoingStreams The number of outbound streams the local endpoint can open (peer's MIS cap)
 */
record Capabilities(
        boolean partialReliability,
        boolean messageInterleaving,
        boolean reconfig,
        boolean zeroChecksum,
        int negotiatedMaximumIncomingStreams,
        int negotiatedMaximumOutgoingStreams
) {
    /**
     * Returns a {@code Capabilities} record with all optional features disabled.
     * Used when constructing a fresh TCB before capability negotiation.
     */
    static Capabilities defaults() {
        return new Capabilities(false, false, false, false, 0, 0);
    }
}
