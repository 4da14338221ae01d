/*
 * Puts the client into shutdown, then has the server send a DATA packet that the client has not
 * yet seen. It counts the SHUTDOWN chunks the client sends in answer and expects exactly one. The
 * loop runs once with DATA and once with I-DATA by toggling message interleaving.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.packet.SctpPacket;
import com.github.tallanex.sctp.packet.chunk.ShutdownChunk;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/// RFC 9260 section 9.2: in SHUTDOWN-SENT each packet with DATA (or I-DATA, RFC 8260) is answered
/// with a SHUTDOWN.
class ShutdownSentTest {

    @Test
    void eachPacketWithDataOrIDataIsAnsweredWithShutdown() throws Exception {
        for (var interleaving : List.of(false, true)) {
            var options = SctpOptions.builder().enableMessageInterleaving(interleaving).build();
            var pair = new EnginePair(options);
            pair.client.shutdown();
            pair.server.send(new Message(StreamId.of(1), PayloadProtocolId.of(51), ByteBuffer.wrap(new byte[100])), SendOptions.defaults());
            // The server's first packet carries the data; nothing is exchanged, so it reaches the
            // client only through the hand delivery below.
            var data = sent(pair.server).getFirst();
            // Drops the client's own pending packets from shutdown(), so only the answer to the
            // data is counted.
            sent(pair.client);
            pair.client.handleInput(data);
            var shutdowns = 0;
            for (var packet : sent(pair.client)) {
                // Parses each answer packet with the same options and counts SHUTDOWN chunks
                // across all of them.
                shutdowns += (int) SctpPacket.fromBytes(packet, options).chunks().stream().filter(c -> c instanceof ShutdownChunk).count();
            }
            assertEquals(1, shutdowns, "interleaving " + interleaving);
        }
    }

    private static List<byte[]> sent(Socket socket) {
        var packets = new ArrayList<byte[]>();
        for (var event = socket.pollEvent(); event.isPresent(); event = socket.pollEvent()) {
            if (event.get() instanceof SocketEvent.SendPacket(byte[] packet)) {
                packets.add(packet);
            }
        }
        return packets;
    }
}
