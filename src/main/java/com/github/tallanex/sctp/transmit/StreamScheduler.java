/*
 * Decides which outgoing stream sends the next chunk, using round robin or weighted fair queuing
 * ordered by virtual times. Callers report each stream's pending bytes with setBytesRemaining, ask
 * peek for a candidate, then report the bytes actually sent with accept. A round-robin stream
 * keeps the turn after accept until it drains, while a weighted stream gives it up so the next
 * peek rescans every stream. The active list, the current stream and the system virtual time are
 * shared by these calls, and the virtual time returns to zero once no stream is left.
 */
package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.StreamId;

import java.util.ArrayList;
import java.util.List;

final class StreamScheduler {
    /**
     * Multiplies bytes before dividing by weight so integer division keeps resolution; 1200 bytes
     * at weight 3 gives 400,000,000.
     */
    private static final long WFQ_VT_PRECISION = 1_000_000L;

    record Candidate(StreamId streamId, int bytes) {
    }

    private final int maxPayloadBytes;
    private final List<ActiveStream> activeStreams;

    private StreamId currentStream;
    /**
     * Set to the virtual time of the last accepted chunk; new streams start here instead of at
     * zero.
     */
    private long systemVirtualTime;

    StreamScheduler(int maxPayloadBytes) {
        this.maxPayloadBytes = maxPayloadBytes;
        this.currentStream = null;
        this.systemVirtualTime = 0;
        this.activeStreams = new ArrayList<>();
    }

    /**
     * Zero bytes drops the stream. Otherwise the parameters are replaced on every call, and the
     * finish time is recomputed from the current start for a chunk of at most maxPayloadBytes; a
     * round-robin stream starting at 5 gets finish time 6.
     */
    void setBytesRemaining(StreamId streamId, int bytesRemaining, int priority, boolean interleave) {
        if (bytesRemaining == 0) {
            removeStream(streamId);
            return;
        }
        var stream = findStream(streamId);
        if (stream == null) {
            stream = new ActiveStream(streamId, systemVirtualTime);
            activeStreams.add(stream);
        }
        stream.parameters = interleave
                ? new SchedulingParameters.WeightedFairQueuing(priority)
                : SchedulingParameters.ROUND_ROBIN;
        stream.bytesRemaining = bytesRemaining;
        stream.scheduleNextChunk(Math.min(stream.bytesRemaining, maxPayloadBytes));
    }

    /**
     * Keeps the current stream while it is still tracked, otherwise scans every stream for the
     * smallest by compareTo; returns null when nothing is active.
     */
    Candidate peek(int effectiveMaxSize) {
        var selected = currentStream != null ? findStream(currentStream) : null;
        if (selected == null) {
            for (var s : activeStreams) {
                if (selected == null || s.compareTo(selected) < 0) {
                    selected = s;
                }
            }
        }
        if (selected == null) {
            return null;
        }
        return new Candidate(selected.streamId, Math.min(selected.bytesRemaining, effectiveMaxSize));
    }

    /**
     * The system virtual time jumps to the stream's new start time, so streams added later compete
     * from that point.
     */
    void accept(StreamId streamId, int bytes) {
        var stream = findStream(streamId);
        if (stream == null) {
            throw new IllegalStateException("accept called on untracked stream_id");
        }
        this.currentStream = streamId;
        this.systemVirtualTime = stream.consumeBytes(bytes, maxPayloadBytes);
        if (stream.bytesRemaining == 0) {
            removeStream(streamId);
        } else if (stream.parameters instanceof SchedulingParameters.WeightedFairQueuing) {
            currentStream = null;
        }
    }

    /**
     * List order does not matter because peek compares every entry.
     */
    private void removeStream(StreamId streamId) {
        // Swap with the last element and drop the tail instead of shifting
        for (var i = 0; i < activeStreams.size(); i++) {
            if (activeStreams.get(i).streamId.equals(streamId)) {
                var last = activeStreams.size() - 1;
                activeStreams.set(i, activeStreams.get(last));
                activeStreams.remove(last);
                break;
            }
        }
        if (streamId.equals(currentStream)) {
            currentStream = null;
        }
        if (activeStreams.isEmpty()) {
            systemVirtualTime = 0;
        }
    }

    private ActiveStream findStream(StreamId streamId) {
        for (var s : activeStreams) {
            if (s.streamId.equals(streamId)) {
                return s;
            }
        }
        return null;
    }

    private sealed interface SchedulingParameters {
        final static RoundRobin ROUND_ROBIN = new RoundRobin();

        record RoundRobin() implements SchedulingParameters {

        }
        
        record WeightedFairQueuing(int weight) implements SchedulingParameters {

        }
    }

    private static final class ActiveStream implements Comparable<ActiveStream> {
        final StreamId streamId;
        SchedulingParameters parameters;
        long virtualStartTime;
        long virtualFinishTime;
        int bytesRemaining;

        ActiveStream(StreamId streamId, long systemVirtualTime) {
            this.streamId = streamId;
            this.parameters = SchedulingParameters.ROUND_ROBIN;
            this.virtualStartTime = systemVirtualTime;
            this.virtualFinishTime = 0;
            this.bytesRemaining = 0;
        }

        @Override
        public int compareTo(ActiveStream other) {
            // Ties on finish time fall back to stream id, so equal streams are always picked in
            // the same order.
            var cmp = Long.compareUnsigned(virtualFinishTime, other.virtualFinishTime);
            if (cmp != 0) {
                return cmp;
            }
            return streamId.compareTo(other.streamId);
        }

        // Round robin advances by one per chunk; WFQ advances by size scaled inversely to weight
        long calculateVt(int chunkSize) {
            var vtIncrement = switch (parameters) {
                case SchedulingParameters.RoundRobin _ -> 1;
                // A weight below 1 is treated as 1, which keeps the divisor nonzero.
                case SchedulingParameters.WeightedFairQueuing(var weight) -> (WFQ_VT_PRECISION * chunkSize) / Math.max(weight, 1);
            };
            return virtualStartTime + vtIncrement;
        }

        void scheduleNextChunk(int chunkSize) {
            this.virtualFinishTime = calculateVt(chunkSize);
        }

        /**
         * Uses the bytes actually sent, which can differ from the scheduled chunk. At weight 2,
         * start 0 and 1000 bytes, the new time is 500,000,000. Excess bytes clamp the remainder to
         * zero, and no next chunk is scheduled then.
         */
        long consumeBytes(int bytes, int maxPayloadBytes) {
            var newCurrentVt = calculateVt(bytes);
            this.bytesRemaining = this.bytesRemaining >= bytes ? this.bytesRemaining - bytes : 0;
            this.virtualStartTime = newCurrentVt;
            if (this.bytesRemaining > 0) {
                scheduleNextChunk(Math.min(this.bytesRemaining, maxPayloadBytes));
            }
            return newCurrentVt;
        }
    }
}
