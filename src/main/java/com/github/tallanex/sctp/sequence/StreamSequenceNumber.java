/*
 * A 16-bit stream sequence number that wraps in both directions and is ordered by 16-bit serial
 * comparison.
 */
package com.github.tallanex.sctp.sequence;

public record StreamSequenceNumber(
        int value
) implements Comparable<StreamSequenceNumber>{
    /**
     * Masking keeps value in 0..65535, so 0 minus 1 gives 65535, and compareSerial16's u16
     * assertions hold.
     */
    public StreamSequenceNumber {
        value &= 0xFFFF;
    }

    public StreamSequenceNumber plus(int i) {
        return new StreamSequenceNumber(value + i);
    }

    public StreamSequenceNumber minus(int i) {
        return new StreamSequenceNumber(value - i);
    }

    @Override
    public int compareTo(StreamSequenceNumber other) {
        return SerialNumbers.compareSerial16(value, other.value);
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
