package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.SocketEvent;

/**
 * An {@link EventSink} decorator that forwards every event to the parent sink unchanged.
 * Outgoing packets are logged through {@link PacketLogging}; all other events are logged
 * by name at {@code DEBUG} level.
 */
final class LoggingEventSink implements EventSink {
    
    private static final System.Logger LOGGER = System.getLogger(LoggingEventSink.class.getName());
    
    private final EventSink parent;
    private final String name;
    private Association association;
    
    LoggingEventSink(EventSink parent, String name) {
        this.parent = parent;
        this.name = name;
    }
    
    void association(Association association) {
        this.association = association;
    }
    
    @Override
    public void add(SocketEvent event) {
        // Outgoing packets are dumped with the association's current time; other events are described.
        if (event instanceof SocketEvent.SendPacket(byte[] packet)) {
            PacketLogging.logPacket(name, association.now(), true, packet);
        } else if (LOGGER.isLoggable(System.Logger.Level.DEBUG)) {
            LOGGER.log(System.Logger.Level.DEBUG, describe(event));
        }

        parent.add(event);
    }
    
    /**
     * A terse description of an event: the event name, plus for errors the kind and the
     * message, and for the lifecycle events the id.
     */
    private static String describe(SocketEvent event) {
        return switch (event) {
            case SocketEvent.SendPacket ignored -> "SendPacket";
            case SocketEvent.Connected ignored -> "OnConnected";
            case SocketEvent.Error error -> "OnError: " + error.kind() + ", " + error.message();
            case SocketEvent.BufferedAmountLow bufferedAmountLow -> "OnBufferedAmountLow: " + bufferedAmountLow.streamId().value();
            case SocketEvent.TotalBufferedAmountLow ignored -> "OnTotalBufferedAmountLow";
            case SocketEvent.Lifecycle.FullySent sent -> "OnLifecycleMessageFullySent(" + sent.id().value() + ")";
            case SocketEvent.Lifecycle.Expired expired -> "OnLifecycleMessageExpired(" + expired.id().value() + ")";
            case SocketEvent.Lifecycle.MaybeExpired maybeExpired -> "OnLifecycleMessageMaybeExpired(" + maybeExpired.id().value() + ")";
            case SocketEvent.Lifecycle.Delivered delivered -> "OnLifecycleMessageDelivered(" + delivered.id().value() + ")";
            case SocketEvent.Lifecycle.End end -> "OnLifecycleEnd(" + end.id().value() + ")";
            case SocketEvent.StreamsResetFailed failed -> "OnStreamsResetFailed(" + failed.streams() + ")";
            case SocketEvent.StreamsResetPerformed performed -> "OnStreamsResetPerformed(" + performed.streams() + ")";
            case SocketEvent.IncomingStreamsReset incomingStreamsReset -> "OnIncomingStreamReset(" + incomingStreamsReset.streams() + ")";
            case SocketEvent.Closed ignored -> "OnClosed()";
            case SocketEvent.Aborted aborted -> "OnAborted(" + aborted.kind() + ", " + aborted.message() + ")";
            case SocketEvent.ConnectionRestarted ignored -> "OnConnectionRestarted()";
        };
    }
    
    @Override
    public SocketEvent nextEvent() {
        return parent.nextEvent();
    }
}
