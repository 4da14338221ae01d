package com.github.tallanex.sctp.association;

/** Outgoing stream reset request that has been sent and is waiting for its response. */
record InflightResetRequest(
        int requestSequenceNumber,
        PreparedResetRequest request
) {}
