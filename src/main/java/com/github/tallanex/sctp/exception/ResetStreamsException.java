/*
 * Sealed set of ways a stream reset request can fail: the socket is not connected, the peer does
 * not support resetting, or the peer denied or failed the request. The private constructor keeps
 * these three nested classes the only subtypes, each with a fixed message.
 */
package com.github.tallanex.sctp.exception;

public abstract sealed class ResetStreamsException extends SctpException
        permits ResetStreamsException.NotConnected, ResetStreamsException.NotSupported, ResetStreamsException.Failed {

    private ResetStreamsException(String message) {
        super(message);
    }

    public static final class NotConnected extends ResetStreamsException {
        public NotConnected() {
            super("socket is not connected");
        }
    }

    public static final class NotSupported extends ResetStreamsException {
        public NotSupported() {
            super("peer does not support stream resetting");
        }
    }

    public static final class Failed extends ResetStreamsException {
        public Failed() {
            super("the peer denied or failed the stream reset request");
        }
    }
}
