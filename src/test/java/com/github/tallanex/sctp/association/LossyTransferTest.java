/*
 * Sends 60 messages of random size through two in-memory engines that drop packets at random in
 * both directions. It then advances time until the server has delivered them all and compares what
 * was sent and received, stream by stream. The loop runs once with plain DATA and once with
 * message interleaving on, so the I-DATA path is covered too.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.StreamId;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import static org.junit.jupiter.api.Assertions.*;

/// Data transfer over a link that loses packets in both directions: retransmission, fast
/// retransmit and reassembly deliver every message whole and in order per stream, with DATA and
/// with I-DATA.
class LossyTransferTest {

    @Test
    void everyMessageArrivesWholeAndInOrderDespiteLoss() throws Exception {
        for (var interleaving : List.of(false, true)) {
            var pair = new EnginePair(SctpOptions.builder().enableMessageInterleaving(interleaving).build());
            // Each packet crossing in either direction is dropped with probability 0.15, drawn
            // from EnginePair's own seeded random.
            pair.lossRate = 0.15;
            var random = new SplittableRandom(4);
            var sent = new HashMap<StreamId, List<ByteBuffer>>();
            for (var i = 0; i < 60; i++) {
                // Round-robin over streams 0 to 2, with payloads from 1 to 4000 bytes.
                var stream = StreamId.of(i % 3);
                var payload = new byte[1 + random.nextInt(4000)];
                random.nextBytes(payload);
                sent.computeIfAbsent(stream, _ -> new ArrayList<>()).add(ByteBuffer.wrap(payload));
                pair.client.send(new Message(stream, PayloadProtocolId.of(51), ByteBuffer.wrap(payload)), SendOptions.defaults());
            }
            var received = new HashMap<StreamId, List<ByteBuffer>>();
            // Up to 2000 rounds of 50 ms, 100 seconds of engine time, stopping as soon as all 60
            // messages are in.
            for (var round = 0; round < 2000 && count(received) < 60; round++) {
                pair.advance(Duration.ofMillis(50));
                for (var message = pair.server.nextMessage(); message.isPresent(); message = pair.server.nextMessage()) {
                    received.computeIfAbsent(message.get().streamId(), _ -> new ArrayList<>()).add(message.get().payload());
                }
            }
            // Map equality compares each stream's list in order, and ByteBuffer equality compares
            // contents, so a missing, extra, reordered or damaged message fails the test.
            assertEquals(sent, received, "interleaving " + interleaving);
        }
    }

    private static int count(Map<StreamId, List<ByteBuffer>> messages) {
        return messages.values().stream().mapToInt(List::size).sum();
    }
}
