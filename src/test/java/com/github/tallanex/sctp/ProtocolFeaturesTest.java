/*
 * Checks protocol features negotiated through builder options on non-blocking channels:
 * interleaved I-DATA, abandoning expired messages with FORWARD-TSN or I-FORWARD-TSN, zero
 * checksums, and features that stay off when only one side enables them. Link connects a pair in
 * which the client writes through Lossy, so each test can parse the client's raw packets for chunk
 * types and the checksum field, and can silence the client. Progress comes from drive, which pumps
 * both channels until a condition holds.
 */
package com.github.tallanex.sctp;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.UnaryOperator;

import static com.github.tallanex.sctp.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

/// Jobs 16-18: protocol features negotiated with builder options on both sides.
class ProtocolFeaturesTest {
    /**
     * Chunk type bytes as they appear in chunk headers; DATA is type 0 and is tested as a literal.
     */
    private static final int I_DATA = 0x40;
    private static final int FORWARD_TSN = 0xC0;
    private static final int I_FORWARD_TSN = 0xC2;

    @Test
    void interleavedMessagesOnSeveralStreamsArriveWhole() throws Exception {
        try (var link = new Link(b -> b.messageInterleaving(true))) {
            assertTrue(link.client.capabilities().orElseThrow().messageInterleaving());
            assertTrue(link.server.capabilities().orElseThrow().messageInterleaving());
            var sent = new HashMap<StreamId, ByteBuffer>();
            for (int stream = 1; stream <= 3; stream++) {
                // Each of the three streams gets 5,000 bytes where byte i is i*stream cut to one
                // byte. For example, stream 3 at i=100 gives 300 & 0xff = 44, so the three
                // payloads differ.
                var payload = ByteBuffer.allocate(5_000);
                for (int i = 0; i < payload.capacity(); i++) {
                    payload.put(i, (byte) (i * stream));
                }
                sent.put(StreamId.of(stream), payload);
                // Sending a duplicate keeps the stored buffer's position at 0 for the comparison
                // below.
                link.client.selectStream(StreamId.of(stream)).send(PPID, payload.duplicate());
            }
            var received = new HashMap<StreamId, ByteBuffer>();
            drive(() -> {
                // At most one message is taken per round, so the loop runs until all three streams
                // have delivered.
                link.server.pollMessage().ifPresent(message -> received.put(message.streamId(), message.payload()));
                return received.size() == 3;
            }, link.server, link.client);
            // ByteBuffer equality compares remaining content, so every payload must arrive whole
            // and on its own stream.
            assertEquals(sent, received);
            var types = chunkTypes(link.lossy.written);
            assertTrue(types.contains(I_DATA), "I-DATA on the wire");
            assertFalse(types.contains(0), "no DATA on the wire");
        }
    }

    @Test
    void expiredMessagesAreAbandonedAndLaterOnesArrive() throws Exception {
        // Runs once without and once with interleaving; each mode expects its own forward-TSN
        // chunk type.
        for (var interleaving : new boolean[]{false, true}) {
            try (var link = new Link(b -> b.messageInterleaving(interleaving)
                    .retransmissionTimeoutInitial(Duration.ofMillis(50))
                    .retransmissionTimeoutMin(Duration.ofMillis(30))
                    .minRoundTripTimeVariance(Duration.ofMillis(10)))) {
                var stream = link.client.selectStream(StreamId.of(1));
                var forwardTsn = interleaving ? I_FORWARD_TSN : FORWARD_TSN;
                var id = LifecycleId.of(3);
                // With the client silenced and maxRetransmissions(0), "expired" never reaches the
                // server and is abandoned after its first timeout.
                link.lossy.silent = true;
                stream.prepareSend(PPID).maxRetransmissions(0).lifecycleId(id).send(bytes("expired"));
                // Lossy records packets even while dropping them, so the forward-TSN chunk can be
                // seen in the client's output.
                drive(() -> chunkTypes(link.lossy.written).contains(forwardTsn), link.server, link.client);
                // From here the client's packets reach the server again, so the server can skip
                // the abandoned message and deliver "later".
                link.lossy.silent = false;
                stream.send(PPID, bytes("later"));
                var received = new ArrayList<String>();
                var events = new ArrayList<SocketEvent>();
                drive(() -> {
                    link.server.pollMessage().ifPresent(message -> received.add(text(message)));
                    link.client.pollEvent().ifPresent(events::add);
                    // Waits for both "later" on the server and the End lifecycle event of the
                    // abandoned message on the client.
                    return !received.isEmpty() && events.contains(new SocketEvent.Lifecycle.End(id));
                }, link.server, link.client);
                assertEquals(List.of("later"), received);
                // The abandoned message is reported as MaybeExpired and never as Delivered.
                assertTrue(events.contains(new SocketEvent.Lifecycle.MaybeExpired(id)));
                assertFalse(events.contains(new SocketEvent.Lifecycle.Delivered(id)));
            }
        }
    }

    @Test
    void zeroChecksumIsNegotiatedAndUsed() throws Exception {
        try (var link = new Link(b -> b.zeroChecksumMethod(ZeroChecksumMethod.LOWER_LAYER_DTLS))) {
            assertTrue(link.client.capabilities().orElseThrow().zeroChecksum());
            assertTrue(link.server.capabilities().orElseThrow().zeroChecksum());
            // The client's first packet goes out before zero checksum has been agreed, so it still
            // carries a computed checksum.
            assertNotEquals(0, checksum(link.lossy.written.getFirst()), "INIT carries a real checksum");
            // Marks where the packets written after the handshake begin in the record.
            var before = link.lossy.written.size();
            link.client.selectStream(StreamId.of(1)).send(PPID, bytes("unchecked"));
            drive(() -> link.server.pollMessage().isPresent(), link.server, link.client);
            var after = link.lossy.written.subList(before, link.lossy.written.size());
            assertFalse(after.isEmpty());
            for (var packet : after) {
                assertEquals(0, checksum(packet));
            }
        }
    }

    @Test
    void featuresEnabledOnOneSideOnlyStayOff() throws Exception {
        // The server keeps its defaults while the client enables both features; the first function
        // configures the server.
        try (var link = new Link(b -> b, b -> b.messageInterleaving(true).zeroChecksumMethod(ZeroChecksumMethod.LOWER_LAYER_DTLS))) {
            var capabilities = link.client.capabilities().orElseThrow();
            assertFalse(capabilities.messageInterleaving());
            assertFalse(capabilities.zeroChecksum());
            link.client.selectStream(StreamId.of(1)).send(PPID, bytes("plain"));
            drive(() -> link.server.pollMessage().isPresent(), link.server, link.client);
            assertTrue(chunkTypes(link.lossy.written).contains(0), "DATA on the wire");
            // Every recorded packet, handshake included, has a nonzero checksum.
            link.lossy.written.forEach(packet -> assertNotEquals(0, checksum(packet)));
        }
    }

    private static int checksum(byte[] packet) {
        // The checksum occupies bytes 8 to 11 of the 12-byte common header, after the two 2-byte
        // ports and the 4-byte verification tag.
        return ByteBuffer.wrap(packet).getInt(8);
    }

    /// The types of all chunks in `packets`.
    private static List<Integer> chunkTypes(List<byte[]> packets) {
        var types = new ArrayList<Integer>();
        for (var packet : packets) {
            var buffer = ByteBuffer.wrap(packet);
            // Walks the chunks after the 12-byte header. The step is the unsigned length at at+2
            // rounded up to a multiple of 4 (+ binds tighter than &), so 17 becomes 20.
            // Math.max(4, ...) keeps a zero length from looping forever.
            for (int at = 12; at + 4 <= packet.length; at += Math.max(4, (buffer.getShort(at + 2) & 0xffff) + 3 & ~3)) {
                // The chunk type is the first byte of each chunk header, read unsigned.
                types.add(packet[at] & 0xff);
            }
        }
        return types;
    }

    /// A connected pair of channels (options for both, or for server and client) whose client writes through a [Lossy].
    private static final class Link implements AutoCloseable {
        final SctpChannel server;
        final SctpChannel client;
        final Lossy lossy;

        Link(UnaryOperator<SctpChannel.Builder.Addressed> options) throws IOException {
            this(options, options);
        }

        Link(UnaryOperator<SctpChannel.Builder.Addressed> serverOptions,
             UnaryOperator<SctpChannel.Builder.Addressed> clientOptions) throws IOException {
            var udp = channelPair(false);
            // Only the client side is wrapped, so only client packets are recorded or dropped.
            lossy = new Lossy(udp[1]);
            server = serverOptions.apply(SctpChannel.builder(udp[0])).unconnected();
            client = clientOptions.apply(SctpChannel.builder(lossy)).connect();
            // Both channels are pumped until each reports CONNECTED, so tests start with the
            // handshake finished.
            drive(() -> server.state() == SocketState.CONNECTED && client.state() == SocketState.CONNECTED, server, client);
        }

        @Override
        public void close() {
            client.close();
            server.close();
        }
    }
}
