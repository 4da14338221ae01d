/*
 * Wraps a stream number, held in an int, that must fit an unsigned 16-bit field.
 */
package com.github.tallanex.sctp;

public record StreamId(int value) implements Comparable<StreamId> {
    public StreamId(int value) {
        // Accepts 0 through 65535, so 65536 or -1 throws.
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException("value must be an unsigned 16-bit integer: " + value);
        }
        this.value = value;
    }

    public static StreamId of(int value) {
        return new StreamId(value);
    }

    /**
     * Orders by numeric value, so sorting gives ascending stream numbers.
     */
    @Override
    public int compareTo(StreamId other) {
        return Integer.compare(value, other.value);
    }
}
