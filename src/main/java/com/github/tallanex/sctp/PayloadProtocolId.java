/*
 * Holds an unsigned 32-bit protocol number in a long, because Java's int is signed.
 */
package com.github.tallanex.sctp;

public record PayloadProtocolId(long value) {
    public PayloadProtocolId(long value) {
        // Accepts 0 through 4294967295, so both -1 and 4294967296 throw.
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("value must be an unsigned 32-bit integer: " + value);
        }
        this.value = value;
    }


    public static PayloadProtocolId of(long value) {
        return new PayloadProtocolId(value);
    }
}
