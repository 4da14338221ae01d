/*
 * Tests how SendQueue turns added messages into DataToSend fragments, one per produce call, each
 * no larger than the size it is given. Each test builds its own queue over the Events field, adds
 * messages with SendOptions, calls produce, and checks fragment flags, sequence numbers, the order
 * of streams, buffered amounts and the events raised. Events are read in order with nextEvent
 * until it returns null. Further tests cover interleaving with stream priorities, expiry by
 * lifetime, discard, reset and preparing a stream reset.
 */
package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.LifecycleId;
import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.association.Events;
import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.association.SendOptions;
import com.github.tallanex.sctp.timer.SocketTime;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/// Turning queued messages into fragments: sizes, sequence numbers, stream scheduling and buffered amounts.
class SendQueueTest {

    /**
     * Every add and produce uses this instant, or a later one made with plus, so the 10 ms
     * lifetimes can be passed on purpose.
     */
    private static final SocketTime NOW = SocketTime.of(Duration.ofSeconds(1));

    private final Events events = new Events();

    /**
     * Byte i of the payload is i cast to byte, so a reassembly with fragments out of order or lost
     * would fail the byte-for-byte comparison.
     */
    private static Message message(int stream, int size) {
        var payload = new byte[size];
        for (var i = 0; i < size; i++) {
            payload[i] = (byte) i;
        }
        return new Message(new StreamId(stream), new PayloadProtocolId(42), ByteBuffer.wrap(payload));
    }

    /// Produces fragments of at most `maxSize` bytes until the queue is empty, as "stream:mid:fsn" with B/E marks.
    private static List<String> produceAll(SendQueue queue, int maxSize) {
        var out = new ArrayList<String>();
        DataToSend chunk;
        // The loop ends at the first null from produce. A 250-byte message at size 100 yields
        // "1:0B", "1:0", "1:0E", and a 10-byte message yields one "BE" label.
        while ((chunk = queue.produce(NOW, maxSize)) != null) {
            var data = chunk.data();
            out.add(data.streamKey().id().value() + ":" + data.mid().value() + (data.isBeginning() ? "B" : "")
                    + (data.isEnd() ? "E" : ""));
        }
        return out;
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
    void messagesAreCutToTheGivenSizeWithSequenceNumbersPerStream() {
        var queue = new SendQueue(1000, SctpOptions.defaults(), events);
        var original = message(1, 2500);
        queue.add(NOW, original, SendOptions.defaults());
        queue.add(NOW, message(1, 10), SendOptions.defaults());
        queue.add(NOW, message(1, 10), SendOptions.builder().unordered(true).build());

        // Cutting 2500 bytes at 1000 gives fragments of 1000, 1000 and 500 with fsn 0, 1 and 2,
        // all with ssn 0. Joined, they equal the original payload.
        var whole = new ByteArrayOutputStream();
        var sizes = new ArrayList<Integer>();
        for (var i = 0; i < 3; i++) {
            var data = queue.produce(NOW, 1000).data();
            assertEquals(i == 0, data.isBeginning());
            assertEquals(i == 2, data.isEnd());
            assertEquals(i, data.fsn().value());
            assertEquals(0, data.ssn().value());
            assertEquals(42, data.ppid().value());
            sizes.add(data.payload().length);
            whole.writeBytes(data.payload());
        }
        assertEquals(List.of(1000, 1000, 500), sizes);
        assertArrayEquals(original.payload().array(), whole.toByteArray());

        // The second ordered message on stream 1 takes ssn 1 and mid 1. The unordered message is
        // numbered apart from the ordered ones, so its mid is 0.
        var second = queue.produce(NOW, 1000).data();
        assertEquals(1, second.ssn().value());
        assertEquals(1, second.mid().value());
        var unordered = queue.produce(NOW, 1000).data();
        assertTrue(unordered.streamKey().isUnordered());
        assertEquals(0, unordered.mid().value());
        assertNull(queue.produce(NOW, 1000));
        assertFalse(queue.hasDataToSend());
    }

    @Test
    void withoutInterleavingAMessageIsSentWholeBeforeTheNextStreamTakesItsTurn() {
        var queue = new SendQueue(1000, SctpOptions.defaults(), events);
        queue.add(NOW, message(1, 250), SendOptions.defaults());
        queue.add(NOW, message(2, 250), SendOptions.defaults());
        queue.add(NOW, message(1, 10), SendOptions.defaults());
        queue.add(NOW, message(2, 10), SendOptions.defaults());
        // The 250-byte message on stream 1 is produced to its end fragment before stream 2 starts.
        // After that the two short messages alternate between the streams.
        assertEquals(List.of("1:0B", "1:0", "1:0E", "2:0B", "2:0", "2:0E", "1:1BE", "2:1BE"), produceAll(queue, 100));
    }

    @Test
    void withInterleavingStreamsShareBandwidthByPriority() {
        var queue = new SendQueue(1000, SctpOptions.defaults(), events);
        queue.enableMessageInterleaving(true);
        queue.setPriority(new StreamId(1), 300);
        queue.setPriority(new StreamId(2), 100);
        queue.add(NOW, message(1, 20_000), SendOptions.defaults());
        queue.add(NOW, message(2, 20_000), SendOptions.defaults());
        var sent = new HashMap<Integer, Integer>(Map.of(1, 0, 2, 0));
        // With priorities 300 and 100, sixteen 1000-byte fragments split 3 to 1: 12 from stream 1
        // and 4 from stream 2.
        for (var i = 0; i < 16; i++) {
            var data = queue.produce(NOW, 1000).data();
            sent.merge(data.streamKey().id().value(), 1, Integer::sum);
        }
        assertEquals(Map.of(1, 12, 2, 4), sent);
    }

    @Test
    void bufferedAmountsFollowProducedExpiredAndDiscardedMessages() {
        var queue = new SendQueue(1000, SctpOptions.defaults(), events);
        var one = new StreamId(1);
        queue.setBufferedAmountLowThreshold(one, 100);
        queue.add(NOW, message(1, 300), SendOptions.defaults());
        queue.add(NOW, message(2, 50), SendOptions.builder().lifetime(Duration.ofMillis(10)).lifecycleId(LifecycleId.of(3)).build());
        queue.add(NOW, message(1, 40), SendOptions.defaults());
        // Stream 1 holds 300 + 40 = 340 bytes, and the 50-byte message on stream 2 brings the
        // total to 390.
        assertEquals(340, queue.bufferedAmount(one));
        assertEquals(390, queue.totalBufferedAmount());

        var later = NOW.plus(Duration.ofMillis(20));
        // Taking 200 of the 300 bytes leaves 140 on stream 1. That is still above the threshold of
        // 100, so no event is raised yet.
        queue.produce(later, 200);
        assertEquals(140, queue.bufferedAmount(one));
        assertNull(events.nextEvent());
        // The remaining 100 bytes go out, leaving 40 on stream 1. That is below 100, so
        // BufferedAmountLow is raised for stream 1.
        queue.produce(later, 200);
        assertEquals(new SocketEvent.BufferedAmountLow(one), events.nextEvent());
        // The expired message is dropped when its turn comes.
        assertEquals(40, queue.produce(later, 200).data().payload().length);
        // Dropping the expired 50 bytes empties stream 2. That gives its own BufferedAmountLow,
        // then Expired and End for the message's lifecycle id.
        assertEquals(List.of(new SocketEvent.BufferedAmountLow(new StreamId(2)),
                new SocketEvent.Lifecycle.Expired(LifecycleId.of(3)), new SocketEvent.Lifecycle.End(LifecycleId.of(3))), drainEvents());
        assertEquals(0, queue.totalBufferedAmount());

        // Discarding drops the unsent rest of the message at the head of the stream only.
        queue.add(later, message(1, 70), SendOptions.defaults());
        queue.add(later, message(1, 80), SendOptions.defaults());
        // Producing 50 of the 70-byte message leaves 20 + 80 = 100 on stream 1.
        var head = queue.produce(later, 50);
        // An id one past the head message matches nothing, so the amount stays at 100. Discarding
        // the head's id drops its unsent 20 bytes, leaving 80.
        queue.discard(one, head.messageId().plus(1));
        assertEquals(100, queue.bufferedAmount(one));
        queue.discard(one, head.messageId());
        assertEquals(80, queue.bufferedAmount(one));
        // The 80-byte message is next and fits in 200, so it comes whole with both begin and end
        // set.
        var next = queue.produce(later, 200).data();
        assertTrue(next.isBeginning() && next.isEnd());
        assertEquals(0, queue.totalBufferedAmount());
    }

    @Test
    void aMessagePartlySentBeforeItsLifetimeEndsIsStillProducedToItsEnd() {
        // Dropping the rest here would leave the peer a partial message that no FORWARD-TSN skips;
        // the retransmission queue abandons the whole message instead.
        var queue = new SendQueue(1000, SctpOptions.defaults(), events);
        queue.add(NOW, message(1, 300), SendOptions.builder().lifetime(Duration.ofMillis(10)).build());
        assertTrue(queue.produce(NOW, 200).data().isBeginning());
        // At 20 ms the 10 ms lifetime has passed, yet the last 100 bytes are still returned,
        // ending the message.
        var rest = queue.produce(NOW.plus(Duration.ofMillis(20)), 200);
        assertNotNull(rest);
        assertTrue(rest.data().isEnd());
    }

    @Test
    void aRestartSendsThePartlySentHeadMessageAgainFromItsFirstFragment() {
        var queue = new SendQueue(1000, SctpOptions.defaults(), events);
        queue.add(NOW, message(1, 10), SendOptions.defaults());
        queue.add(NOW, message(1, 300), SendOptions.defaults());
        // The first call sends the 10-byte message whole. The second gives the first 200-byte
        // fragment of mid 1.
        queue.produce(NOW, 200);
        assertEquals(1, queue.produce(NOW, 200).data().mid().value());
        queue.reset();
        // After reset, the partly sent message is numbered from zero again and fits whole in 1000
        // bytes.
        var again = queue.produce(NOW, 1000).data();
        assertTrue(again.isBeginning() && again.isEnd());
        assertEquals(List.of(0, 0, 0), List.of(again.mid().value(), again.ssn().value(), again.fsn().value()));
    }

    @Test
    void aStreamPendingResetIsReadyOnceItsPartlySentStreamingMessageExpires() {
        var queue = new SendQueue(1000, SctpOptions.defaults(), events);
        var one = new StreamId(1);
        var streaming = queue.addStreaming(NOW, one, new PayloadProtocolId(42), SendOptions.builder().lifetime(Duration.ofMillis(10)).build());
        queue.pushStreaming(streaming, new byte[100]);
        // Only a beginning fragment is produced from the 100 pushed bytes. The stream then holds a
        // partly sent message, so it is not ready to be reset.
        assertTrue(queue.produce(NOW, 1000).data().isBeginning());
        queue.prepareResetStream(one);
        assertFalse(queue.hasStreamsReadyToBeReset());

        var later = NOW.plus(Duration.ofMillis(20));
        // Past the lifetime, produce drops the streaming message and returns null, which makes
        // stream 1 ready to be reset.
        assertNull(queue.produce(later, 1000));
        assertTrue(queue.hasStreamsReadyToBeReset());
        // A message added meanwhile waits for the reset.
        queue.add(later, message(1, 10), SendOptions.defaults());
        // Stream 1 now waits for its reset, so the new 10-byte message is not produced.
        assertNull(queue.produce(later, 1000));
    }
}
