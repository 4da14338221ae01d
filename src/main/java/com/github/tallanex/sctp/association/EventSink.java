package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.SocketEvent;

/// Single methods sink interface used by SCTP subsystems to both enqueue events and retrieve the next event.
public interface EventSink {
    /// Adds an event to the end of the sink.
    void add(SocketEvent event);

    /// Returns and removes the first event in the sink, or `null` if the sink is empty
    SocketEvent nextEvent();
}
