/*
 * Exercises the blocking socket over a loopback pair from the static Loopback helpers: plain,
 * batched, non-blocking, streamed and tracked sends, each checked by what the other socket
 * receives. Every test takes the pair from sockets() as [server, client], applies its option
 * changes through the builder lambda, and closes both in try-with-resources. A receive with a
 * timeout returns null when nothing arrives. Each test uses that after the expected messages to
 * show no extra or duplicate message came. The class-level timeout stops any test that blocks for
 * more than thirty seconds.
 */
package com.github.tallanex.sctp;

import com.github.tallanex.sctp.exception.BatchSendException;
import com.github.tallanex.sctp.exception.SendException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.github.tallanex.sctp.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

/// Jobs 2 to 6: the blocking socket's sends and receives.
@Timeout(30)
class SendReceiveTest {
    /**
     * A short wait for the checks that nothing more arrives; each such check costs the full wait.
     */
    private static final Duration QUIET = Duration.ofMillis(100);
    /**
     * A protocol id other than PPID, which is 51 as the expected strings below show, so the tests
     * can tell which id each message carried.
     */
    private static final PayloadProtocolId OTHER = PayloadProtocolId.of(53);

    @Test
    void sendsAndReceivesOnSeveralStreamsBothWays() throws Exception {
        var pair = sockets(b -> b);
        try (var server = pair[0]; var client = pair[1]) {
            var large = random(100_000);
            client.selectStream(StreamId.of(1)).send(PPID, bytes("one"));
            client.selectStream(StreamId.of(2)).prepareSend(OTHER).ordered(false).send(ByteBuffer.wrap(large));
            server.selectStream(StreamId.of(3)).send(OTHER, bytes("back"));
            // The two messages went on different streams, one of them unordered, so their arrival
            // order is not fixed and a set compares them in any order; the second receive() takes
            // no timeout.
            var received = Set.of(describe(server.receive(TIMEOUT)), describe(server.receive()));
            // The 100 000-byte payload is over describe's 100-byte limit, so it shows as its
            // ByteBuffer hash, "2/53/<hash>", which must match the hash of the bytes sent.
            assertEquals(Set.of("1/51/one", "2/53/" + ByteBuffer.wrap(large).hashCode()), received);
            assertEquals("3/53/back", describe(client.receive(TIMEOUT)));
            assertNull(server.receive(QUIET));
            // A zero timeout still returns null at once when nothing is waiting.
            assertNull(client.receive(Duration.ZERO));
        }
    }

    @Test
    void batchSendQueuesGoodMessagesAndNamesRejectedOnes() throws Exception {
        // With a 1000-byte limit the 1001-byte message below is refused while the 1-byte ones
        // pass.
        var pair = sockets(b -> b.maxMessageSize(1000));
        try (var server = pair[0]; var client = pair[1]) {
            var stream = client.selectStream(StreamId.of(1));
            // Of the four messages, the empty one at index 1 and the oversized one at index 2 are
            // refused, and the exception lists only those two; "a" and "b" are still queued, as
            // the receives below show.
            var failure = assertThrows(BatchSendException.class, () -> client.send(
                    stream.message(PPID, bytes("a")),
                    stream.message(PPID, ByteBuffer.allocate(0)),
                    stream.message(PPID, ByteBuffer.allocate(1001)),
                    stream.message(PPID, bytes("b"))));
            assertEquals(List.of(1, 2), failure.failures().stream().map(BatchSendException.Failure::index).toList());
            assertInstanceOf(SendException.EmptyPayload.class, failure.failures().get(0).error());
            assertInstanceOf(SendException.MessageTooLarge.class, failure.failures().get(1).error());
            // The List overload behaves the same way: index 0 is too large and "c" still goes out.
            failure = assertThrows(BatchSendException.class, () -> client.send(List.of(
                    stream.message(PPID, ByteBuffer.allocate(2000)), stream.message(PPID, bytes("c")))));
            assertEquals(0, failure.failures().getFirst().index());
            // Receiving a, b, c in that order on the one stream shows the refused messages left no
            // gap.
            assertEquals("a", text(server.receive(TIMEOUT)));
            assertEquals("b", text(server.receive(TIMEOUT)));
            assertEquals("c", text(server.receive(TIMEOUT)));
            assertNull(server.receive(QUIET));
        }
    }

    @Test
    void trySendReportsAFullSendQueue() throws Exception {
        // Small windows and send buffers make the queue fill after a few thousand-byte messages.
        var pair = sockets(b -> b.maxReceiverWindowBufferSize(4000).maxSendBufferSize(4000));
        try (var server = pair[0]; var client = pair[1]) {
            // The server reads nothing, so its window closes and the client's queue fills.
            var request = client.selectStream(StreamId.of(1)).prepareSend(PPID);
            // The first send must fit, so a refusal on the very first try can't pass the test by
            // accident.
            assertTrue(request.trySend(ByteBuffer.allocate(1000)));
            var sent = 1;
            // Stops at the first refusal. 200 messages (200 000 bytes) far exceed both 4000-byte
            // buffers, so reaching that cap means trySend never reported a full queue.
            while (sent < 200 && request.trySend(ByteBuffer.allocate(1000))) {
                sent++;
            }
            assertTrue(sent < 200, "the send queue never filled");
            // Reading every accepted message drains the queue and reopens the window, so trySend
            // succeeds again below.
            for (var i = 0; i < sent; i++) {
                assertNotNull(server.receive(TIMEOUT));
            }
            assertTrue(request.trySend(bytes("again")));
            assertEquals("again", text(server.receive(TIMEOUT)));
        }
    }

    @Test
    void streamingSendsDeliverOneMessageEach() throws Exception {
        var pair = sockets(b -> b);
        try (var server = pair[0]; var client = pair[1]) {
            var payload = random(100_000);
            var request = client.selectStream(StreamId.of(4)).prepareSend(OTHER);
            // Sends the whole 100 000 bytes from an InputStream as one message.
            request.send(new ByteArrayInputStream(payload));
            // A second message written through an output stream in two parts: 30 000 bytes, then
            // 70 000 bytes from offset 30 000. Closing the stream ends the message.
            try (var out = request.openStream()) {
                out.write(payload, 0, 30_000);
                out.write(payload, 30_000, 70_000);
            }
            // Each send must arrive as one complete 100 000-byte message, not as one piece per
            // write.
            for (var i = 0; i < 2; i++) {
                var message = server.receive(TIMEOUT);
                assertEquals(StreamId.of(4), message.streamId());
                assertEquals(OTHER, message.payloadProtocol());
                assertEquals(ByteBuffer.wrap(payload), message.payload());
            }
            assertNull(server.receive(QUIET));
        }
    }

    @Test
    void failedStreamingSendsAreAbandonedAndTheStreamGoesOn() throws Exception {
        // With a 3000-byte limit the 5000-byte stream below is too large.
        var pair = sockets(b -> b.maxMessageSize(3000));
        try (var server = pair[0]; var client = pair[1]) {
            var request = client.selectStream(StreamId.of(4)).prepareSend(PPID);
            var tooLarge = new ByteArrayInputStream(random(5000));
            assertThrows(SendException.MessageTooLarge.class, () -> request.send(tooLarge));
            var empty = request.openStream();
            // Closing an output stream with nothing written throws an IOException whose cause is
            // EmptyPayload.
            assertInstanceOf(SendException.EmptyPayload.class, assertThrows(IOException.class, empty::close).getCause());
            // Neither failed send left a partial message behind: the next send on the same request
            // arrives alone.
            request.send(bytes("next"));
            assertEquals("next", text(server.receive(TIMEOUT)));
            assertNull(server.receive(QUIET));
        }
    }

    @Test
    void trackedSendReportsDeliveryAndExpiry() throws Exception {
        // Lossy wraps the server's channel (the first builder passed to sockets is the server's),
        // so setting silent stops acknowledgements from reaching the client. A 100 ms initial and
        // minimum retransmission timeout keeps the timed steps short.
        var udp = channelPair(true);
        var lossy = new Lossy(udp[0]);
        var rto = Duration.ofMillis(100);
        var pair = sockets(b -> b.retransmissionTimeoutInitial(rto).retransmissionTimeoutMin(rto),
                SctpSocket.builder(lossy), SctpSocket.builder(udp[1]));
        try (var server = pair[0]; var client = pair[1]; var executor = Executors.newVirtualThreadPerTaskExecutor()) {
            var stream = client.selectStream(StreamId.of(1));
            // With the link up, the tracked send returns DELIVERED.
            assertEquals(SendOutcome.DELIVERED, stream.prepareSend(PPID).sendTracked(bytes("kept")));
            lossy.silent = true;
            var sent = client.metrics().orElseThrow().sentPackets();
            // sendTracked blocks until its outcome is known, so it runs on a virtual thread while
            // the test watches packet counts. maxRetransmissions(0) lets the message go out once
            // and then be given up.
            var once = executor.submit(() -> stream.prepareSend(PPID).maxRetransmissions(0).sendTracked(bytes("once")));
            // The DATA chunk, then at the retransmission timeout the FORWARD-TSN abandoning it.
            await(() -> client.metrics().orElseThrow().sentPackets() >= sent + 2);
            lossy.silent = false;
            // The chunk went out once before it was abandoned, so the outcome is MAYBE_EXPIRED
            // rather than EXPIRED.
            assertEquals(SendOutcome.MAYBE_EXPIRED, once.get(TIMEOUT.toSeconds(), TimeUnit.SECONDS));
            lossy.silent = true;
            client.selectStream(StreamId.of(2)).send(PPID, ByteBuffer.allocate(50_000)); // fills the window
            // A 50 ms lifetime on a message queued behind the 50 000 bytes that fill the window.
            var late = executor.submit(() -> stream.prepareSend(PPID).lifetime(Duration.ofMillis(50)).sendTracked(bytes("late")));
            // Waits until the message sits in stream 1's queue, so its lifetime is running.
            await(() -> stream.bufferedAmount() > 0);
            // Two retransmission timeouts after it was queued, the message has outlived its lifetime.
            var retransmitted = client.metrics().orElseThrow().retransmittedPackets();
            await(() -> client.metrics().orElseThrow().retransmittedPackets() >= retransmitted + 2);
            lossy.silent = false;
            // This message was held back behind the full window, so its outcome is EXPIRED, unlike
            // the MAYBE_EXPIRED above.
            assertEquals(SendOutcome.EXPIRED, late.get(TIMEOUT.toSeconds(), TimeUnit.SECONDS));
        }
    }

    /**
     * Gives "stream/ppid/body": the body as text up to 100 bytes and as the ByteBuffer hash above
     * that, so large payloads compare by content without a huge string.
     */
    private static String describe(Message message) {
        var payload = message.payload();
        var body = payload.remaining() > 100 ? String.valueOf(payload.hashCode()) : text(message);
        return message.streamId().value() + "/" + message.payloadProtocol().value() + "/" + body;
    }

    /**
     * Seeding with the size makes the bytes the same on every run, so a failure repeats.
     */
    private static byte[] random(int size) {
        var bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
