/*
 * Feeds a connected engine broken packets and packets with unknown chunk types, and checks what it
 * reports and sends back. The first test builds three malformed copies of a real DATA packet and
 * expects one PARSE_FAILED error per copy and no message. It then delivers the intact packet to
 * show the association still works. The second test sends an unknown chunk followed by a HEARTBEAT
 * for each combination of the two upper type bits. It checks the error report, the ERROR chunk and
 * the HEARTBEAT ACK against those bits.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.ErrorKind;
import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.SocketState;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.packet.SctpPacket;
import com.github.tallanex.sctp.packet.chunk.ErrorChunk;
import com.github.tallanex.sctp.packet.chunk.HeartbeatAckChunk;
import com.github.tallanex.sctp.packet.chunk.HeartbeatRequestChunk;
import com.github.tallanex.sctp.packet.chunk.UnknownChunk;
import com.github.tallanex.sctp.packet.parameter.HeartbeatInfoParameter;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32C;

import static org.junit.jupiter.api.Assertions.*;

/// Job 21: malformed packets are reported and dropped while the association goes on; unknown
/// chunks are reported, skipped or stop the packet as their two upper type bits say.
class RobustnessTest {

    @Test
    void malformedPacketsAreReportedAndTheAssociationGoesOn() throws Exception {
        var pair = new EnginePair(SctpOptions.defaults());
        var hello = new Message(StreamId.of(1), PayloadProtocolId.of(51), ByteBuffer.wrap(new byte[]{1, 2, 3}));
        pair.client.send(hello, SendOptions.defaults());
        byte[] packet = null;
        // Takes the client's first SendPacket event; orElseThrow fails the test if the events run
        // out first.
        while (packet == null) {
            if (pair.client.pollEvent().orElseThrow() instanceof SocketEvent.SendPacket(byte[] sent)) {
                packet = sent;
            }
        }
        var badChecksum = packet.clone();
        // Flips one bit of the checksum, which sits in bytes 8 to 11 of the common header.
        badChecksum[8] ^= 1;
        var chunkPastTheEnd = packet.clone();
        // Byte 14 is the high byte of the first chunk's length, so the length becomes at least
        // 0xff00, beyond the packet's end.
        chunkPastTheEnd[14] = (byte) 0xff;
        // Recomputes the CRC32c with the checksum field taken as four zero bytes and stores it
        // least significant byte first, so this copy fails on its chunk length, not its checksum.
        var crc = new CRC32C();
        crc.update(chunkPastTheEnd, 0, 8);
        crc.update(new byte[4]);
        crc.update(chunkPastTheEnd, 12, chunkPastTheEnd.length - 12);
        ByteBuffer.wrap(chunkPastTheEnd).order(ByteOrder.LITTLE_ENDIAN).putInt(8, (int) crc.getValue());

        // Eight bytes is shorter than the 12-byte common header.
        for (var bad : List.of(new byte[8], badChecksum, chunkPastTheEnd)) {
            pair.server.handleInput(bad);
        }
        pair.exchange();
        // Expects one PARSE_FAILED per bad packet; the message supplier prints every event if the
        // count is wrong.
        assertEquals(3, pair.serverEvents.stream().filter(e -> e instanceof SocketEvent.Error(var kind, var message)
                && kind == ErrorKind.PARSE_FAILED).count(), pair.serverEvents::toString);
        assertTrue(pair.server.nextMessage().isEmpty());

        // The intact packet still goes through afterwards, and the association stays CONNECTED.
        pair.server.handleInput(packet);
        pair.exchange();
        assertEquals(hello, pair.server.nextMessage().orElseThrow());
        assertEquals(SocketState.CONNECTED, pair.server.state());
    }

    @Test
    void unknownChunksAreReportedSkippedOrStopThePacketAsTheirUpperBitsSay() {
        var pair = new EnginePair(SctpOptions.defaults());
        // These four types share their low six bits and differ only in the top two, covering all
        // four combinations.
        for (int type : new int[]{0x3f, 0x7f, 0xbf, 0xff}) {
            // Uses the server's own verification tag, as a packet from its peer would carry.
            var packet = SctpPacket.builder(pair.server.verificationTag(), 5000, 5000, 1200)
                    .add(new UnknownChunk(type, 0, new byte[]{1, 2, 3, 4}))
                    .add(new HeartbeatRequestChunk(List.of(new HeartbeatInfoParameter(new byte[]{9, 9, 9, 9}))))
                    .build();
            pair.server.handleInput(packet);
            var sentChunkTypes = new ArrayList<Integer>();
            var reported = false;
            for (var event = pair.server.pollEvent(); event.isPresent(); event = pair.server.pollEvent()) {
                switch (event.get()) {
                    // Byte 12 is the type of the first chunk after the 12-byte common header; only
                    // that chunk of each sent packet is recorded.
                    case SocketEvent.SendPacket(byte[] sent) -> sentChunkTypes.add(sent[12] & 0xff);
                    case SocketEvent.Error(var kind, var message) -> reported |= kind == ErrorKind.PARSE_FAILED;
                    default -> fail("unexpected " + event.get());
                }
            }
            var what = "type 0x" + Integer.toHexString(type) + " sent " + sentChunkTypes;
            // With bit 0x40 set, the chunk is reported and an ERROR chunk goes back. With bit 0x80
            // set, the rest of the packet is processed, so the HEARTBEAT gets its ACK.
            assertEquals((type & 0x40) != 0, reported, what);
            assertEquals((type & 0x40) != 0, sentChunkTypes.contains(ErrorChunk.TYPE), what);
            assertEquals((type & 0x80) != 0, sentChunkTypes.contains(HeartbeatAckChunk.TYPE), what);
        }
        assertEquals(SocketState.CONNECTED, pair.server.state());
    }
}
