/*
 * Counts transmission errors against an optional unsigned limit: once the count exceeds the limit,
 * isExhausted turns true and further increments stop there, and reset returns it to zero. With no
 * limit the count stays at zero and is never exhausted.
 */
package com.github.tallanex.sctp.association;

import java.util.OptionalInt;

final class TransmissionErrorCounter {

    private long errorCounter;
    private final boolean hasLimit;
    private final long limit;

    TransmissionErrorCounter(OptionalInt maxCount) {
        this.errorCounter = 0;
        this.hasLimit = maxCount.isPresent();
        this.limit = hasLimit ? Integer.toUnsignedLong(maxCount.getAsInt()) : 0;
    }

    void increment() {
        // Example: with a limit of 2, the third increment makes the count 3 and exhausted, and
        // later increments leave it at 3.
        if (hasLimit && errorCounter <= limit) {
            errorCounter += 1;
        }
    }

    void reset() {
        this.errorCounter = 0;
    }

    boolean isExhausted() {
        return hasLimit && errorCounter > limit;
    }

    long value() {
        return errorCounter;
    }
}
