package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.LifecycleId;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.sequence.OutgoingMessageId;
import com.github.tallanex.sctp.timer.SocketTime;

/**
 * A {@link DataFragment} ready for the wire together with its message id,
 * retransmission limit, deadline and lifecycle id.
 */
public record DataToSend(
        OutgoingMessageId messageId,
        DataFragment data,
        int maxRetransmissions,
        SocketTime expiresAt,
        LifecycleId lifecycleId
) {
}
