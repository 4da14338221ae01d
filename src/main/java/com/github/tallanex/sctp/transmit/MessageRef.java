package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.sequence.OutgoingMessageId;

/**
 * Reference to a message by its stream and outgoing message id.
 */
public record MessageRef(StreamId streamId, OutgoingMessageId messageId) {
}
