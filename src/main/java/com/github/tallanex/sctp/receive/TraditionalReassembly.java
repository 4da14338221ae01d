/*
 * Reassembles messages for streams without message interleaving, keeping separate per-stream state
 * for ordered and unordered delivery, created when a stream's first fragment arrives. Ordered
 * streams deliver messages strictly in stream sequence number order and track the next expected
 * number. Unordered streams deliver a message as soon as all its fragments are present. Fragments
 * are keyed by SSN then TSN, so pieces of one message sort together and touch only when their TSNs
 * are consecutive.
 */
package com.github.tallanex.sctp.receive;

import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.SuspendedAssociation;
import com.github.tallanex.sctp.association.HandoverReadiness;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.packet.SkippedStream;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.StreamSequenceNumber;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

final class TraditionalReassembly implements ReassemblyStrategy {

    /**
     * Linked maps keep first-seen order, which the handover lists follow.
     */
    private final LinkedHashMap<StreamId, OrderedStream> ordered;
    private final LinkedHashMap<StreamId, UnorderedStream> unordered;

    TraditionalReassembly() {
        this.ordered = new LinkedHashMap<>();
        this.unordered = new LinkedHashMap<>();
    }

    @Override
    public int add(TransmissionSequenceNumber tsn, DataFragment data, Consumer<Message> onReassembled) {
        var id = data.streamKey().id();
        if (data.streamKey().isOrdered()) {
            return ordered.computeIfAbsent(id, OrderedStream::new)
                    .add(tsn, data, onReassembled);
        } else {
            return unordered.computeIfAbsent(id, UnorderedStream::new)
                    .add(tsn, data, onReassembled);
        }
    }

    @Override
    public int handleForwardTsn(TransmissionSequenceNumber newCumulativeAck, List<? extends SkippedStream> skippedStreams, Consumer<Message> onReassembled) {
        int ret = 0;
        // Every unordered stream drops intervals starting at or below the new cumulative ack; null
        // is passed because UnorderedStream.eraseTo reads only the ack.
        for (var stream : unordered.values()) {
            ret += stream.eraseTo(newCumulativeAck, null, onReassembled);
        }

        for (var skippedStream : skippedStreams) {
            // Only ForwardTsn entries affect ordered streams. The stream is created if absent so
            // that its expected SSN can still advance.
            if (skippedStream instanceof SkippedStream.ForwardTsn fwd) {
                ret += ordered.computeIfAbsent(fwd.streamId(), OrderedStream::new)
                        .eraseTo(newCumulativeAck, skippedStream, onReassembled);
            }
        }

        return ret;
    }

    @Override
    public void resetStreams(List<StreamId> streams) {
        ordered.forEach((id, stream) -> {
            // An empty list resets every ordered stream. Unordered streams are left alone, since
            // their reset throws.
            if (streams.isEmpty() || streams.contains(id)) {
                stream.reset();
            }
        });
    }

    @Override
    public HandoverReadiness handoverReadiness() {
        var orderedHasUnassembled = ordered.values().stream()
                .anyMatch(OrderedStream::hasUnassembledChunks);
        var unorderedHasUnassembled = unordered.values().stream()
                .anyMatch(UnorderedStream::hasUnassembledChunks);

        return HandoverReadiness.STREAM_HAS_UNASSEMBLED_CHUNKS
                .and(orderedHasUnassembled || unorderedHasUnassembled);
    }

    @Override
    public List<SuspendedAssociation.OrderedStream> handoverOrderedStreams() {
        var state = new ArrayList<SuspendedAssociation.OrderedStream>();
        ordered.forEach((id, stream) ->
                stream.addToHandoverState(StreamKey.ordered(id), state));
        return state;
    }

    @Override
    public List<SuspendedAssociation.UnorderedStream> handoverUnorderedStreams() {
        var state = new ArrayList<SuspendedAssociation.UnorderedStream>();
        unordered.forEach((id, stream) ->
                stream.addToHandoverState(StreamKey.unordered(id), state));
        return state;
    }

    @Override
    public void restoreFromState(SuspendedAssociation state) {
        // Only ordered streams are rebuilt here; unordered entries in the state are not read.
        for (var stream : state.receive().orderedStreams()) {
            ordered.put(new StreamId(stream.id()), OrderedStream.fromState(stream));
        }
    }

    static final class OrderedStream {

        private final StreamId streamId;
        private IntervalList<TraditionalKey> intervals;
        /**
         * SSN of the next message to deliver; anything lower was already delivered or skipped.
         */
        private StreamSequenceNumber nextSsn;

        OrderedStream(StreamId streamId) {
            this.streamId = streamId;
            this.intervals = new IntervalList<>();
            this.nextSsn = new StreamSequenceNumber(0);
        }

        static OrderedStream fromState(SuspendedAssociation.OrderedStream state) {
            var stream = new OrderedStream(new StreamId(state.id()));
            stream.nextSsn = new StreamSequenceNumber((int) state.nextSsn());
            return stream;
        }

        /**
         * Keys sort by SSN first, so the front interval has the lowest SSN, and messages are
         * popped while it is complete and matches nextSsn. Example: nextSsn 3 with complete
         * intervals for SSN 3 and 4 delivers both and leaves nextSsn at 5. Returns the bytes
         * delivered.
         */
        private int tryToAssembleMessages(Consumer<Message> onReassembled) {
            int assembledBytes = 0;
            Interval<TraditionalKey> iv;
            while ((iv = intervals.popFrontIfCompleteAnd(i -> i.start.ssn().equals(nextSsn))) != null) {
                var payload = iv.collectPayload();
                assembledBytes += payload.length;
                onReassembled.accept(new Message(streamId, iv.ppid, ByteBuffer.wrap(payload).asReadOnlyBuffer()));
                nextSsn = nextSsn.plus(1);
            }

            return assembledBytes;
        }

        int add(TransmissionSequenceNumber tsn, DataFragment data, Consumer<Message> onReassembled) {
            // A fragment for an SSN already passed is dropped and adds nothing to the count.
            if (data.ssn().compareTo(nextSsn) < 0) {
                return 0;
            }

            // A whole message that is next in order bypasses the interval list, and the callback
            // counts it. The negative return subtracts only the bytes of queued messages it
            // unblocks.
            if (data.ssn().equals(nextSsn) && data.isBeginning() && data.isEnd()) {
                onReassembled.accept(new Message(streamId, data.ppid(), ByteBuffer.wrap(data.payload()).asReadOnlyBuffer()));
                nextSsn = nextSsn.plus(1);
                return -tryToAssembleMessages(onReassembled);
            }

            var key = new TraditionalKey(data.ssn(), tsn);
            var queuedBytes = data.payload().length;

            intervals.add(key, data);

            var assembled = tryToAssembleMessages(onReassembled);
            // Stored bytes minus bytes delivered from the list, which the callback re-adds.
            return queuedBytes - assembled;
        }

        int eraseTo(TransmissionSequenceNumber newCumulativeAck, SkippedStream skippedStream, Consumer<Message> onReassembled) {
            if (skippedStream instanceof SkippedStream.ForwardTsn fwd) {
                var ssn = fwd.ssn();
                // Drops every interval at or below the skipped SSN. Example: with nextSsn 2 and a
                // skipped SSN 4, SSNs 2 to 4 go, nextSsn becomes 5, and a complete SSN 5 is then
                // delivered.
                var removedBytes = intervals.retain(i -> i.start.ssn().compareTo(ssn) > 0);
                // nextSsn never moves backwards when the skipped SSN was already passed.
                if (ssn.compareTo(nextSsn) >= 0) {
                    nextSsn = ssn.plus(1);
                }
                removedBytes += tryToAssembleMessages(onReassembled);
                return removedBytes;
            }
            return 0;
        }

        void reset() {
            nextSsn = new StreamSequenceNumber(0);
            intervals = new IntervalList<>();
        }

        boolean hasUnassembledChunks() {
            return !intervals.isEmpty();
        }

        void addToHandoverState(StreamKey streamKey, List<SuspendedAssociation.OrderedStream> state) {
            state.add(new SuspendedAssociation.OrderedStream(streamKey.id().value(), nextSsn.value()));
        }

    }

    static final class UnorderedStream {

        private final StreamId streamId;
        private final IntervalList<TraditionalKey> intervals;

        UnorderedStream(StreamId streamId) {
            this.streamId = streamId;
            this.intervals = new IntervalList<>();
        }

        int add(TransmissionSequenceNumber tsn, DataFragment data, Consumer<Message> onReassembled) {
            if (data.isBeginning() && data.isEnd()) {
                onReassembled.accept(new Message(data.streamKey().id(), data.ppid(), ByteBuffer.wrap(data.payload()).asReadOnlyBuffer()));
                return 0;
            }

            // The SSN is fixed at 0 for unordered data, so intervals sort and join by TSN alone.
            var key = new TraditionalKey(new StreamSequenceNumber(0), tsn);
            var queuedBytes = data.payload().length;

            var idx = intervals.add(key, data);
            // Only the interval that received the fragment can have just become complete, so only
            // that index is checked.
            var iv = intervals.popIfComplete(idx);
            if (iv != null) {
                var payload = iv.collectPayload();
                onReassembled.accept(new Message(streamId, iv.ppid, ByteBuffer.wrap(payload).asReadOnlyBuffer()));
                return queuedBytes - payload.length;
            } else {
                return queuedBytes;
            }
        }

        int eraseTo(TransmissionSequenceNumber newCumulativeAck, SkippedStream skippedStream, Consumer<Message> onReassembled) {
            // Each interval is judged by its first TSN alone: anything starting at or below the
            // cumulative ack is dropped and its bytes returned.
            return intervals.retain(iv -> iv.start.tsn().compareTo(newCumulativeAck) > 0);
        }

        void reset() {
            throw new IllegalStateException("unordered streams are never reset");
        }

        boolean hasUnassembledChunks() {
            return !intervals.isEmpty();
        }

        void addToHandoverState(StreamKey streamKey, List<SuspendedAssociation.UnorderedStream> state) {
            state.add(new SuspendedAssociation.UnorderedStream(streamKey.id().value()));
        }

    }

    /**
     * next keeps the SSN and adds one to the TSN, so adjacent keys always share an SSN.
     */
    record TraditionalKey(StreamSequenceNumber ssn, TransmissionSequenceNumber tsn) implements ReassemblyKey<TraditionalKey> {
        @Override
        public TraditionalKey next() { return new TraditionalKey(ssn, tsn.plus(1)); }
        @Override
        public int compareTo(TraditionalKey other) {
            int bySsn = ssn.compareTo(other.ssn);
            return bySsn != 0 ? bySsn : tsn.compareTo(other.tsn);
        }
    }

}
