/*
 * Closed set of events a socket reports: packets to send, connection changes, errors, buffer-low
 * signals, stream reset results and per-message lifecycle notifications. Because this interface
 * and Lifecycle are sealed, a switch over them can be exhaustive without a default branch.
 */
package com.github.tallanex.sctp;

import java.util.List;

public sealed interface SocketEvent {

    /**
     * The array is stored as given, and record equality compares the array reference, not its
     * contents.
     */
    record SendPacket(byte[] packet) implements SocketEvent {}

    record Connected() implements SocketEvent {}

    record Closed() implements SocketEvent {}

    record ConnectionRestarted() implements SocketEvent {}

    record Aborted(ErrorKind kind, String message) implements SocketEvent {}

    record Error(ErrorKind kind, String message) implements SocketEvent {}

    record BufferedAmountLow(StreamId streamId) implements SocketEvent {}

    record TotalBufferedAmountLow() implements SocketEvent {}

    record StreamsResetFailed(List<StreamId> streams) implements SocketEvent {
        public StreamsResetFailed {
            // List.copyOf takes an unmodifiable copy and throws NullPointerException for a null
            // list or a null element.
            streams = List.copyOf(streams);
        }
    }

    record StreamsResetPerformed(List<StreamId> streams) implements SocketEvent {
        public StreamsResetPerformed {
            streams = List.copyOf(streams);
        }
    }

    record IncomingStreamsReset(List<StreamId> streams) implements SocketEvent {
        public IncomingStreamsReset {
            streams = List.copyOf(streams);
        }
    }

    /**
     * Every lifecycle event exposes the LifecycleId it refers to through id(), so handlers can
     * match it without knowing the concrete record.
     */
    sealed interface Lifecycle extends SocketEvent {
        LifecycleId id();

        record FullySent(LifecycleId id) implements Lifecycle {}

        record MaybeExpired(LifecycleId id) implements Lifecycle {}

        record Expired(LifecycleId id) implements Lifecycle {}

        record Delivered(LifecycleId id) implements Lifecycle {}

        record End(LifecycleId id) implements Lifecycle {}
    }
}
