/*
 * Keeps the outgoing messages of each stream in per-stream FIFO queues and cuts them into
 * DataFragment pieces when the sender calls produce. It picks the stream through a
 * StreamScheduler, which is told after every change how many bytes the head item of a stream has
 * left. Whole messages enter through add. Streaming messages enter through addStreaming, grow
 * through pushStreaming and end with finishStreaming, so their sendable size changes while they
 * wait. Enqueues, fragments, expiries, discards and resets update a per-stream and a total byte
 * count, and crossings of their low thresholds are reported to the EventSink. Streams are reset in
 * steps: prepareResetStream drops unsent messages and pauses the stream, takeStreamsReadyToReset
 * hands out the paused ones, and commitResetStreams or rollbackResetStreams resumes them.
 */
package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.LifecycleId;
import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.SuspendedAssociation;
import com.github.tallanex.sctp.association.EventSink;
import com.github.tallanex.sctp.association.HandoverReadiness;
import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.association.SendOptions;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.sequence.FragmentSequenceNumber;
import com.github.tallanex.sctp.sequence.MessageId;
import com.github.tallanex.sctp.sequence.OutgoingMessageId;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.StreamSequenceNumber;
import com.github.tallanex.sctp.timer.SocketTime;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class SendQueue {
    // Lifetime used when the send options don't specify one
    private static final Duration DEFAULT_EXPIRY = Duration.ofHours(1);

    /**
     * Bytes queued but not yet handed out as fragments, summed over all streams. Its callback adds
     * a TotalBufferedAmountLow event when a subtraction takes it from above the configured total
     * threshold to at or below it.
     */
    private final ThresholdWatcher bufferedAmount;
    /**
     * Iteration follows the order in which streams were first inserted, so takeStreamsReadyToReset
     * and addToHandoverState list streams in that order. Entries come from add, addStreaming,
     * prepareResetStream, setBufferedAmountLowThreshold, setPriority and restoreFromState, and
     * none are removed here.
     */
    private final LinkedHashMap<StreamId, OutgoingStream> streams;
    private final StreamScheduler scheduler;
    private final EventSink events;
    /**
     * Low threshold given to every stream created here. It is also the value reported for a stream
     * that does not exist yet.
     */
    private final int defaultBufferedAmountLowThreshold;
    /**
     * Priority given to lazily created streams; restoreFromState uses the saved priority instead.
     */
    private final int defaultPriority;
    /**
     * Passed to the scheduler with every setBytesRemaining call; the queue itself does not
     * otherwise read it.
     */
    private boolean enableMessageInterleaving = false;
    /**
     * Number of streaming messages still ACTIVE. addStreaming increments it and only a successful
     * deactivate decrements it. Any nonzero value keeps handoverReadiness from reporting READY.
     */
    private int activeStreamingCount;
    /**
     * Queue-wide counter: each add or addStreaming takes the current value and advances it by one.
     * Ids are therefore unique across streams and fixed at enqueue time, unlike the per-stream MID
     * and SSN that produce assigns at the first fragment.
     */
    private OutgoingMessageId currentMessageId;

    // Expired streaming messages that already had fragments produced; drained by takeExpiredStreamingMessages
    private final List<StreamingMessage> expiredStreamingMessages = new ArrayList<>();

    /**
     * maxPayloadBytes only goes to the scheduler. The options supply the default priority, the
     * default per-stream threshold and the total threshold, and the total counter starts at zero.
     */
    public SendQueue(int maxPayloadBytes, SctpOptions options, EventSink events) {
        this.defaultPriority = options.defaultStreamPriority();
        this.defaultBufferedAmountLowThreshold = options.defaultStreamBufferedAmountLowThreshold();
        this.bufferedAmount = new ThresholdWatcher(options.totalBufferedAmountLowThreshold(), () -> events.add(new SocketEvent.TotalBufferedAmountLow()));
        this.currentMessageId = new OutgoingMessageId(0);
        this.streams = new LinkedHashMap<>();
        this.scheduler = new StreamScheduler(maxPayloadBytes);
        this.events = events;
    }

    // Reports the Expired and End lifecycle events for a message dropped before being fully sent
    private static void addLifecycleEvents(EventSink events, LifecycleId lifecycleId) {
        // A message without a lifecycle id produces no events.
        if (lifecycleId != null) {
            events.add(new SocketEvent.Lifecycle.Expired(lifecycleId));
            events.add(new SocketEvent.Lifecycle.End(lifecycleId));
        }
    }

    public void enableMessageInterleaving(boolean enable) {
        // Setting the same value again does nothing. Otherwise every known stream is
        // re-registered, so the new flag reaches the scheduler for all of them at once.
        if(enable == this.enableMessageInterleaving) {
            return;
        }
        this.enableMessageInterleaving = enable;
        for (var entry : streams.entrySet()) {
            var stream = entry.getValue();
            scheduler.setBytesRemaining(entry.getKey(),
                    nextSchedulerBytes(stream),
                    stream.priority,
                    enableMessageInterleaving
            );
        }
    }

    private static int nextSchedulerBytes(OutgoingStream stream) {
        // An empty stream reports zero, which tells the scheduler it has nothing to send.
        var item = stream.items.peekFirst();
        return item == null ? 0 : schedulerBytes(item);
    }

    // An unfinished streaming message reports one byte more than it currently holds
    private static int schedulerBytes(Item item) {
        // Example: an unfinished streaming message holding 500 pushed bytes reports 501, and one
        // holding none reports 1, so the stream stays visible to the scheduler.
        // getStreamToProduceFrom then caps the fragment at 500, or handles the empty case
        // separately. Finished streaming messages and regular messages report exactly their
        // remaining bytes.
        return item.streaming != null && !item.streaming.finished
                ? item.remainingSize + 1
                : item.remainingSize;
    }

    // Picks the next stream to produce from through the scheduler; expired items are dropped on the way
    // (streaming ones that already produced fragments are kept in the expired list; an ordinary message
    // already partly sent goes on, so that the retransmission queue abandons all of it), and an unfinished
    // streaming item limits the fragment to the bytes pushed so far
    private StreamScheduler.Candidate getStreamToProduceFrom(SocketTime now, int maxSize) {
        // Loops until it finds a producible head item or the scheduler has nothing. Each dropped
        // or parked item re-registers its stream, so the next peek sees fresh sizes.
        while (true) {
            var peeked = scheduler.peek(maxSize);
            if (peeked == null) {
                return null;
            }
            var streamId = peeked.streamId();
            var stream = streams.get(streamId);
            var item = stream.items.getFirst();
            // Example: a message queued at time T with a 100 ms lifetime has expiresAt T+101 ms,
            // so it is still produced at T+100 ms and dropped from T+101 ms on. A regular message
            // whose first fragment is already out is never dropped here.
            if (item.attributes.expiresAt().compareTo(now) <= 0 && (item.streaming != null || item.remainingOffset == 0)) {
                // Only the unproduced remainder is subtracted, because produce already subtracted
                // the produced part fragment by fragment.
                bufferedAmount.subtract(item.remainingSize);
                stream.bufferedAmount.subtract(item.remainingSize);
                addLifecycleEvents(events, item.attributes.lifecycleId());
                // Streaming messages that already put fragments out are collected for
                // takeExpiredStreamingMessages. Those that produced nothing only get the lifecycle
                // events.
                if (item.streaming != null && item.streaming.hasProducedFragments()) {
                    expiredStreamingMessages.add(item.streaming);
                }
                markStreamingRemoved(item);
                stream.items.pollFirst();
                // A stream waiting for its partly sent head to leave before a reset becomes ready
                // once that item is gone, and a paused stream reports zero bytes.
                if (stream.pauseState == PauseState.PENDING) {
                    stream.pauseState = PauseState.PAUSED;
                }
                scheduler.setBytesRemaining(streamId,
                        stream.pauseState == PauseState.PAUSED ? 0 : nextSchedulerBytes(stream),
                        stream.priority,
                        enableMessageInterleaving
                );
                continue;
            }
            var maxBytesToTransmit = peeked.bytes();
            if (item.streaming != null && !item.streaming.finished) {
                var target = item.remainingSize;
                // The 1-byte allowance from schedulerBytes is the only reason an empty unfinished
                // message gets picked. appendStreamingBytes re-registers the stream once bytes
                // arrive.
                if (target == 0) {
                    // Once the message has produced fragments it keeps the head, so the whole call
                    // returns null and no other stream is tried in this call.
                    if (item.remainingOffset == 0) {
                        // Nothing produced yet: drop the allowance so the scheduler rotates away
                        scheduler.setBytesRemaining(streamId,
                                0,
                                stream.priority,
                                enableMessageInterleaving
                        );
                        continue;
                    }

                    // Partially produced and waiting for the next segment: nothing to send now
                    return null;
                }

                // Bytes that have not been pushed are never sent: with 500 pushed and an allowance
                // of 1200, the fragment carries 500.
                maxBytesToTransmit = Math.min(maxBytesToTransmit, target);
            }
            // The scheduler is told the amount actually taken, which can be below its allowance
            // after the cap above.
            scheduler.accept(streamId, maxBytesToTransmit);
            return new StreamScheduler.Candidate(streamId, maxBytesToTransmit);
        }
    }

    // Returns and clears the expired streaming messages that had already produced fragments
    public List<StreamingMessage> takeExpiredStreamingMessages() {
        // The empty case returns an immutable empty list without allocating. Otherwise an
        // immutable copy is returned before the internal list is cleared, so later expiries do not
        // show up in the caller's list.
        if (expiredStreamingMessages.isEmpty()) {
            return List.of();
        }
        var expired = List.copyOf(expiredStreamingMessages);
        expiredStreamingMessages.clear();
        return expired;
    }

    private void markStreamingRemoved(Item item) {
        // deactivate is true only on the first move out of ACTIVE, so an already completed or
        // removed message leaves the count unchanged.
        if (item.streaming != null && item.streaming.deactivate(StreamingMessage.State.REMOVED)) {
            activeStreamingCount--;
        }
    }

    public boolean hasDataToSend() {
        // Unlike produce, this does not drop expired items or skip empty streaming messages. It
        // can therefore return true while the following produce call returns null.
        return scheduler.peek(Integer.MAX_VALUE) != null;
    }

    private OutgoingStream makeStream(StreamId streamId, int priority, int lowThreshold) {
        // Each stream's watcher adds a BufferedAmountLow event naming that stream.
        return new OutgoingStream(priority, lowThreshold, () -> events.add(new SocketEvent.BufferedAmountLow(streamId)));
    }

    public void add(SocketTime now, Message message, SendOptions sendOptions) {
        // maxRetransmissions defaults to 0xFFFF and the lifetime to one hour when the options
        // leave them out. One millisecond is added, so the message stays producible at exactly now
        // plus lifetime.
        var attributes = new MessageAttributes(
                sendOptions.unordered(),
                sendOptions.maxRetransmissions().orElse(0xFFFF),
                now.plus(sendOptions.lifetime().orElse(DEFAULT_EXPIRY)).plus(Duration.ofMillis(1)),
                sendOptions.lifecycleId().orElse(null)
        );
        var streamId = message.streamId();
        var stream = streams.computeIfAbsent(streamId, id -> makeStream(id, defaultPriority, defaultBufferedAmountLowThreshold));
        var messageId = currentMessageId;
        this.currentMessageId = currentMessageId.plus(1);
        // Bytes are counted from payload().remaining() at enqueue time. produce reads the buffer
        // only through array() or absolute gets, so its position never moves and remaining() still
        // gives the full size when reset rewinds the message.
        stream.bufferedAmount.add(message.payload().remaining());
        bufferedAmount.add(message.payload().remaining());
        stream.items.addLast(new Item(messageId, message, attributes));
        // Only a stream that just became non-empty is registered, since an existing head item is
        // already registered. Messages added to a PAUSED or RESETTING stream wait until
        // commitResetStreams or rollbackResetStreams registers the head.
        if ((stream.pauseState == PauseState.NOT_PAUSED || stream.pauseState == PauseState.PENDING) && stream.items.size() == 1) {
            scheduler.setBytesRemaining(streamId,
                    stream.items.getFirst().remainingSize,
                    stream.priority,
                    enableMessageInterleaving
            );
        }
    }

    // Queues a message whose payload is pushed in segments through pushStreaming and ended by finishStreaming
    public StreamingMessage addStreaming(SocketTime now, StreamId streamId, PayloadProtocolId payloadProtocol, SendOptions sendOptions) {
        // Attributes are computed as in add, so the lifetime counts from this call and not from
        // the last pushed segment.
        var attributes = new MessageAttributes(
                sendOptions.unordered(),
                sendOptions.maxRetransmissions().orElse(0xFFFF),
                now.plus(sendOptions.lifetime().orElse(DEFAULT_EXPIRY)).plus(Duration.ofMillis(1)),
                sendOptions.lifecycleId().orElse(null)
        );
        var stream = streams.computeIfAbsent(streamId, id -> makeStream(id, defaultPriority, defaultBufferedAmountLowThreshold));
        var messageId = currentMessageId;
        this.currentMessageId = currentMessageId.plus(1);
        // The Item is built on an empty buffer, so it starts with remainingSize zero; its bytes
        // live in the StreamingMessage segments instead.
        var message = new Message(streamId, payloadProtocol, ByteBuffer.allocate(0));
        // The message id and SSN are assigned when the first fragment is produced, like for an ordinary message
        var streamingMessage = new StreamingMessage(streamId, messageId);
        var item = new Item(messageId, message, attributes, streamingMessage);
        // This back-reference lets pushes find the Item whose remainingSize they grow.
        streamingMessage.item = item;
        stream.items.addLast(item);
        activeStreamingCount++;
        // With no bytes yet, an unfinished message registers 1 (see schedulerBytes).
        if ((stream.pauseState == PauseState.NOT_PAUSED || stream.pauseState == PauseState.PENDING) && stream.items.size() == 1) {
            scheduler.setBytesRemaining(streamId,
                    schedulerBytes(item),
                    stream.priority,
                    enableMessageInterleaving
            );
        }
        return streamingMessage;
    }

    // Returns false once the message is not active anymore or already finished
    public boolean pushStreaming(StreamingMessage message, byte[] bytes) {
        if (message.state != StreamingMessage.State.ACTIVE || message.finished) {
            return false;
        }
        if (bytes.length == 0) {
            // Nothing to append
            return true;
        }
        appendStreamingBytes(message, bytes);
        return true;
    }

    // The message ends with this segment, which is never empty; false once the message is not active anymore
    public boolean finishStreaming(StreamingMessage message, byte[] bytes) {
        // The emptiness check comes first, so an empty final segment throws even for a message
        // that is no longer active.
        if (bytes.length == 0) {
            throw new IllegalArgumentException("the final chunk of a streaming message must not be empty");
        }
        if (message.state != StreamingMessage.State.ACTIVE || message.finished) {
            return false;
        }
        // finished is set before the append, so the scheduler registration in appendStreamingBytes
        // reports the exact size without the extra byte.
        message.finished = true;
        appendStreamingBytes(message, bytes);
        return true;
    }

    private void appendStreamingBytes(StreamingMessage message, byte[] bytes) {
        // The array is stored by reference, so later changes the caller makes to it show up in
        // fragments not yet produced.
        message.segments.addLast(bytes);
        message.totalPushedBytes += bytes.length;
        var item = message.item;
        // For a streaming item, remainingSize counts bytes pushed but not yet produced.
        item.remainingSize += bytes.length;
        var stream = streams.get(message.streamId);
        stream.bufferedAmount.add(bytes.length);
        bufferedAmount.add(bytes.length);
        // Only the head item is registered with the scheduler. A streaming message queued behind
        // others just gathers bytes until it reaches the head.
        if (stream.items.peekFirst() == item
                && (stream.pauseState == PauseState.NOT_PAUSED || stream.pauseState == PauseState.PENDING)) {
            scheduler.setBytesRemaining(message.streamId,
                    schedulerBytes(item),
                    stream.priority,
                    enableMessageInterleaving
            );
        }
    }

    // Removes an active streaming message from the queue
    public void abandonStreaming(StreamingMessage message) {
        // Completed or already removed messages are ignored, so abandoning twice, or after the
        // last fragment, has no effect.
        if (message.state != StreamingMessage.State.ACTIVE) {
            return;
        }
        var item = message.item;
        var stream = streams.get(message.streamId);
        // Recorded before removal because only a head item is registered with the scheduler.
        var isFirst = stream.items.peekFirst() == item;
        // The item may sit anywhere in the deque. Removal matches it by identity, since Item does
        // not override equals.
        stream.items.remove(item);
        stream.bufferedAmount.subtract(item.remainingSize);
        bufferedAmount.subtract(item.remainingSize);
        addLifecycleEvents(events, item.attributes.lifecycleId());
        markStreamingRemoved(item);
        if (isFirst) {
            // As in produce and discard, a pending reset can go ahead once the head is gone, and
            // zero keeps the paused stream out of scheduling.
            if (stream.pauseState == PauseState.PENDING) {
                stream.pauseState = PauseState.PAUSED;
                scheduler.setBytesRemaining(message.streamId,
                        0,
                        stream.priority,
                        enableMessageInterleaving
                );
            } else {
                scheduler.setBytesRemaining(message.streamId,
                        nextSchedulerBytes(stream),
                        stream.priority,
                        enableMessageInterleaving
                );
            }
        }
    }

    /**
     * Picks a stream and assigns sequencing on the first fragment. It then takes up to the allowed
     * bytes and either advances the head item or retires it on the last fragment.
     */
    public DataToSend produce(SocketTime now, int maxSize) {
        var peeked = getStreamToProduceFrom(now, maxSize);
        if (peeked == null) {
            return null;
        }
        var streamId = peeked.streamId();
        var size = peeked.bytes();
        var stream = streams.get(streamId);
        var item = stream.items.getFirst();
        // MID and SSN are assigned at the first fragment, so messages dropped before sending use
        // up no numbers. Unordered messages take only an unordered MID.
        if(item.mid == null) {
            if(item.attributes.unordered()) {
                item.mid = stream.nextUnorderedMid;
                stream.nextUnorderedMid = stream.nextUnorderedMid.plus(1);
            } else {
                item.mid = stream.nextOrderedMid;
                stream.nextOrderedMid = stream.nextOrderedMid.plus(1);
                item.ssn = stream.nextSsn;
                stream.nextSsn = stream.nextSsn.plus(1);
            }
        }
        // remainingOffset counts bytes already produced, so only the first fragment is the
        // beginning.
        var isBeginning = item.remainingOffset == 0;
        // A streaming message ends only once it has been finished, even if all pushed bytes are consumed
        var isEnd = size == item.remainingSize
                && (item.streaming == null || item.streaming.finished);
        var fsn = item.currentFsn;
        // The lifecycle id travels only with the last fragment; earlier ones report null.
        var lifecycleIdToReport = isEnd ? item.attributes.lifecycleId() : null;
        item.currentFsn = item.currentFsn.plus(1);
        byte[] payload;
        if (item.streaming != null) {
            payload = item.streaming.takeBytes(size);
        } else {
            var source = item.message.payload();
            // Example: a 1200-byte message in a buffer of exactly 1200 bytes at position 0, sent
            // in one fragment, reuses the array. A 3000-byte message split into 1200-byte
            // fragments copies each slice.
            if (item.remainingOffset == 0 && size == source.remaining()
                    && source.hasArray() && source.arrayOffset() == 0 && source.position() == 0
                    && source.array().length == size) {
                // The payload buffer is exactly the message: the backing array is handed to the fragment as is
                // instead of being copied
                payload = source.array();
            } else {
                payload = new byte[size];
                // An absolute get reads from position plus the bytes already produced and leaves
                // the buffer position untouched.
                source.get(source.position() + item.remainingOffset, payload, 0, payload.length);
            }
        }
        // The counters drop by the fragment size, which can fire low-threshold events before the
        // fragment is returned.
        bufferedAmount.subtract(payload.length);
        stream.bufferedAmount.subtract(payload.length);
        var streamKey = new StreamKey(item.attributes.unordered(), streamId);
        // Unordered messages have no SSN and carry zero on the wire.
        var ssn = item.ssn != null ? item.ssn : new StreamSequenceNumber(0);
        if (item.streaming != null && !item.streaming.produced) {
            // The first fragment of a streaming message fixes its stream key, SSN and MID
            item.streaming.produced = true;
            item.streaming.streamKey = streamKey;
            item.streaming.ssn = ssn;
            item.streaming.mid = item.mid;
        }
        var data = new DataFragment(
                streamKey,
                ssn,
                item.mid,
                fsn,
                item.message.payloadProtocol(),
                payload,
                isBeginning,
                isEnd
        );
        var dataToSend = new DataToSend(
                item.messageId,
                data,
                item.attributes.maxRetransmissions(),
                item.attributes.expiresAt(),
                lifecycleIdToReport
        );
        // On the last fragment the item leaves the queue, and the stream is re-registered with the
        // next head's size, or zero if it is empty or paused.
        if(isEnd) {
            if (item.streaming != null && item.streaming.deactivate(StreamingMessage.State.COMPLETED)) {
                activeStreamingCount--;
            }
            stream.items.pollFirst();
            if(stream.pauseState == PauseState.PENDING) {
                stream.pauseState = PauseState.PAUSED;
            }
            var nextSize = stream.pauseState == PauseState.PAUSED ? 0 : nextSchedulerBytes(stream);
            scheduler.setBytesRemaining(streamId, nextSize, stream.priority, enableMessageInterleaving);
        }else {
            // Otherwise the item stays at the head with its offset advanced: 3000 bytes after a
            // 1200-byte fragment become offset 1200 and size 1800.
            item.remainingOffset += size;
            item.remainingSize -= size;
        }
        return dataToSend;
    }

    /**
     * Drops a stream's head item, but only if it carries the given id. An unknown stream, an empty
     * stream or any other id leaves everything unchanged, and only the unsent remainder is
     * subtracted.
     */
    public void discard(StreamId streamId, OutgoingMessageId messageId) {
        var stream = streams.get(streamId);
        if (stream == null) {
            return;
        }
        var item = stream.items.peekFirst();
        if(item == null) {
            return;
        }
        if(!item.messageId.equals(messageId)) {
            return;
        }
        bufferedAmount.subtract(item.remainingSize);
        stream.bufferedAmount.subtract(item.remainingSize);
        addLifecycleEvents(events, item.attributes.lifecycleId());
        markStreamingRemoved(item);
        stream.items.pollFirst();
        if(stream.pauseState == PauseState.PENDING) {
            stream.pauseState = PauseState.PAUSED;
            scheduler.setBytesRemaining(streamId,
                    0,
                    stream.priority,
                    enableMessageInterleaving
            );
        } else {
            scheduler.setBytesRemaining(streamId,
                    nextSchedulerBytes(stream),
                    stream.priority,
                    enableMessageInterleaving
            );
        }
    }

    /**
     * Creates the stream if needed. A stream that is already pending, paused or resetting returns
     * without change.
     */
    public void prepareResetStream(StreamId streamId) {
        var stream = streams.computeIfAbsent(streamId, id -> makeStream(
                id,
                defaultPriority,
                defaultBufferedAmountLowThreshold
        ));
        if(stream.pauseState != PauseState.NOT_PAUSED) {
            return;
        }
        var wasEmpty = stream.items.isEmpty();
        var iterator = stream.items.iterator();
        while (iterator.hasNext()) {
            // Only remove messages that haven't been partially sent
            var item = iterator.next();
            // Only the head can have a nonzero offset, since produce only takes from the head.
            // Every queued message except a partly sent head is therefore dropped.
            if(item.remainingOffset == 0) {
                stream.bufferedAmount.subtract(item.remainingSize);
                bufferedAmount.subtract(item.remainingSize);
                addLifecycleEvents(events, item.attributes.lifecycleId());
                markStreamingRemoved(item);
                iterator.remove();
            }
        }
        // Example: three unsent messages are all dropped and the stream is PAUSED at once. If the
        // head was half sent, it stays and the stream is PENDING and still scheduled until that
        // message leaves through produce, discard, expiry or abandonStreaming.
        if(stream.items.isEmpty()) {
            stream.pauseState = PauseState.PAUSED;
            // The scheduler is only updated when items were removed here.
            if(!wasEmpty) {
                scheduler.setBytesRemaining(streamId, 0, stream.priority, enableMessageInterleaving);
            }
        }else {
            stream.pauseState = PauseState.PENDING;
        }
    }

    /**
     * Reports whether any stream is PAUSED, meaning takeStreamsReadyToReset would return it.
     */
    public boolean hasStreamsReadyToBeReset() {
        for(var stream : streams.values()) {
            if(stream.pauseState == PauseState.PAUSED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves each PAUSED stream to RESETTING and returns their ids in map order. A second call
     * returns only streams paused since.
     */
    public List<StreamId> takeStreamsReadyToReset() {
        List<StreamId> streamIds = new ArrayList<>();
        for(var entry : streams.entrySet()) {
            var stream = entry.getValue();
            if(stream.pauseState == PauseState.PAUSED) {
                stream.pauseState = PauseState.RESETTING;
                streamIds.add(entry.getKey());
            }
        }
        return streamIds;
    }

    /**
     * Resumes RESETTING streams with MID and SSN counters back at zero and re-registers any head
     * item, including messages added while paused. Streams in other states are untouched.
     */
    public void commitResetStreams() {
        for(var entry : streams.entrySet()) {
            var stream = entry.getValue();
            if(stream.pauseState == PauseState.RESETTING) {
                stream.pauseState = PauseState.NOT_PAUSED;
                stream.nextOrderedMid = new MessageId(0);
                stream.nextUnorderedMid = new MessageId(0);
                stream.nextSsn = new StreamSequenceNumber(0);
                var item = stream.items.peekFirst();
                if (item != null) {
                    scheduler.setBytesRemaining(entry.getKey(),
                            schedulerBytes(item),
                            stream.priority,
                            enableMessageInterleaving
                    );
                }
            }
        }
    }

    /**
     * Resumes RESETTING streams without clearing counters, so numbering continues where it
     * stopped.
     */
    public void rollbackResetStreams() {
        for(var entry : streams.entrySet()) {
            var stream = entry.getValue();
            if(stream.pauseState == PauseState.RESETTING) {
                stream.pauseState = PauseState.NOT_PAUSED;
                var item = stream.items.peekFirst();
                if (item != null) {
                    scheduler.setBytesRemaining(entry.getKey(),
                            schedulerBytes(item),
                            stream.priority,
                            enableMessageInterleaving
                    );
                }
            }
        }
    }

    /**
     * Rewinds every stream to its unsent start. Pause states are cleared and counters zeroed, and
     * streaming messages are dropped because their consumed segments are gone. The head regular
     * message restarts from offset zero and gets a new MID, SSN and FSN at its next fragment.
     */
    public void reset() {
        for(var entry : streams.entrySet()) {
            var stream = entry.getValue();
            stream.pauseState = PauseState.NOT_PAUSED;
            stream.nextOrderedMid = new MessageId(0);
            stream.nextUnorderedMid = new MessageId(0);
            stream.nextSsn = new StreamSequenceNumber(0);
            var droppedStreaming = false;
            var iterator = stream.items.iterator();
            while (iterator.hasNext()) {
                // Streaming messages cannot be replayed from the start, so they are dropped
                var streamingItem = iterator.next();
                if (streamingItem.streaming != null) {
                    stream.bufferedAmount.subtract(streamingItem.remainingSize);
                    bufferedAmount.subtract(streamingItem.remainingSize);
                    addLifecycleEvents(events, streamingItem.attributes.lifecycleId());
                    markStreamingRemoved(streamingItem);
                    iterator.remove();
                    droppedStreaming = true;
                }
            }
            // Items behind the head have never produced a fragment, so only the head needs
            // rewinding.
            var item = stream.items.peekFirst();
            if(item != null) {
                var itemSize = item.message.payload().remaining();
                // Example: a 3000-byte message with 1200 bytes produced has remainingSize 1800, so
                // 1200 is added back to both counters.
                bufferedAmount.add(itemSize - item.remainingSize);
                stream.bufferedAmount.add(itemSize - item.remainingSize);
                item.remainingOffset = 0;
                item.remainingSize = itemSize;
                item.mid = null;
                item.ssn = null;
                item.currentFsn = new FragmentSequenceNumber(0);
                scheduler.setBytesRemaining(entry.getKey(),
                        itemSize,
                        stream.priority,
                        enableMessageInterleaving
                );
            } else if (droppedStreaming) {
                // The stream was left empty by dropping its streaming messages
                scheduler.setBytesRemaining(entry.getKey(),
                        0,
                        stream.priority,
                        enableMessageInterleaving
                );
            }
        }
    }

    /**
     * Unknown streams report zero without being created.
     */
    public int bufferedAmount(StreamId streamId) {
        var stream = streams.get(streamId);
        return stream == null ? 0 : stream.bufferedAmount.value();
    }

    public int totalBufferedAmount() {
        return bufferedAmount.value();
    }

    /**
     * Unknown streams report the default threshold without being created.
     */
    public int bufferedAmountLowThreshold(StreamId streamId) {
        var stream = streams.get(streamId);
        return stream == null ? defaultBufferedAmountLowThreshold : stream.bufferedAmount.lowThreshold();
    }

    /**
     * Creates the stream if needed, so the threshold also applies to messages added later. Raising
     * it can fire the event at once (see setLowThreshold).
     */
    public void setBufferedAmountLowThreshold(StreamId streamId, int lowThreshold) {
        var stream = streams.computeIfAbsent(streamId, id -> makeStream(id, defaultPriority, defaultBufferedAmountLowThreshold));
        stream.bufferedAmount.setLowThreshold(lowThreshold);
    }

    public void setPriority(StreamId streamId, int priority) {
        // The priority is an unsigned 16-bit value
        if (priority < 0 || priority > 0xFFFF) {
            throw new IllegalArgumentException("priority must be an unsigned 16-bit integer: " + priority);
        }
        var stream = streams.computeIfAbsent(streamId, id -> makeStream(id, defaultPriority, defaultBufferedAmountLowThreshold));
        stream.priority = priority;
        // A paused or resetting stream is not registered; the new priority reaches the scheduler
        // when the stream resumes.
        if (stream.pauseState == PauseState.NOT_PAUSED || stream.pauseState == PauseState.PENDING) {
            scheduler.setBytesRemaining(streamId, nextSchedulerBytes(stream), priority, enableMessageInterleaving);
        }
    }

    public int priority(StreamId streamId) {
        var stream = streams.get(streamId);
        return stream == null ? defaultPriority : stream.priority;
    }

    // Ready only once nothing is buffered and no streaming message is still open
    public HandoverReadiness handoverReadiness() {
        // An open streaming message with nothing pushed still blocks, because activeStreamingCount
        // counts it even at zero buffered bytes.
        return totalBufferedAmount() == 0 && activeStreamingCount == 0
                ? HandoverReadiness.READY
                : HandoverReadiness.SEND_QUEUE_NOT_EMPTY;
    }

    /**
     * Builds a new SuspendedAssociation that copies every field of the given one, except that the
     * transmission's stream list is replaced by this queue's streams.
     */
    public SuspendedAssociation addToHandoverState(SuspendedAssociation state) {
        // Only the per-stream sequencing state and priority are stored
        var outgoingStreams = new java.util.ArrayList<SuspendedAssociation.OutgoingStream>();
        for (var entry : streams.entrySet()) {
            var stream = entry.getValue();
            // MIDs are widened as unsigned: an int MID of -1 is stored as 4294967295, and the int
            // cast in restoreFromState turns it back into -1.
            outgoingStreams.add(new SuspendedAssociation.OutgoingStream(
                    entry.getKey().value(),
                    stream.nextSsn.value(),
                    Integer.toUnsignedLong(stream.nextUnorderedMid.value()),
                    Integer.toUnsignedLong(stream.nextOrderedMid.value()),
                    stream.priority
            ));
        }
        var tx = state.transmission();
        var newTx = new SuspendedAssociation.Transmission(
                tx.nextTsn(),
                tx.nextResetReqSn(),
                tx.cwnd(),
                tx.advertisedReceiverWindow(),
                tx.ssthresh(),
                tx.partialBytesAcked(),
                outgoingStreams
        );

        return new SuspendedAssociation(
                state.socketState(),
                state.myVerificationTag(),
                state.myInitialTsn(),
                state.peerVerificationTag(),
                state.peerInitialTsn(),
                state.tieTag(),
                state.capabilities(),
                newTx,
                state.receive()
        );
    }

    /**
     * Puts a stream for each saved entry with its priority, counters and the default low
     * threshold, replacing any entry with the same id. Nothing is registered with the scheduler,
     * because restored streams start empty.
     */
    public void restoreFromState(SuspendedAssociation state) {
        for (var s : state.transmission().streams()) {
            var id = new StreamId(s.id());
            var stream = makeStream(id, s.priority(), defaultBufferedAmountLowThreshold);
            stream.nextSsn = new StreamSequenceNumber(s.nextSsn());
            stream.nextUnorderedMid = new MessageId((int) s.nextUnorderedMid());
            stream.nextOrderedMid = new MessageId((int) s.nextOrderedMid());
            streams.put(id, stream);
        }
    }

    /**
     * Running byte count with a low threshold. The callback fires on downward crossings in
     * subtract and when the threshold is raised to or above the value, never from add.
     */
    private static final class ThresholdWatcher {
        private final Runnable lowCallback;
        private int value;
        private int lowThreshold;

        ThresholdWatcher(int lowThreshold, Runnable lowCallback) {
            this.value = 0;
            this.lowThreshold = lowThreshold;
            this.lowCallback = lowCallback;
        }

        int value() {
            return value;
        }

        int lowThreshold() {
            return lowThreshold;
        }

        void setLowThreshold(int lowThreshold) {
            // Example: threshold 100 with 500 bytes buffered. Setting 600 fires and setting 400
            // does not, and raising it again from 600 to 700 does not fire, since the old
            // threshold is no longer below the value.
            if(this.lowThreshold < value && lowThreshold >= value) {
                // Raising the threshold to or above the buffered amount counts as crossing it
                lowCallback.run();
            }
            this.lowThreshold = lowThreshold;
        }

        void add(int amount) {
            value += amount;
        }

        void subtract(int amount) {
            assert value >= amount;
            var oldValue = value;
            value -= amount;
            // Example: threshold 1000 with 1500 buffered. Subtracting 600 leaves 900 and fires;
            // subtracting another 100 leaves 800 and does not.
            if(oldValue > lowThreshold && value <= lowThreshold) {
                lowCallback.run();
            }
        }
    }

    /**
     * Per-message settings fixed at enqueue time. unordered selects the stream key, and the other
     * three are copied into every fragment's DataToSend.
     */
    private record MessageAttributes(
            boolean unordered,
            int maxRetransmissions,
            SocketTime expiresAt,
            LifecycleId lifecycleId
    ) {

    }

    /**
     * Per-stream state: the FIFO of items whose head alone is scheduled, the MID and SSN counters
     * used by produce, and the pause state that drives resets.
     */
    private static final class OutgoingStream {
        private int priority;
        private PauseState pauseState;
        private final ArrayDeque<Item> items;

        private MessageId nextUnorderedMid;
        private MessageId nextOrderedMid;

        /**
         * Advanced only for ordered messages.
         */
        private StreamSequenceNumber nextSsn;
        private final ThresholdWatcher bufferedAmount;

        OutgoingStream(int priority, int lowThreshold, Runnable lowCallback) {
            this.priority = priority;
            this.pauseState = PauseState.NOT_PAUSED;
            this.nextUnorderedMid = new MessageId(0);
            this.nextOrderedMid = new MessageId(0);
            this.nextSsn = new StreamSequenceNumber(0);
            this.bufferedAmount = new ThresholdWatcher(lowThreshold, lowCallback);
            this.items = new ArrayDeque<>();
        }
    }

    /**
     * One queued message. remainingOffset is the number of bytes already produced and
     * remainingSize the bytes left, which for streaming items are pushed but not yet produced. mid
     * and ssn stay null until the first fragment.
     */
    private static final class Item {
        private final OutgoingMessageId messageId;
        private final Message message;
        private final MessageAttributes attributes;
        private final StreamingMessage streaming; // null for a regular (complete) message
        private int remainingOffset;
        private int remainingSize;
        private MessageId mid;
        private StreamSequenceNumber ssn;
        private FragmentSequenceNumber currentFsn;

        Item(OutgoingMessageId messageId, Message message, MessageAttributes attributes) {
            this(messageId, message, attributes, null);
        }

        Item(OutgoingMessageId messageId, Message message, MessageAttributes attributes, StreamingMessage streaming) {
            this.messageId = messageId;
            this.message = message;
            this.attributes = attributes;
            this.streaming = streaming;
            this.remainingOffset = 0;
            this.remainingSize = message.payload().remaining();
            this.mid = null;
            this.ssn = null;
            this.currentFsn = new FragmentSequenceNumber(0);
        }
    }

    // Handle of a message whose payload arrives in successive segments; see SendQueue.addStreaming
    public static final class StreamingMessage {
        /**
         * ACTIVE until the last fragment is produced (COMPLETED) or the message is dropped by
         * expiry, abandonStreaming, discard, prepareResetStream or reset (REMOVED). Leaving ACTIVE
         * releases the segments.
         */
        enum State {ACTIVE, COMPLETED, REMOVED}

        private final StreamId streamId;
        private final OutgoingMessageId messageId;
        private final ArrayDeque<byte[]> segments;
        private Item item;
        /**
         * Read position inside the first segment of the deque.
         */
        private int firstSegmentOffset;
        /**
         * Only grows, unlike the item's remainingSize, which shrinks as fragments are produced.
         */
        private long totalPushedBytes;
        private boolean finished;
        /**
         * Set by produce at the first fragment, together with streamKey, ssn and mid.
         */
        private boolean produced;
        private State state;
        private StreamKey streamKey;
        private StreamSequenceNumber ssn;
        private MessageId mid;

        private StreamingMessage(StreamId streamId, OutgoingMessageId messageId) {
            this.streamId = streamId;
            this.messageId = messageId;
            this.segments = new ArrayDeque<>();
            this.state = State.ACTIVE;
        }

        // Consumes exactly size committed bytes, crossing segment boundaries; callers guarantee enough bytes
        private byte[] takeBytes(int size) {
            // Example: segments of 300 and 200 bytes at offset 0, take 400. That copies 300, drops
            // the first segment, then copies 100 and leaves the offset at 100 in the second.
            var result = new byte[size];
            var filled = 0;
            while (filled < size) {
                var segment = segments.peekFirst();
                var chunkSize = Math.min(size - filled, segment.length - firstSegmentOffset);
                System.arraycopy(segment, firstSegmentOffset, result, filled, chunkSize);
                filled += chunkSize;
                firstSegmentOffset += chunkSize;
                if (firstSegmentOffset == segment.length) {
                    segments.pollFirst();
                    firstSegmentOffset = 0;
                }
            }
            return result;
        }

        // Releases the buffered segments. Returns false if the message had already left the active state, so
        // the active count is decremented only once
        private boolean deactivate(State newState) {
            if (state != State.ACTIVE) {
                return false;
            }
            state = newState;
            segments.clear();
            return true;
        }

        public StreamId streamId() {
            return streamId;
        }

        public OutgoingMessageId messageId() {
            return messageId;
        }

        // Total number of bytes accepted as part of this message; works in any state
        public long totalPushedBytes() {
            return totalPushedBytes;
        }

        // Bytes pushed but not produced yet
        public int unproducedBytes() {
            // Reads the shared Item, so the value follows produce as fragments are cut.
            return state == State.ACTIVE ? item.remainingSize : 0;
        }

        public boolean isActive() {
            return state == State.ACTIVE;
        }

        public boolean isCompleted() {
            return state == State.COMPLETED;
        }

        public boolean hasProducedFragments() {
            return produced;
        }

        // Fragment identity, valid once hasProducedFragments() is true
        public StreamKey streamKey() {
            return streamKey;
        }

        public StreamSequenceNumber streamSequenceNumber() {
            return ssn;
        }

        public MessageId wireMessageId() {
            return mid;
        }
    }

    private enum PauseState {
        NOT_PAUSED,
        PENDING,
        PAUSED,
        RESETTING
    }
}
