/*
 * Tests that the blocking SctpSocket completes its handshake over a DatagramSocket, over a
 * blocking DatagramChannel and through a factory that opens its own DatagramSocket, and that
 * connect throws SocketTimeoutException when nothing answers. Each test builds its endpoints with
 * Loopback helpers and closes them with try-with-resources.
 */
package com.github.tallanex.sctp;

import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.io.UncheckedIOException;
import java.time.Duration;

import static com.github.tallanex.sctp.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

/// Job 1: the blocking socket's handshake over each kind of transport.
class ConnectTest {

    @Test
    void connectsOverDatagramSocket() throws Exception {
        // Index 0 is used as the server and 1 as the client, as in the other tests.
        var pair = sockets(b -> b);
        try (var server = pair[0]; var client = pair[1]) {
            assertEquals(SocketState.CONNECTED, client.state());
            assertEquals(SocketState.CONNECTED, server.state());
        }
    }

    @Test
    void connectsOverBlockingDatagramChannel() throws Exception {
        var udp = channelPair(true);
        var pair = sockets(b -> b, SctpSocket.builder(udp[0]), SctpSocket.builder(udp[1]));
        try (var server = pair[0]; var client = pair[1]) {
            assertEquals(SocketState.CONNECTED, client.state());
        }
    }

    @Test
    void connectsThroughTransportFactory() throws Exception {
        var udp = udpPair();
        var local = (InetSocketAddress) udp[1].getLocalSocketAddress();
        // Closing the client's UDP socket frees its address so the factory below can bind a new
        // DatagramSocket to that same address.
        udp[1].close();
        try (var server = SctpSocket.builder(udp[0]).unconnected();
             var client = SctpSocket.builder(() -> {
                 try {
                     return new DatagramSocket(local);
                 } catch (SocketException exception) {
                     // The factory cannot throw the checked SocketException, so it is wrapped
                     // unchecked.
                     throw new UncheckedIOException(exception);
                 }
             }).connect(udp[0].getLocalSocketAddress(), TIMEOUT)) {
            assertEquals(SocketState.CONNECTED, client.state());
            // The client's connect returning does not mean the server has finished, so its state
            // is polled until CONNECTED.
            await(() -> server.state() == SocketState.CONNECTED);
        }
    }

    @Test
    void connectTimesOutWithNobodyAnswering() throws Exception {
        var udp = udpPair();
        // With the server's UDP socket closed nothing answers the client, so a 300 ms connect must
        // time out.
        udp[0].close();
        var builder = SctpSocket.builder(udp[1]);
        assertThrows(SocketTimeoutException.class, () -> builder.connect(Duration.ofMillis(300)));
    }
}
