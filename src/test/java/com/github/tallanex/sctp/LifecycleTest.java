/*
 * Exercises the blocking SctpSocket across its lifecycle over loopback UDP. It suspends an
 * association into a serializable SuspendedAssociation and resumes it on a new DatagramSocket. It
 * also covers graceful shutdown, abort by close or by exhausted retransmissions, and what the
 * capabilities and metrics observers report after the handshake and one acknowledged message. Each
 * test gets a connected pair from Loopback.sockets, with [0] as the passive server and [1] as the
 * active client, and closes both with try-with-resources. Waits on asynchronous progress go
 * through Loopback.await, bounded by TIMEOUT.
 */
package com.github.tallanex.sctp;

import com.github.tallanex.sctp.exception.AssociationAbortedException;
import com.github.tallanex.sctp.exception.SuspendException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.time.Duration;

import static com.github.tallanex.sctp.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

/// Jobs 9 to 12: suspend and resume, graceful shutdown, abort and the observers of the blocking socket.
class LifecycleTest {

    @Test
    void suspendAndResumeOverNewTransport() throws Exception {
        // The UDP pair is created here rather than inside sockets(...) so that both local
        // addresses stay known for rebinding the resumed transport later.
        var udp = udpPair();
        var clientAddress = udp[1].getLocalSocketAddress();
        var serverAddress = udp[0].getLocalSocketAddress();
        // The identity options function leaves both builders at their defaults; pair[0] is built
        // unconnected and pair[1] connects.
        var pair = sockets(b -> b, SctpSocket.builder(udp[0]), SctpSocket.builder(udp[1]));
        try (var server = pair[0]; var client = pair[1]) {
            // Sequence numbers, a priority and a completed reset that the resumed side must carry on.
            client.selectStream(StreamId.of(2)).setPriority(5).send(PPID, bytes("hello"));
            assertEquals("hello", text(server.receive(TIMEOUT)));
            // Resets the client's outgoing stream 2 before suspending, so the reset state has to
            // survive the suspend.
            client.selectStream(StreamId.of(2)).reset();
            server.selectStream(StreamId.of(2)).send(PPID, bytes("unread"));
            // Waiting for the metrics count of one received message means "unread" is queued on
            // the client but not yet taken by receive.
            await(() -> client.metrics().orElseThrow().receivedMessages() == 1);
            // Suspend refuses while a received message is still waiting to be read, and throws
            // ReceiveIncomplete instead of returning.
            assertThrows(SuspendException.ReceiveIncomplete.class, () -> client.suspend(Duration.ofMillis(50)));
            // Reading the queued message clears that condition, which lets the next suspend
            // succeed.
            assertEquals("unread", text(client.receive(TIMEOUT)));

            // A successful suspend leaves the client CLOSED, so the association now lives only in
            // the returned object.
            var suspended = client.suspend(TIMEOUT);
            assertEquals(SocketState.CLOSED, client.state());
            // Java serialization round trip through a byte array; the equality check below depends
            // on SuspendedAssociation comparing its state in equals.
            var bytes = new ByteArrayOutputStream();
            try (var out = new ObjectOutputStream(bytes)) {
                out.writeObject(suspended);
            }
            SuspendedAssociation restored;
            try (var in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                restored = (SuspendedAssociation) in.readObject();
            }
            assertEquals(suspended, restored);

            // The new transport takes the old address, to which the peer's UDP socket is connected.
            var transport = new DatagramSocket(clientAddress);
            // The server's UDP socket stays connected to clientAddress, so the new socket must be
            // bound to that address and connected back to the server.
            transport.connect(serverAddress);
            try (var resumed = SctpSocket.builder(transport).resume(restored)) {
                // The restored association reports CONNECTED right after resume, with no connect
                // call on the new builder.
                assertEquals(SocketState.CONNECTED, resumed.state());
                var stream = resumed.selectStream(StreamId.of(2));
                // Priority 5, set on stream 2 before the suspend, is carried over.
                assertEquals(5, stream.priority());
                stream.send(PPID, bytes("to server"));
                assertEquals("to server", text(server.receive(TIMEOUT)));
                server.selectStream(StreamId.of(2)).send(PPID, bytes("to client"));
                var message = resumed.receive(TIMEOUT);
                assertEquals("to client", text(message));
                // The message from the server arrives on stream 2, the same stream it was sent on,
                // after resume.
                assertEquals(StreamId.of(2), message.streamId());
                // A further reset, followed by a send, checks that stream reset still works with
                // the server after resume.
                stream.reset();
                stream.send(PPID, bytes("after reset"));
                assertEquals("after reset", text(server.receive(TIMEOUT)));
            }
        }
    }

    /// Messages received before the close stay readable until drained; only then is the close reported.
    @Test
    void shutdownClosesBothSidesAndKeepsReceivedMessages() throws Exception {
        var pair = sockets(b -> b);
        try (var server = pair[0]; var client = pair[1]) {
            client.selectStream(StreamId.of(1)).send(PPID, bytes("first"));
            client.selectStream(StreamId.of(4)).send(PPID, bytes("second"));
            // Shutdown blocks for at most TIMEOUT and returns with the client already CLOSED.
            client.shutdown(TIMEOUT);
            assertEquals(SocketState.CLOSED, client.state());
            // The server reaches CLOSED while both messages are still queued and unread.
            await(() -> server.state() == SocketState.CLOSED);
            assertEquals("first", text(server.receive(TIMEOUT)));
            assertEquals("second", text(server.receive(TIMEOUT)));
            // Once the queue is drained, receive without a timeout throws instead of blocking on
            // the closed association.
            assertThrows(AssociationAbortedException.class, server::receive);
        }
    }

    /**
     * Unlike shutdown, close aborts the association, so the peer sees PEER_REPORTED and later
     * sends fail.
     */
    @Test
    void closeAbortsPeer() throws Exception {
        var pair = sockets(b -> b);
        try (var server = pair[0]) {
            // pair[1] is left out of the try so it can be closed first and on its own.
            pair[1].close();
            var aborted = assertThrows(AssociationAbortedException.class, () -> server.receive(TIMEOUT));
            assertEquals(ErrorKind.PEER_REPORTED, aborted.kind());
            assertEquals(SocketState.CLOSED, server.state());
            // Sending on the aborted association also throws AssociationAbortedException.
            assertThrows(AssociationAbortedException.class, () -> server.selectStream(StreamId.of(1)).send(PPID, bytes("late")));
        }
    }

    @Test
    void silentPeerEndsInTooManyRetries() throws Exception {
        // Blocking channels are used so that the server's transport can be wrapped in Lossy, which
        // is a ByteChannel rather than a DatagramSocket.
        var udp = channelPair(true);
        var silent = new Lossy(udp[0]);
        // The same short RTO bounds and a limit of two retransmissions apply to both sides and
        // keep the retry cycle short.
        var pair = sockets(b -> b.retransmissionTimeoutInitial(Duration.ofMillis(20))
                        .retransmissionTimeoutMin(Duration.ofMillis(20))
                        .retransmissionTimeoutMax(Duration.ofMillis(40))
                        .maxRetransmissions(2),
                SctpSocket.builder(silent), SctpSocket.builder(udp[1]));
        try (var server = pair[0]; var client = pair[1]) {
            // Silence starts only after sockets(...) has seen both sides CONNECTED, so from here
            // the server's outgoing packets are dropped and the client never gets
            // acknowledgements.
            silent.silent = true;
            client.selectStream(StreamId.of(1)).send(PPID, bytes("lost"));
            // The client's unanswered retransmissions end the association with TOO_MANY_RETRIES.
            var aborted = assertThrows(AssociationAbortedException.class, () -> client.receive(TIMEOUT));
            assertEquals(ErrorKind.TOO_MANY_RETRIES, aborted.kind());
            assertEquals(SocketState.CLOSED, client.state());
            // The ABORT the client owes is written before its transport closes.
            assertEquals("lost", text(server.receive(TIMEOUT)));
            var peer = assertThrows(AssociationAbortedException.class, () -> server.receive(TIMEOUT));
            assertEquals(ErrorKind.PEER_REPORTED, peer.kind());
        }
    }

    @Test
    void observersReportNegotiatedAssociation() throws Exception {
        var udp = udpPair();
        // These options apply to both sides. The server builder also announces 9 incoming and 7
        // outgoing streams.
        var pair = sockets(b -> b.messageInterleaving(true).zeroChecksumMethod(ZeroChecksumMethod.LOWER_LAYER_DTLS)
                        .retransmissionTimeoutInitial(Duration.ofSeconds(3)),
                SctpSocket.builder(udp[0]).announcedMaximumIncomingStreams(9).announcedMaximumOutgoingStreams(7),
                SctpSocket.builder(udp[1]));
        var server = pair[0];
        var client = pair[1];
        try (server; client) {
            assertEquals(SocketState.CONNECTED, client.state());
            var capabilities = client.capabilities().orElseThrow();
            // The client's limits mirror the server's announcement: incoming 7 equals the server's
            // outgoing, and outgoing 9 equals the server's incoming.
            assertEquals(7, capabilities.maximumIncomingStreams());
            assertEquals(9, capabilities.maximumOutgoingStreams());
            assertTrue(capabilities.messageInterleaving());
            assertTrue(capabilities.zeroChecksum());
            assertEquals(SctpImplementation.DCSCTP_JAVA, capabilities.peerImplementation());
            var serverCapabilities = server.capabilities().orElseThrow();
            assertEquals(9, serverCapabilities.maximumIncomingStreams());
            assertEquals(7, serverCapabilities.maximumOutgoingStreams());

            client.selectStream(StreamId.of(1)).send(PPID, bytes("ping"));
            assertEquals("ping", text(server.receive(TIMEOUT)));
            // Waiting until nothing is unacknowledged ensures that the SACK has been processed
            // before the metrics are read.
            await(() -> client.metrics().orElseThrow().unacknowledgedDataCount() == 0);
            var sent = client.metrics().orElseThrow();
            // The SRTT starts at the initial RTO; the acknowledged message measures the loopback.
            assertTrue(sent.smoothedRoundTripTime().compareTo(Duration.ofSeconds(3)) < 0, "srtt " + sent.smoothedRoundTripTime());
            assertEquals(1, sent.sentMessages());
            // Packet counts are only bounded below, because the handshake adds packets beyond the
            // single data message.
            assertTrue(sent.sentPackets() >= 3, "sent packets: " + sent.sentPackets());
            assertTrue(sent.congestionWindowBytes() > 0);
            assertTrue(sent.peerReceiverWindowBytes() > 0);
            var received = server.metrics().orElseThrow();
            assertEquals(1, received.receivedMessages());
            assertTrue(received.receivedPackets() >= 3, "received packets: " + received.receivedPackets());
            // The version must begin with two dot-separated numbers, such as "1.2" or
            // "1.2.3-SNAPSHOT".
            assertTrue(SctpSocket.version().matches("\\d+\\.\\d+.*"), SctpSocket.version());
        }
        // Leaving the try-with-resources block closed the client, which now reports CLOSED.
        assertEquals(SocketState.CLOSED, client.state());
    }
}
