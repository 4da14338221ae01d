/*
 * Checks how ReassemblyQueue puts out-of-order fragments back together into whole messages and
 * counts the bytes it holds. Fragments go in through add together with their TSN. Finished
 * messages come out through nextMessage, which drain calls until it returns null. handleForwardTsn
 * drops skipped fragments and moves the expected sequence forward. DATA fragments are joined by
 * SSN and consecutive TSNs, I-DATA fragments by stream key, MID and FSN; queuedBytes,
 * remainingBytes and isAboveWatermark follow the payload bytes held.
 */
package com.github.tallanex.sctp.receive;

import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.packet.SkippedStream;
import com.github.tallanex.sctp.sequence.FragmentSequenceNumber;
import com.github.tallanex.sctp.sequence.MessageId;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.StreamSequenceNumber;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/// Reassembly of DATA (by SSN and TSN) and I-DATA (by MID and FSN) fragments into messages.
class ReassemblyQueueTest {

    /**
     * Bit flags that can be combined; 0 marks a middle fragment and BEGIN | END a whole message.
     */
    private static final int BEGIN = 1;
    private static final int END = 2;

    private static TransmissionSequenceNumber tsn(int value) {
        return new TransmissionSequenceNumber(value);
    }

    /// A DATA fragment: `flags` is a mix of [#BEGIN] and [#END].
    private static DataFragment data(StreamKey key, int ssn, int ppid, String text, int flags) {
        // DATA carries no MID or FSN, so both are fixed at 0.
        return new DataFragment(key, new StreamSequenceNumber(ssn), new MessageId(0), new FragmentSequenceNumber(0),
                new PayloadProtocolId(ppid), text.getBytes(StandardCharsets.UTF_8), (flags & BEGIN) != 0, (flags & END) != 0);
    }

    /// An I-DATA fragment; like on the wire, only the first fragment carries the PPID.
    private static DataFragment idata(StreamKey key, int mid, int fsn, int ppid, String text, int flags) {
        // I-DATA has no SSN, so it is 0; PPID becomes 0 on any fragment without BEGIN.
        return new DataFragment(key, new StreamSequenceNumber(0), new MessageId(mid), new FragmentSequenceNumber(fsn),
                new PayloadProtocolId((flags & BEGIN) != 0 ? ppid : 0), text.getBytes(StandardCharsets.UTF_8),
                (flags & BEGIN) != 0, (flags & END) != 0);
    }

    private static StreamKey ordered(int id) {
        return StreamKey.ordered(new StreamId(id));
    }

    private static StreamKey unordered(int id) {
        return StreamKey.unordered(new StreamId(id));
    }

    /// Drains the delivered messages as "stream/ppid/text".
    private static List<String> drain(ReassemblyQueue queue) {
        var out = new ArrayList<String>();
        Message message;
        while ((message = queue.nextMessage()) != null) {
            // Payload bytes are decoded as UTF-8 so that each message compares as a short string.
            out.add(message.streamId().value() + "/" + message.payloadProtocol().value() + "/"
                    + StandardCharsets.UTF_8.decode(message.payload()));
        }
        return out;
    }

    @Test
    void orderedStreamsDeliverBySsnWhateverOrderTheFragmentsArriveIn() {
        var queue = new ReassemblyQueue(10_000, false);
        queue.add(tsn(13), data(ordered(1), 1, 7, "second", BEGIN | END));
        queue.add(tsn(12), data(ordered(1), 0, 7, "c", END));
        queue.add(tsn(14), data(ordered(2), 0, 9, "other", BEGIN | END));
        // Stream 2 expects SSN 0 and has it whole, so it is delivered while stream 1 still waits
        // for its SSN 0.
        assertEquals(List.of("2/9/other"), drain(queue));
        queue.add(tsn(10), data(ordered(1), 0, 7, "a", BEGIN));
        // SSN 0 of stream 1 still lacks TSN 11.
        assertEquals(List.of(), drain(queue));
        // 6 bytes of "second", plus 1 of "c" and 1 of "a", make 8.
        assertEquals(8, queue.queuedBytes());
        queue.add(tsn(11), data(ordered(1), 0, 7, "b", 0));
        assertEquals(9, queue.queuedBytes());
        // SSN 0 is joined from TSNs 10 to 12, and then the SSN 1 that waited behind it is
        // released.
        assertEquals(List.of("1/7/abc", "1/7/second"), drain(queue));
        assertEquals(0, queue.queuedBytes());

        // An old SSN is dropped; SSNs go on in order through the 16-bit wrap.
        queue.add(tsn(15), data(ordered(1), 0, 7, "again", BEGIN | END));
        // The expected SSN is 2, and each step stays under half of 65536 ahead (2 → 20000 → 40000
        // → 65534), so it reaches 65535; a direct jump from 2 to 65534 would compare as earlier.
        for (var skipped : new int[] {20000, 40000, 65534}) {
            queue.handleForwardTsn(tsn(15), List.of(new SkippedStream.ForwardTsn(new StreamId(1), new StreamSequenceNumber(skipped))));
        }
        queue.add(tsn(17), data(ordered(1), 0, 7, "after", BEGIN | END));
        // SSN 0 now comes after the wrap and waits for 65535.
        assertEquals(List.of(), drain(queue));
        queue.add(tsn(16), data(ordered(1), 65535, 7, "before", BEGIN | END));
        assertEquals(List.of("1/7/before", "1/7/after"), drain(queue));
        assertEquals(0, queue.queuedBytes());
    }

    @Test
    void unorderedMessagesAreDeliveredWhenCompleteAndNeverJoinTheirNeighbours() {
        var queue = new ReassemblyQueue(10_000, false);
        // This ordered message never completes, yet it does not hold back the unordered messages
        // on stream 3.
        queue.add(tsn(1), data(ordered(3), 0, 1, "blocked", BEGIN));
        // Message "abc" has TSNs 20 to 22 and "de" 23 to 24; TSN 22 and 23 are adjacent.
        queue.add(tsn(22), data(unordered(3), 0, 5, "c", END));
        queue.add(tsn(23), data(unordered(3), 0, 6, "d", BEGIN));
        queue.add(tsn(20), data(unordered(3), 0, 5, "a", BEGIN));
        queue.add(tsn(25), data(unordered(3), 0, 8, "single", BEGIN | END));
        queue.add(tsn(24), data(unordered(3), 0, 6, "e", END));
        // Messages come out in the order they completed: "single" at TSN 25, then "de" once 24
        // arrives.
        assertEquals(List.of("3/8/single", "3/6/de"), drain(queue));
        queue.add(tsn(21), data(unordered(3), 0, 5, "b", 0));
        assertEquals(List.of("3/5/abc"), drain(queue));
        // The 7 bytes of the blocked ordered fragment are still held.
        assertEquals(7, queue.queuedBytes());
    }

    @Test
    void forwardTsnDropsSkippedFragmentsAndReleasesTheMessagesBehindThem() {
        var queue = new ReassemblyQueue(10_000, false);
        queue.add(tsn(30), data(ordered(1), 0, 1, "lost", BEGIN));
        queue.add(tsn(31), data(unordered(2), 0, 1, "gone", BEGIN));
        queue.add(tsn(33), data(ordered(1), 1, 1, "kept", BEGIN | END));
        queue.add(tsn(34), data(unordered(2), 0, 1, "late", BEGIN));
        // Four 4-byte payloads.
        assertEquals(16, queue.queuedBytes());

        // The new cumulative TSN 32 discards "lost" and "gone", and skipping SSN 0 of stream 1
        // releases SSN 1.
        queue.handleForwardTsn(tsn(32), List.of(new SkippedStream.ForwardTsn(new StreamId(1), new StreamSequenceNumber(0))));
        assertEquals(List.of("1/1/kept"), drain(queue));
        // Only "late" is held now.
        assertEquals(4, queue.queuedBytes());
        queue.add(tsn(35), data(unordered(2), 0, 1, "!", END));
        // TSNs 34 and 35 form the unordered message.
        assertEquals(List.of("2/1/late!"), drain(queue));
        assertEquals(0, queue.queuedBytes());
    }

    @Test
    void advertisedWindowShrinksToZeroAtTheWatermarkAndReopensAsMessagesAreRead() {
        var queue = new ReassemblyQueue(1000, false);
        queue.add(tsn(1), data(ordered(1), 0, 1, "x".repeat(880), BEGIN));
        // The figures fit a limit of 900 bytes: 900 − 880 = 20.
        assertEquals(20, queue.remainingBytes());
        assertFalse(queue.isAboveWatermark());
        // One more fragment may overshoot the watermark; the window then is 0, not negative.
        queue.add(tsn(2), data(ordered(1), 0, 1, "y".repeat(60), END));
        assertTrue(queue.isAboveWatermark());
        // 940 bytes are now held, over 900, so the window is clamped to 0.
        assertEquals(0, queue.remainingBytes());
        // A complete but unread message still counts towards the bytes held.
        assertEquals(1, queue.messagesReadyCount());
        queue.nextMessage();
        // Once the message is read nothing is held, and the window goes back to 900.
        assertEquals(900, queue.remainingBytes());
    }

    @Test
    void interleavedFragmentsOfSeveralMessagesJoinByMidAndFsn() {
        // Constructed with true for the I-DATA cases.
        var queue = new ReassemblyQueue(10_000, true);
        queue.add(tsn(1), idata(ordered(1), 1, 0, 51, "B1", BEGIN));
        queue.add(tsn(2), idata(unordered(1), 0, 1, 60, "y", 0));
        queue.add(tsn(3), idata(ordered(1), 0, 0, 50, "A1", BEGIN));
        // MID 1 is complete here but still waits behind MID 0; the unordered message still lacks
        // FSN 0.
        queue.add(tsn(4), idata(ordered(1), 1, 1, 51, "B2", END));
        queue.add(tsn(5), idata(unordered(1), 0, 2, 60, "z", END));
        assertEquals(List.of(), drain(queue));
        queue.add(tsn(6), idata(ordered(1), 0, 1, 50, "A2", END));
        // Delivery follows MID order, not the order in which fragments arrived.
        assertEquals(List.of("1/50/A1A2", "1/51/B1B2"), drain(queue));
        queue.add(tsn(7), idata(unordered(1), 0, 0, 60, "x", BEGIN));
        // The PPID 60 comes from the BEGIN fragment "x", which arrived last; "y" and "z" carry 0.
        assertEquals(List.of("1/60/xyz"), drain(queue));

        // I-FORWARD-TSN skips per stream key: ordered MID 0 of stream 3 and unordered MID 4 of stream 1.
        queue.add(tsn(8), idata(ordered(3), 0, 0, 1, "lost", BEGIN));
        queue.add(tsn(9), idata(unordered(1), 4, 0, 1, "gone", BEGIN));
        queue.add(tsn(10), idata(ordered(3), 1, 0, 1, "kept", BEGIN | END));
        // TSN 9 covers "lost" and "gone"; the skips name their own stream keys and MIDs.
        queue.handleForwardTsn(tsn(9), List.of(
                new SkippedStream.IForwardTsn(ordered(3), new MessageId(0)),
                new SkippedStream.IForwardTsn(unordered(1), new MessageId(4))));
        assertEquals(List.of("3/1/kept"), drain(queue));
        // Skipped fragments are dropped and "kept" is read, so nothing stays queued.
        assertEquals(0, queue.queuedBytes());
    }
}
