/*
 * Checks stream reset, per-stream priority and buffered amount on the blocking socket pair. The
 * first test resets a stream and confirms that the peer's onIncomingStreamsReset callback names it
 * and that the stream still carries messages both ways. The second silences the link through Lossy
 * so that sends pile up and can be measured, then lets them drain.
 */
package com.github.tallanex.sctp;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.github.tallanex.sctp.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

/// Jobs 7 and 8: stream reset, stream priority and buffered amount on the blocking socket.
class StreamResetTest {

    @Test
    void resetReachesPeerAndStreamKeepsWorking() throws Exception {
        // The server's reset callback puts each list of reset streams here, so the test can wait
        // for it with a timeout.
        var resets = new LinkedBlockingQueue<List<SctpStream>>();
        var udp = udpPair();
        var pair = sockets(b -> b, SctpSocket.builder(udp[0]).onIncomingStreamsReset(resets::add), SctpSocket.builder(udp[1]));
        try (var server = pair[0]; var client = pair[1]) {
            var stream = client.selectStream(StreamId.of(3));
            stream.send(PPID, bytes("before"));
            assertEquals("before", text(server.receive(TIMEOUT)));

            // The reset is made on the client; the server learns of it through its callback, with
            // a list holding only stream 3.
            stream.reset();
            var reset = resets.poll(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            assertNotNull(reset, "peer saw no incoming stream reset");
            assertEquals(List.of(StreamId.of(3)), reset.stream().map(SctpStream::id).toList());

            stream.send(PPID, bytes("after"));
            var after = server.receive(TIMEOUT);
            assertEquals("after", text(after));
            assertEquals(StreamId.of(3), after.streamId());
            // The stream handed to the callback can send, and its reply reaches the client on
            // stream 3.
            reset.getFirst().send(PPID, bytes("back"));
            var back = client.receive(TIMEOUT);
            assertEquals("back", text(back));
            assertEquals(StreamId.of(3), back.streamId());
        }
    }

    @Test
    void priorityAndBufferedAmount() throws Exception {
        var udp = channelPair(true);
        var silent = new Lossy(udp[0]);
        // Every new stream starts at priority 100; setPriority changes only its own stream and
        // returns it.
        var pair = sockets(b -> b.defaultStreamPriority(100), SctpSocket.builder(silent), SctpSocket.builder(udp[1]));
        try (var server = pair[0]; var client = pair[1]) {
            var stream = client.selectStream(StreamId.of(1));
            assertEquals(100, stream.priority());
            assertEquals(7, stream.setPriority(7).priority());
            assertEquals(100, client.selectStream(StreamId.of(2)).priority());

            // With no SACKs coming back the congestion window fills and the rest stays queued.
            silent.silent = true;
            var count = 40;
            for (var i = 0; i < count; i++) {
                stream.send(PPID, ByteBuffer.allocate(1000));
            }
            assertTrue(stream.bufferedAmount() > 0, "nothing queued: " + stream.bufferedAmount());
            // At most the 40 000 bytes sent can be queued.
            assertTrue(stream.bufferedAmount() <= count * 1000);
            // Buffered amount is counted per stream, and stream 2 sent nothing.
            assertEquals(0, client.selectStream(StreamId.of(2)).bufferedAmount());

            silent.silent = false;
            for (var i = 0; i < count; i++) {
                assertNotNull(server.receive(TIMEOUT), "message " + i + " missing");
            }
            // Once acknowledgements come back the queue empties; await polls until it has.
            await(() -> stream.bufferedAmount() == 0);
        }
    }
}
