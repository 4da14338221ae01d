/*
 * Sealed set of reasons a suspend attempt fails: not connected, a non-empty send queue, data still
 * in flight, an incomplete receive side, or a pending stream reset. Unlike the other exception
 * families, each subtype takes its message text from the caller.
 */
package com.github.tallanex.sctp.exception;

public abstract sealed class SuspendException extends SctpException
        permits SuspendException.NotConnected,
                SuspendException.SendQueueNotEmpty,
                SuspendException.DataInFlight,
                SuspendException.ReceiveIncomplete,
                SuspendException.StreamResetPending {

    /**
     * Package-private rather than private, but the permits clause still limits direct subtypes to
     * the five nested classes.
     */
    SuspendException(String message) {
        super(message);
    }

    public static final class NotConnected extends SuspendException {
        public NotConnected(String message) {
            super(message);
        }
    }

    public static final class SendQueueNotEmpty extends SuspendException {
        public SendQueueNotEmpty(String message) {
            super(message);
        }
    }

    public static final class DataInFlight extends SuspendException {
        public DataInFlight(String message) {
            super(message);
        }
    }

    public static final class ReceiveIncomplete extends SuspendException {
        public ReceiveIncomplete(String message) {
            super(message);
        }
    }

    public static final class StreamResetPending extends SuspendException {
        public StreamResetPending(String message) {
            super(message);
        }
    }
}
