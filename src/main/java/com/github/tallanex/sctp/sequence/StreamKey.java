/*
 * Pairs a stream id with a delivery mode, so one stream gives separate ordered and unordered keys;
 * keys sort with every ordered key before every unordered key.
 */
package com.github.tallanex.sctp.sequence;

import com.github.tallanex.sctp.StreamId;

import java.util.Objects;

public record StreamKey(
        boolean unordered,
        StreamId id
) implements Comparable<StreamKey> {

    /**
     * A null id is rejected here, so every key carries a stream id.
     */
    public StreamKey {
        Objects.requireNonNull(id, "id");
    }

    public static StreamKey ordered(StreamId streamId) {
        return new StreamKey(false, streamId);
    }

    public static StreamKey unordered(StreamId streamId) {
        return new StreamKey(true, streamId);
    }

    public boolean isOrdered() {
        return !unordered;
    }

    public boolean isUnordered() {
        return unordered;
    }

    @Override
    public int compareTo(StreamKey other) {
        // When the modes differ, the unordered key is the greater; otherwise Integer.compare on
        // the id values decides.
        if (unordered != other.unordered) {
            return unordered ? 1 : -1;
        }
        return Integer.compare(id.value(), other.id.value());
    }

    @Override
    public String toString() {
        return (unordered ? "Unordered(" : "Ordered(") + id.value() + ")";
    }
}
