/*
 * Chooses between a constant retry interval and one doubled on each expiry.
 */
package com.github.tallanex.sctp.timer;

public enum BackoffAlgorithm {
    FIXED,
    EXPONENTIAL
}
