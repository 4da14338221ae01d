/*
 * Tests the non-blocking SctpChannel, which the caller advances with process() and reads by
 * polling events and messages. It covers connecting either from a supplier of datagram channels
 * plus a peer address or from an already connected channel, lifecycle events and the
 * buffered-amount threshold, stream reset, suspend and resume, shutdown, abort on close, and a
 * transport error that keeps being reported. The helpers poll, exchange and boundTo build on
 * Loopback's drive loop.
 */
package com.github.tallanex.sctp;

import com.github.tallanex.sctp.exception.SuspendException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static com.github.tallanex.sctp.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

/// Jobs 13-15: the non-blocking channel, driven by the caller.
class SctpChannelTest {
    private static final StreamId S1 = StreamId.of(1);

    @Test
    void connectsOverBothTransportModelsAndDelivers() throws Exception {
        // The client's address is saved and its channel closed, which frees that address for the
        // channel boundTo opens.
        var udp = channelPair(false);
        var clientAddress = udp[1].getLocalAddress();
        udp[1].close();
        try (var server = SctpChannel.builder(udp[0]).unconnected();
             var client = SctpChannel.builder(boundTo(clientAddress)).connect(udp[0].getLocalAddress())) {
            // An unconnected server has no timer pending yet.
            assertEquals(SctpChannel.NO_TIMEOUT, server.nextTimeout());
            assertTrue(client.nextTimeout().compareTo(Duration.ofSeconds(1)) <= 0, "T1-init runs");
            var serverEvents = new ArrayList<SocketEvent>();
            var clientEvents = new ArrayList<SocketEvent>();
            // poll returns the growing list, so events from earlier rounds still count. The &&
            // means client events are drained only once the server has seen Connected.
            drive(() -> poll(server, serverEvents).contains(new SocketEvent.Connected())
                    && poll(client, clientEvents).contains(new SocketEvent.Connected()), server, client);
            assertEquals(SocketState.CONNECTED, server.state());
            assertEquals("hello", exchange(client, server, "hello"));
            client.close();
            // After close no timer is pending, and process throws ClosedChannelException.
            assertEquals(SctpChannel.NO_TIMEOUT, client.nextTimeout());
            assertThrows(ClosedChannelException.class, client::process);
        }
        // The second model: channels() builds both endpoints from already connected datagram
        // channels.
        var pair = channels(b -> b);
        try (var server = pair[0]; var client = pair[1]) {
            // Connected is the first event queued on the client.
            assertEquals(new SocketEvent.Connected(), client.pollEvent().orElseThrow());
            assertEquals("back", exchange(server, client, "back"));
        }
    }

    @Test
    void sendsTrackedMessagesAndResetsStreams() throws Exception {
        var pair = channels(b -> b);
        try (var server = pair[0]; var client = pair[1]) {
            var serverEvents = new ArrayList<SocketEvent>();
            var clientEvents = new ArrayList<SocketEvent>();
            var id = LifecycleId.of(7);
            client.selectStream(S1).prepareSend(PPID).lifecycleId(id).send(bytes("tracked"));
            drive(() -> poll(client, clientEvents).contains(new SocketEvent.Lifecycle.End(id)), server, client);
            // A tracked message yields FullySent, Delivered and End, in exactly this order.
            assertEquals(List.of(new SocketEvent.Lifecycle.FullySent(id), new SocketEvent.Lifecycle.Delivered(id),
                    new SocketEvent.Lifecycle.End(id)), lifecycle(clientEvents));
            assertEquals("tracked", text(server.pollMessage().orElseThrow()));

            clientEvents.clear();
            // 100,000 queued bytes exceed the 20,000 threshold; BufferedAmountLow fires once the
            // buffered amount falls to 20,000 or below.
            client.setBufferedAmountLowThreshold(S1, 20_000);
            client.selectStream(S1).send(PPID, ByteBuffer.allocate(100_000));
            assertTrue(client.selectStream(S1).bufferedAmount() > 20_000);
            drive(() -> poll(client, clientEvents).contains(new SocketEvent.BufferedAmountLow(S1)), server, client);
            assertTrue(client.selectStream(S1).bufferedAmount() <= 20_000);
            // Draining the large message on the server keeps it from mixing with the reset
            // exchange that follows.
            drive(() -> server.pollMessage().isPresent(), server, client);

            client.selectStream(S1).reset();
            // A reset raises StreamsResetPerformed on the sender and IncomingStreamsReset on the
            // receiver.
            drive(() -> poll(client, clientEvents).contains(new SocketEvent.StreamsResetPerformed(List.of(S1)))
                    && poll(server, serverEvents).contains(new SocketEvent.IncomingStreamsReset(List.of(S1))), server, client);
            assertEquals("after reset", exchange(client, server, "after reset"));
        }
    }

    @Test
    void suspendsResumesShutsDownAndAborts() throws Exception {
        var udp = channelPair(false);
        var clientAddress = udp[1].getLocalAddress();
        var server = SctpChannel.builder(udp[0]).unconnected();
        var client = SctpChannel.builder(udp[1]).connect();
        drive(() -> client.state() == SocketState.CONNECTED && server.state() == SocketState.CONNECTED, server, client);
        var serverEvents = new ArrayList<SocketEvent>();
        var id = LifecycleId.of(1);
        // Waiting for Delivered leaves "early" received by the client but still unread.
        server.selectStream(S1).prepareSend(PPID).lifecycleId(id).send(bytes("early"));
        drive(() -> poll(server, serverEvents).contains(new SocketEvent.Lifecycle.Delivered(id)), server, client);
        assertThrows(SuspendException.ReceiveIncomplete.class, client::suspend);
        assertEquals("early", text(client.pollMessage().orElseThrow()));

        var suspended = new SuspendedAssociation[1];
        // Suspend may keep failing with SuspendException while work is pending, so it is retried
        // once per round until it returns.
        drive(() -> {
            try {
                suspended[0] = client.suspend();
                return true;
            } catch (SuspendException notYet) {
                return false;
            }
        }, server, client);
        // A successful suspend has closed the client's datagram channel.
        assertFalse(udp[1].isOpen());
        var bytes = new ByteArrayOutputStream();
        try (var out = new ObjectOutputStream(bytes)) {
            out.writeObject(suspended[0]);
        }
        var restored = (SuspendedAssociation) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Naming server in the try closes it as well. The resumed channel is bound to the client's
        // old address, to which the server's channel stays connected.
        try (server; var resumed = SctpChannel.builder(boundTo(clientAddress)).resume(restored, udp[0].getLocalAddress())) {
            assertEquals(SocketState.CONNECTED, resumed.state());
            assertEquals("resumed", exchange(resumed, server, "resumed"));
            assertEquals("answer", exchange(server, resumed, "answer"));
            resumed.shutdown();
            // Shutdown completes only while both sides are driven, until each reports CLOSED.
            drive(() -> resumed.state() == SocketState.CLOSED && server.state() == SocketState.CLOSED, server, resumed);
        }

        var pair = channels(b -> b);
        try (var passive = pair[0]; var active = pair[1]) {
            active.selectStream(S1).send(PPID, bytes("last"));
            // Waits until the passive side counts the message as received, without polling it.
            drive(() -> passive.metrics().orElseThrow().receivedMessages() == 1, passive, active);
            active.close();
            var events = new ArrayList<SocketEvent>();
            // Only the passive side is driven because the active side is closed.
            drive(() -> poll(passive, events).stream().anyMatch(SocketEvent.Aborted.class::isInstance), passive);
            assertEquals(ErrorKind.PEER_REPORTED, events.stream().filter(SocketEvent.Aborted.class::isInstance)
                    .map(SocketEvent.Aborted.class::cast).findFirst().orElseThrow().kind());
            assertEquals(SocketState.CLOSED, passive.state());
            // A message received before the abort is still handed out, once.
            assertEquals("last", text(passive.pollMessage().orElseThrow()));
            // The message is handed out once; a second poll finds nothing.
            assertTrue(passive.pollMessage().isEmpty());
        }
    }

    @Test
    void transportFailureIsReportedByEveryLaterProcess() throws Exception {
        var udp = channelPair(false);
        var failure = new IOException("unplugged");
        // Delegates to udp[1] and throws the same failure on every write once broken is set.
        var failing = new ByteChannel() {
            volatile boolean broken;

            @Override
            public int read(ByteBuffer destination) throws IOException {
                return udp[1].read(destination);
            }

            @Override
            public int write(ByteBuffer source) throws IOException {
                if (broken) {
                    throw failure;
                }
                return udp[1].write(source);
            }

            @Override
            public boolean isOpen() {
                return udp[1].isOpen();
            }

            @Override
            public void close() throws IOException {
                udp[1].close();
            }
        };
        try (var server = SctpChannel.builder(udp[0]).unconnected(); var client = SctpChannel.builder(failing).connect()) {
            drive(() -> client.state() == SocketState.CONNECTED, server, client);
            // Broken only after the handshake, so connecting is unaffected.
            failing.broken = true;
            client.selectStream(S1).send(PPID, bytes("lost"));
            // The pending send makes the next timeout zero, meaning process should run
            // immediately.
            assertEquals(Duration.ZERO, client.nextTimeout());
            assertSame(failure, assertThrows(IOException.class, client::process));
            // A later process throws the very same instance again, not just the first call.
            assertSame(failure, assertThrows(IOException.class, client::process));
        }
    }

    /// Drains the channel's queued events into `seen`; returns `seen`.
    private static List<SocketEvent> poll(SctpChannel channel, List<SocketEvent> seen) {
        // Keeps polling until an empty Optional shows that the queue is drained.
        for (var event = channel.pollEvent(); event.isPresent(); event = channel.pollEvent()) {
            seen.add(event.get());
        }
        return seen;
    }

    private static List<SocketEvent> lifecycle(List<SocketEvent> events) {
        return events.stream().filter(SocketEvent.Lifecycle.class::isInstance).toList();
    }

    /// Sends `text` on stream 1 and drives both channels until it arrives; returns what arrived.
    private static String exchange(SctpChannel from, SctpChannel to, String text) throws Exception {
        from.selectStream(S1).send(PPID, bytes(text));
        var received = new ArrayList<Message>();
        // received::add returns true, so isPresent tells whether a message arrived in this round.
        drive(() -> to.pollMessage().map(received::add).isPresent(), from, to);
        // The message keeps the stream and payload protocol it was sent with.
        assertEquals(S1, received.getFirst().streamId());
        assertEquals(PPID, received.getFirst().payloadProtocol());
        return text(received.getFirst());
    }

    /// A factory of datagram channels bound to `address`.
    private static Supplier<DatagramChannel> boundTo(SocketAddress address) {
        return () -> {
            try {
                // Each call opens a fresh channel bound to the address. The IOException is wrapped
                // because Supplier cannot throw checked exceptions.
                return DatagramChannel.open().bind(address);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        };
    }
}
