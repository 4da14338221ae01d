package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.LifecycleId;
import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.association.Events;
import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.packet.chunk.ForwardTsnChunk;
import com.github.tallanex.sctp.packet.chunk.SackChunk;
import com.github.tallanex.sctp.sequence.FragmentSequenceNumber;
import com.github.tallanex.sctp.sequence.MessageId;
import com.github.tallanex.sctp.sequence.OutgoingMessageId;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.StreamSequenceNumber;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import com.github.tallanex.sctp.timer.SocketTime;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/// Acknowledgement, retransmission and congestion control on the sending side (RFC 9260 6 and 7,
/// RFC 3758).
class RetransmissionQueueTest {

    private static final int MTU = 1200;
    /// Room for DATA in one packet of MTU bytes after the common header.
    private static final int ROOM = 1188;
    /// A 1000-byte payload takes 1016 bytes with its DATA chunk header.
    private static final int CHUNK = 1016;
    private static final SctpOptions OPTIONS = SctpOptions.builder().mtu(MTU).rtoInitial(Duration.ofMillis(200)).build();

    private final Events events = new Events();
    private final Producer producer = new Producer();

    /// Hands out queued fragments while they fit, and records the messages it was told to discard.
    private static final class Producer implements ChunkProducer {
        final ArrayDeque<DataToSend> pending = new ArrayDeque<>();
        final List<MessageRef> discarded = new ArrayList<>();
        int nextMessageId;

        @Override
        public DataToSend produce(int maxSize, List<MessageRef> discard) {
            discarded.addAll(discard);
            var next = pending.peekFirst();
            return next == null || next.data().payload().length > maxSize ? null : pending.pollFirst();
        }

        /// Queues one fragment of message `messageId` on ordered stream `stream`.
        void fragment(int messageId, int stream, int ssn, boolean end, int maxRetransmissions, LifecycleId lifecycleId) {
            var data = new DataFragment(StreamKey.ordered(new StreamId(stream)), new StreamSequenceNumber(ssn),
                    new MessageId(0), new FragmentSequenceNumber(0), new PayloadProtocolId(53), new byte[1000], true, end);
            pending.addLast(new DataToSend(new OutgoingMessageId(messageId), data, maxRetransmissions,
                    SocketTime.infiniteFuture(), lifecycleId));
        }

        void messages(int count) {
            for (var i = 0; i < count; i++) {
                fragment(nextMessageId, 1, nextMessageId, true, 0xFFFF, null);
                nextMessageId++;
            }
        }
    }

    private static SocketTime at(long millis) {
        return SocketTime.of(Duration.ofMillis(millis));
    }

    private static TransmissionSequenceNumber tsn(int value) {
        return new TransmissionSequenceNumber(value);
    }

    /// A SACK with gap blocks given as start, end offset pairs.
    private static SackChunk sack(int cumulativeTsn, int... gaps) {
        var blocks = new ArrayList<SackChunk.GapAckBlock>();
        for (var i = 0; i < gaps.length; i += 2) {
            blocks.add(new SackChunk.GapAckBlock(gaps[i], gaps[i + 1]));
        }
        return new SackChunk(tsn(cumulativeTsn), 1_000_000, blocks, List.of());
    }

    private List<Integer> send(RetransmissionQueue queue, SocketTime now) {
        var sent = new ArrayList<Integer>();
        List<SentChunk> chunks;
        while (!(chunks = queue.getChunksToSend(now, ROOM, producer)).isEmpty()) {
            chunks.forEach(chunk -> sent.add(chunk.tsn().value()));
        }
        return sent;
    }

    /// The FORWARD-TSN as "newCumulativeTsn skips stream/ssn ...".
    private static String forwardTsn(RetransmissionQueue queue) {
        var chunk = (ForwardTsnChunk) queue.createForwardTsn();
        var out = new StringBuilder(chunk.newCumulativeTsn() + " skips");
        for (var skipped : chunk.skippedStreams()) {
            out.append(' ').append(skipped.streamId().value()).append('/').append(skipped.ssn());
        }
        return out.toString();
    }

    private List<SocketEvent> drainEvents() {
        var out = new ArrayList<SocketEvent>();
        SocketEvent event;
        while ((event = events.nextEvent()) != null) {
            out.add(event);
        }
        return out;
    }

    @Test
    void sackAcksDataMeasuresRttAndGrowsTheWindowInSlowStart() {
        var queue = new RetransmissionQueue(events, tsn(100), 1_000_000, OPTIONS, true, false);
        producer.fragment(0, 1, 0, true, 0xFFFF, LifecycleId.of(5));
        producer.messages(20);
        // The initial window of 10 MTUs holds 11 chunks.
        assertEquals(List.of(100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110), send(queue, at(0)));
        assertEquals(11 * CHUNK, queue.unackedPacketBytes());
        assertEquals(at(200), queue.nextTimeout());
        drainEvents();

        var result = assertInstanceOf(RetransmissionQueue.SackResult.Valid.class, queue.handleSack(at(80), sack(103)));
        assertEquals(Duration.ofMillis(80), result.rtt());
        assertTrue(result.resetErrorCounter());
        assertEquals(List.of(new SocketEvent.Lifecycle.Delivered(LifecycleId.of(5)), new SocketEvent.Lifecycle.End(LifecycleId.of(5))),
                drainEvents());
        // Slow start: cwnd grows by min(bytes acked, MTU) and T3-rtx restarts for what is left.
        assertEquals(10 * MTU + MTU, queue.cwnd());
        assertEquals(7 * CHUNK, queue.unackedPacketBytes());
        assertEquals(at(280), queue.nextTimeout());

        // Gap blocks give no RTT sample; a SACK behind the cumulative TSN or beyond what was sent is dropped.
        result = assertInstanceOf(RetransmissionQueue.SackResult.Valid.class, queue.handleSack(at(90), sack(103, 2, 3)));
        assertNull(result.rtt());
        assertEquals(5 * CHUNK, queue.unackedPacketBytes());
        assertEquals(10 * MTU + MTU, queue.cwnd());
        assertInstanceOf(RetransmissionQueue.SackResult.Invalid.class, queue.handleSack(at(95), sack(102)));
        assertInstanceOf(RetransmissionQueue.SackResult.Invalid.class, queue.handleSack(at(95), sack(111)));

        // The peer's window caps what may be in flight.
        queue.handleSack(at(100), new SackChunk(tsn(103), 2 * 1000, List.of(), List.of()));
        assertEquals(List.of(), send(queue, at(100)));
        queue.handleSack(at(110), new SackChunk(tsn(110), 3 * 1000, List.of(), List.of()));
        assertEquals(List.of(111, 112), send(queue, at(110)));
    }

    @Test
    void congestionAvoidanceGrowsTheWindowByOneMtuPerWindowAcked() {
        // ssthresh starts at the peer's initial window: 8000 bytes puts the 12000-byte cwnd above it.
        var queue = new RetransmissionQueue(events, tsn(0), 8000, OPTIONS, true, false);
        queue.handleSack(at(0), sack(-1));
        producer.messages(40);
        assertEquals(11, send(queue, at(0)).size());
        queue.handleSack(at(10), sack(5));
        assertEquals(10 * MTU, queue.cwnd());
        assertEquals(6, send(queue, at(10)).size());
        queue.handleSack(at(20), sack(11));
        assertEquals(11 * MTU, queue.cwnd());
    }

    @Test
    void threeMissReportsTriggerOneFastRetransmitAndHalveTheWindowOnce() {
        var queue = new RetransmissionQueue(events, tsn(1000), 1_000_000, OPTIONS, true, false);
        producer.messages(10);
        send(queue, at(0));
        queue.handleSack(at(10), sack(1000, 2, 2));
        var cwnd = queue.cwnd();
        // Only a newly acked TSN above the hole counts as a miss report (HTNA, RFC 9260 7.2.4).
        queue.handleSack(at(11), sack(1000, 2, 2));
        queue.handleSack(at(12), sack(1000, 2, 3));
        assertFalse(queue.hasDataToBeFastRetransmitted());
        queue.handleSack(at(13), sack(1000, 2, 4));
        assertTrue(queue.hasDataToBeFastRetransmitted());
        assertEquals(Math.max(cwnd / 2, 4 * MTU), queue.cwnd());
        var retransmitted = queue.getChunksForFastRetransmit(at(14), ROOM);
        assertEquals(List.of(tsn(1001)), retransmitted.stream().map(SentChunk::tsn).toList());
        assertFalse(queue.hasDataToBeFastRetransmitted());

        // A further loss during fast recovery is retransmitted without another cut.
        cwnd = queue.cwnd();
        queue.handleSack(at(20), sack(1000, 2, 4, 6, 6));
        queue.handleSack(at(21), sack(1000, 2, 4, 6, 7));
        queue.handleSack(at(22), sack(1000, 2, 4, 6, 8));
        assertEquals(cwnd, queue.cwnd());
        assertTrue(queue.canSendData());
        assertFalse(queue.hasDataToBeFastRetransmitted());
        // Acked before it was resent: it is not sent again.
        queue.handleSack(at(30), sack(1009));
        assertFalse(queue.canSendData());
        assertEquals(0, queue.unackedItems());
        assertNull(queue.nextTimeout());
    }

    @Test
    void retransmissionTimeoutCollapsesTheWindowAndResendsOldestFirst() {
        var queue = new RetransmissionQueue(events, tsn(0), 1_000_000, OPTIONS, true, false);
        producer.messages(5);
        send(queue, at(0));
        assertFalse(queue.handleTimeout(at(199)));
        assertTrue(queue.handleTimeout(at(200)));
        // RFC 9260 7.2.3: cwnd is one MTU, ssthresh max(cwnd / 2, 4 MTU); the timer backs off.
        assertEquals(MTU, queue.cwnd());
        assertEquals(at(600), queue.nextTimeout());
        assertEquals(0, queue.unackedItems());
        assertEquals(List.of(0), send(queue, at(200)));

        // The ack of a retransmitted chunk gives no RTT sample (Karn); slow start resumes.
        var result = assertInstanceOf(RetransmissionQueue.SackResult.Valid.class, queue.handleSack(at(300), sack(0)));
        assertNull(result.rtt());
        assertEquals(MTU + CHUNK, queue.cwnd());
        queue.updateRto(Duration.ofMillis(100));
        assertEquals(List.of(1, 2), send(queue, at(300)));
        queue.handleSack(at(310), sack(2));
        assertEquals(at(410), queue.nextTimeout());
    }

    @Test
    void abandonedMessagesAreSkippedWithForwardTsn() {
        var queue = new RetransmissionQueue(events, tsn(0), 1_000_000, OPTIONS, true, false);
        // PR-SCTP with no retransmission allowed, on an SSN past half the 16-bit space.
        producer.fragment(0, 1, 40000, true, 0, LifecycleId.of(9));
        producer.fragment(1, 1, 40001, true, 0xFFFF, null);
        producer.fragment(2, 2, 7, true, 0xFFFF, null);
        producer.fragment(3, 2, 8, true, 0xFFFF, null);
        producer.fragment(4, 3, 5, false, 0xFFFF, null);
        send(queue, at(0));
        queue.handleSack(at(10), sack(-1, 2, 2));
        queue.handleSack(at(11), sack(-1, 2, 3));
        queue.handleSack(at(12), sack(-1, 2, 4));
        assertFalse(queue.hasDataToBeFastRetransmitted());
        assertTrue(queue.shouldSendForwardTsn(at(12)));
        assertEquals("0 skips 1/40000", forwardTsn(queue));
        drainEvents();
        queue.handleSack(at(20), sack(3));
        assertEquals(List.of(new SocketEvent.Lifecycle.MaybeExpired(LifecycleId.of(9)), new SocketEvent.Lifecycle.End(LifecycleId.of(9))),
                drainEvents());
        assertFalse(queue.shouldSendForwardTsn(at(20)));

        // A message whose end was never sent gets an abandoned end fragment, and the rest is discarded.
        queue.abandonMessage(new OutgoingMessageId(4), StreamKey.ordered(new StreamId(3)), new StreamSequenceNumber(5), new MessageId(0));
        assertEquals(tsn(6), queue.nextTsn());
        assertEquals(0, queue.unackedItems());
        send(queue, at(21));
        assertEquals(List.of(new MessageRef(new StreamId(3), new OutgoingMessageId(4))), producer.discarded);
        assertEquals("5 skips 3/5", forwardTsn(queue));
    }
}
