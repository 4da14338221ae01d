/*
 * Queues 14 messages of 700 bytes against a 10 000-byte receive buffer and drops only the first
 * packet the client sends. The remaining packets reach the server, where the later data waits
 * behind the hole. Advancing time in one-second steps drives the retransmission of the lost
 * packet, and all 14 messages must then be delivered.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.StreamId;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

/// The receive window: messages queued behind a lost chunk fill the reassembly queue past its
/// watermark, and the retransmission that fills the hole must still be taken.
class ReceiveWindowTest {

    @Test
    void retransmissionFillingTheHoleIsTakenAboveTheWatermark() throws Exception {
        // 14 × 700 = 9800 bytes, nearly the whole 10 000-byte buffer.
        var pair = new EnginePair(SctpOptions.builder().maxReceiverWindowBufferSize(10_000).build());
        for (var i = 0; i < 14; i++) {
            pair.client.send(new Message(StreamId.of(1), PayloadProtocolId.of(51), ByteBuffer.allocate(700)), SendOptions.defaults());
        }
        // Only the first SendPacket event is dropped; events of other kinds are discarded.
        var lost = true;
        for (var event = pair.client.pollEvent(); event.isPresent(); event = pair.client.pollEvent()) {
            if (event.get() instanceof SocketEvent.SendPacket(byte[] packet)) {
                if (!lost) {
                    pair.server.handleInput(packet);
                }
                lost = false;
            }
        }
        var received = 0;
        for (var round = 0; round < 20 && received < 14; round++) {
            pair.advance(Duration.ofSeconds(1));
            while (pair.server.nextMessage().isPresent()) {
                received++;
            }
        }
        assertEquals(14, received);
    }
}
