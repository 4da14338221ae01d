/*
 * The outgoing stream-reset request is in one of four states: none, prepared, in flight awaiting a
 * response, or deferred.
 */
package com.github.tallanex.sctp.association;

/** Outgoing stream-reset request lifecycle for the association. */
sealed interface ResetRequest {
    record None() implements ResetRequest {}

    record Prepared(PreparedResetRequest request) implements ResetRequest {}

    record Inflight(InflightResetRequest request) implements ResetRequest {}

    record Deferred(InflightResetRequest request) implements ResetRequest {}
}
