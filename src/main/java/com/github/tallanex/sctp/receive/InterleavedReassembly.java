/*
 * Reassembles data fragments into messages, keeping ordered and unordered streams in separate maps
 * whose entries are created on first use. Fragments are buffered in IntervalLists keyed by (mid,
 * fsn). Ordered streams deliver only the expected mid and then loop over later complete messages,
 * while unordered streams deliver whichever message completes. Each add returns the net change in
 * buffered bytes, positive when bytes are queued and negative when earlier-queued bytes are
 * released. Forward TSN handling drops buffered messages up to a skipped mid, and the handover
 * methods export and restore the per-stream progress.
 */
package com.github.tallanex.sctp.receive;

import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.SuspendedAssociation;
import com.github.tallanex.sctp.association.HandoverReadiness;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.packet.SkippedStream;
import com.github.tallanex.sctp.sequence.FragmentSequenceNumber;
import com.github.tallanex.sctp.sequence.MessageId;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Message Interleaving reassembly: ordered and unordered streams are tracked separately,
 * both keyed by {@link InterleavedKey} ({@code (mid, fsn)}).
 */
final class InterleavedReassembly implements ReassemblyStrategy {

    /**
     * Interleaved key: {@code (mid, fsn)}. Used for both ordered and unordered streams.
     */
    record InterleavedKey(MessageId mid, FragmentSequenceNumber fsn) implements ReassemblyKey<InterleavedKey> {
        @Override
        public InterleavedKey next() { return new InterleavedKey(mid, fsn.plus(1)); }

        @Override
        public int compareTo(InterleavedKey o) {
            int cmp = mid.compareTo(o.mid);
            return (cmp != 0) ? cmp : fsn.compareTo(o.fsn);
        }
    }

    private static final class OrderedStream {
        private final StreamId streamId;
        private final IntervalList<InterleavedKey> intervals;
        /**
         * This is the mid of the next message to deliver, and add discards fragments with a lower
         * mid.
         */
        private MessageId nextMid;

        private OrderedStream(StreamId streamId, MessageId nextMid) {
            this.streamId = streamId;
            this.intervals = new IntervalList<>();
            this.nextMid = nextMid;
        }

        private int tryAssembleNext(Consumer<Message> onReassembled) {
            int assembledBytes = 0;
            Interval<InterleavedKey> iv;
            // Only a complete front interval belonging to nextMid is popped, so delivery stops at
            // the first missing message.
            while ((iv = intervals.popFrontIfCompleteAnd(i -> i.start.mid().equals(nextMid))) != null) {
                var payload = iv.collectPayload();
                assembledBytes += payload.length;
                onReassembled.accept(new Message(streamId, iv.ppid, ByteBuffer.wrap(payload).asReadOnlyBuffer()));
                nextMid = nextMid.plus(1);
            }
            return assembledBytes;
        }

        private int add(DataFragment data, Consumer<Message> onReassembled) {
            // A mid below nextMid was already delivered or skipped, so the fragment is dropped
            // with no change in buffered bytes.
            if (data.mid().compareTo(nextMid) < 0) return 0;

            // An unfragmented expected message is delivered without being buffered, and the result
            // is minus the bytes freed by later messages that become deliverable.
            if (data.mid().equals(nextMid) && data.isBeginning() && data.isEnd()) {
                onReassembled.accept(new Message(streamId, data.ppid(), ByteBuffer.wrap(data.payload()).asReadOnlyBuffer()));
                nextMid = nextMid.plus(1);
                return -tryAssembleNext(onReassembled);
            }

            var key = new InterleavedKey(data.mid(), data.fsn());
            var queuedBytes = data.payload().length;
            intervals.add(key, data);
            var assembled = tryAssembleNext(onReassembled);
            // Queuing 100 bytes that complete a buffered 300-byte message returns 100 - 300 =
            // -200.
            return queuedBytes - assembled;
        }
    }

    private static final class UnorderedStream{
        private final StreamId streamId;
        private final IntervalList<InterleavedKey> intervals;

        private UnorderedStream(StreamId streamId) {
            this.streamId = streamId;
            this.intervals = new IntervalList<>();
        }

        private int add(DataFragment data, Consumer<Message> onReassembled) {
            // A single-fragment unordered message is delivered at once, whatever its mid.
            if (data.isBeginning() && data.isEnd()) {
                onReassembled.accept(new Message(data.streamKey().id(), data.ppid(), ByteBuffer.wrap(data.payload()).asReadOnlyBuffer()));
                return 0;
            }

            var key = new InterleavedKey(data.mid(), data.fsn());
            var queuedBytes = data.payload().length;
            var idx = intervals.add(key, data);

            // Only the interval just added to can have become complete.
            var iv = intervals.popIfComplete(idx);
            if (iv != null) {
                var payload = iv.collectPayload();
                onReassembled.accept(new Message(streamId, iv.ppid, ByteBuffer.wrap(payload).asReadOnlyBuffer()));
                return queuedBytes - payload.length;
            } else {
                return queuedBytes;

            }
        }
    }

    private final LinkedHashMap<StreamId, OrderedStream> ordered = new LinkedHashMap<>();
    private final LinkedHashMap<StreamId, UnorderedStream> unordered = new LinkedHashMap<>();

    @Override
    public int add(TransmissionSequenceNumber tsn, DataFragment data, Consumer<Message> onReassembled) {
        if (data.streamKey().isOrdered()) {
            // A stream seen for the first time expects mid 0.
            return ordered.computeIfAbsent(data.streamKey().id(), streamId -> new OrderedStream(streamId, new MessageId(0))).add(data, onReassembled);
        } else {
            return unordered.computeIfAbsent(data.streamKey().id(), UnorderedStream::new).add(data, onReassembled);
        }
    }

    @Override
    public int handleForwardTsn(TransmissionSequenceNumber newCumulativeAck, List<? extends SkippedStream> skippedStreams, Consumer<Message> onReassembled) {
        var releasedBytes = 0;
        for (var skippedStream : skippedStreams) {
            // Only IForwardTsn entries are handled, and other SkippedStream kinds are ignored.
            if (skippedStream instanceof SkippedStream.IForwardTsn(StreamKey streamKey, MessageId mid)) {
                if (streamKey.isOrdered()) {
                    var stream = ordered.computeIfAbsent(streamKey.id(), id -> new OrderedStream(id, new MessageId(0)));
                    // Intervals whose message starts at or below mid are discarded.
                    releasedBytes += stream.intervals.retain(iv -> iv.start.mid().compareTo(mid) > 0);
                    // nextMid only moves forward and is never moved back.
                    if (stream.nextMid.compareTo(mid) <= 0) {
                        stream.nextMid = mid.plus(1);
                    }
                    // Messages after the skipped one may now be deliverable.
                    releasedBytes += stream.tryAssembleNext(onReassembled);
                } else {
                    var stream = unordered.computeIfAbsent(streamKey.id(), UnorderedStream::new);
                    releasedBytes += stream.intervals.retain(iv -> iv.start.mid().compareTo(mid) > 0);
                }
            }
        }
        return releasedBytes;
    }

    @Override
    public void resetStreams(List<StreamId> streams) {
        // An empty list resets every ordered stream. Unordered streams and buffered intervals are
        // left as they are.
        if (streams.isEmpty()) {
            for (var stream : ordered.values()) {
                stream.nextMid = new MessageId(0);
            }
        } else {
            for (var id : streams) {
                var stream = ordered.get(id);
                if (stream != null) {
                    stream.nextMid = new MessageId(0);
                }
            }
        }
    }

    @Override
    public HandoverReadiness handoverReadiness() {
        var hasOrderedChunks = ordered.values().stream().anyMatch(s -> !s.intervals.isEmpty());
        var hasUnorderedChunks = unordered.values().stream().anyMatch(s -> !s.intervals.isEmpty());
        // Handover is not ready while any stream holds part of a message.
        return HandoverReadiness.STREAM_HAS_UNASSEMBLED_CHUNKS.and(hasOrderedChunks | hasUnorderedChunks);
    }

    @Override
    public List<SuspendedAssociation.OrderedStream> handoverOrderedStreams() {
        var streams = new ArrayList<SuspendedAssociation.OrderedStream>();
        for (Map.Entry<StreamId, OrderedStream> entry : ordered.entrySet()) {
            // nextMid is exported as an unsigned value in the nextSsn field.
            streams.add(new SuspendedAssociation.OrderedStream(entry.getKey().value(), Integer.toUnsignedLong(entry.getValue().nextMid.value())));
        }
        return streams;
    }

    @Override
    public List<SuspendedAssociation.UnorderedStream> handoverUnorderedStreams() {
        var streams = new ArrayList<SuspendedAssociation.UnorderedStream>();
        for (var streamId : unordered.keySet()) {
            streams.add(new SuspendedAssociation.UnorderedStream(streamId.value()));
        }
        return streams;
    }

    @Override
    public void restoreFromState(SuspendedAssociation state) {
        for (var os : state.receive().orderedStreams()) {
            var sid = new StreamId(os.id());
            // The cast keeps the low 32 bits of the stored unsigned value.
            ordered.put(sid, new OrderedStream(sid, new MessageId((int) os.nextSsn())));
        }
        for (var us : state.receive().unorderedStreams()) {
            var sid = new StreamId(us.id());
            unordered.put(sid, new UnorderedStream(sid));
        }
    }
}
