/*
 * Sealed set of reasons a send is refused: an empty payload, a message over the configured maximum
 * size, a full send queue, or a socket that is shutting down or closed. The private constructor
 * keeps these four nested classes the only subtypes.
 */
package com.github.tallanex.sctp.exception;

public abstract sealed class SendException extends SctpException
        permits SendException.EmptyPayload,
                SendException.MessageTooLarge,
                SendException.ResourceExhaustion,
                SendException.ShuttingDown {

    private SendException(String message) {
        super(message);
    }

    public static final class EmptyPayload extends SendException {
        public EmptyPayload() {
            super("message payload cannot be empty");
        }
    }

    /**
     * Keeps the length and limit for callers to read, and BatchSendException prints them. For
     * example, length 70000 with limit 65536 gives "message size (70000) exceeds configured
     * max_message_size (65536)".
     */
    public static final class MessageTooLarge extends SendException {
        private final int length;
        private final int limit;

        public MessageTooLarge(int length, int limit) {
            super("message size (" + length + ") exceeds configured max_message_size (" + limit + ")");
            this.length = length;
            this.limit = limit;
        }

        public int length() {
            return length;
        }

        public int limit() {
            return limit;
        }
    }

    public static final class ResourceExhaustion extends SendException {
        public ResourceExhaustion() {
            super("send queue is full");
        }
    }

    public static final class ShuttingDown extends SendException {
        public ShuttingDown() {
            super("socket is shutting down or closed");
        }
    }
}
