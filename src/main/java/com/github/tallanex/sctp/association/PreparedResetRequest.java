package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.util.List;

/** A stream-reset request built from the current stream state, ready to be queued for sending. */
record PreparedResetRequest(
        TransmissionSequenceNumber senderLastAssignedTsn,
        List<StreamId> streams
) {
    PreparedResetRequest {
        // Defensive: the request captures the streams it resets, so a caller mutating the list it
        // passed in must not change an already-prepared request. List.copyOf also rejects null.
        streams = List.copyOf(streams);
    }
}
