/*
 * Three possible results of a send: delivered, expired, or maybe expired.
 */
package com.github.tallanex.sctp;

public enum SendOutcome {
    DELIVERED,
    EXPIRED,
    MAYBE_EXPIRED
}
