import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.SctpSocket;
import com.github.tallanex.sctp.StreamId;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/// Two SCTP endpoints over UDP on 127.0.0.1: the client sends each
/// command-line argument as a message, the server echoes it back, the client
/// prints what came back and shuts the association down gracefully.
void main(String[] args) throws Exception {
    var loopback = InetAddress.getLoopbackAddress();
    var serverUdp = new DatagramSocket(new InetSocketAddress(loopback, 0));
    var clientUdp = new DatagramSocket(new InetSocketAddress(loopback, 0));
    serverUdp.connect(clientUdp.getLocalSocketAddress());
    clientUdp.connect(serverUdp.getLocalSocketAddress());

    var server = SctpSocket.builder(serverUdp).name("server").unconnected();
    var echo = Thread.ofVirtual().start(() -> {
        try {
            while (true) {
                var message = server.receive();
                server.selectStream(message.streamId()).send(message.payloadProtocol(), message.payload());
            }
        } catch (Exception closed) {
            // The client shut the association down.
        }
    });

    var webRtcString = PayloadProtocolId.of(51);
    try (var client = SctpSocket.builder(clientUdp).name("client").connect(Duration.ofSeconds(5))) {
        System.out.println("connected, SCTP library " + SctpSocket.version());
        for (var word : args) {
            client.selectStream(StreamId.of(0)).send(webRtcString, ByteBuffer.wrap(word.getBytes(StandardCharsets.UTF_8)));
            var reply = client.receive(Duration.ofSeconds(5));
            System.out.println("echoed: " + StandardCharsets.UTF_8.decode(reply.payload()));
        }
        client.shutdown(Duration.ofSeconds(5));
        System.out.println("shut down: " + client.state());
    }
    echo.join();
    server.close();
}
