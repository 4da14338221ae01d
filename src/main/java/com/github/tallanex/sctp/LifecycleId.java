/*
 * Wraps a long identifier; the compact constructor rejects zero and accepts every other value,
 * negatives included.
 */
package com.github.tallanex.sctp;

public record LifecycleId(long value) {
    public LifecycleId {
        if (value == 0) {
            throw new IllegalArgumentException("zero is not a valid lifecycle identifier");
        }
    }

    public static LifecycleId of(long value) {
        return new LifecycleId(value);
    }
}
