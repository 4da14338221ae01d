package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.SocketEvent;

import java.util.ArrayDeque;

/// An event sink backed by an internal FIFO queue of [SocketEvent]s.
/// Events are enqueued with [#add] and dequeued in order with [#nextEvent].
public final class Events implements EventSink {
    private final ArrayDeque<SocketEvent> events;

    public Events() {
        this.events = new ArrayDeque<>();
    }

    @Override
    public void add(SocketEvent event) {
        events.addLast(event);
    }

    @Override
    public SocketEvent nextEvent() {
        return events.pollFirst();
    }
}
