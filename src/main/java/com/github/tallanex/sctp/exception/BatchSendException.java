/*
 * Reports every failed message of a batch send. Each Failure pairs the message's index and the
 * message with its SendException, and the exception text lists them in order, for example "batch
 * send failed with errors: [(2, EmptyPayload)]".
 */
package com.github.tallanex.sctp.exception;

import com.github.tallanex.sctp.Message;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

public final class BatchSendException extends SctpException {
    private final List<Failure> failures;

    public BatchSendException(List<Failure> failures) {
        // The list is copied before it is described and stored, so later changes to the caller's
        // list affect neither; List.copyOf throws on a null list or null elements.
        super(describe(List.copyOf(failures)));
        this.failures = List.copyOf(failures);
    }

    public List<Failure> failures() {
        return failures;
    }

    private static String describe(List<Failure> failures) {
        var joiner = new StringJoiner(", ", "[", "]");
        for (var failure : failures) {
            joiner.add("(" + failure.index() + ", " + debugString(failure.error()) + ")");
        }
        return "batch send failed with errors: " + joiner;
    }

    private static String debugString(SendException error) {
        // The switch covers the sealed SendException subtypes without a default, so adding a
        // subtype makes this fail to compile until a case is added.
        return switch (error) {
            case SendException.EmptyPayload ignored -> "EmptyPayload";
            case SendException.MessageTooLarge tooLarge ->
                    "MessageTooLarge { len: " + tooLarge.length() + ", limit: " + tooLarge.limit() + " }";
            case SendException.ResourceExhaustion ignored -> "ResourceExhaustion";
            case SendException.ShuttingDown ignored -> "ShuttingDown";
        };
    }

    public record Failure(int index, Message message, SendException error) {
        public Failure {
            Objects.requireNonNull(message, "message");
            Objects.requireNonNull(error, "error");
        }
    }
}
