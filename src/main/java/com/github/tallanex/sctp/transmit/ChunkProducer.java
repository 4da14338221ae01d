package com.github.tallanex.sctp.transmit;

import java.util.List;

/**
 * Provides the next DATA chunk to send.
 */
@FunctionalInterface
public interface ChunkProducer {
    DataToSend produce(int mtu, List<MessageRef> refs);
}
