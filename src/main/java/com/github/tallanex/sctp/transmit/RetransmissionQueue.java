/*
 * Tracks every DATA chunk sent on one association and decides how many bytes may go into the next
 * packet, using a congestion window, the peer's advertised receive window and one T3-rtx timer.
 * Incoming SACKs go through handleSack, which checks the cumulative ack, passes it to
 * OutstandingData, emits lifecycle events, and then grows cwnd or enters fast recovery. When
 * building a packet the caller first asks hasDataToBeFastRetransmitted and
 * getChunksForFastRetransmit, then getChunksToSend, which gives nacked chunks priority before
 * pulling new chunks from a ChunkProducer. handleTimeout must run once nextTimeout has passed.
 * Congestion state can be written into a SuspendedAssociation and read back from one.
 */
package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.SuspendedAssociation;
import com.github.tallanex.sctp.association.EventSink;
import com.github.tallanex.sctp.association.HandoverReadiness;
import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.jfr.CongestionWindowEvent;
import com.github.tallanex.sctp.jfr.RetransmitEvent;
import com.github.tallanex.sctp.packet.SctpMath;
import com.github.tallanex.sctp.packet.chunk.Chunk;
import com.github.tallanex.sctp.packet.chunk.DataChunk;
import com.github.tallanex.sctp.packet.chunk.IDataChunk;
import com.github.tallanex.sctp.packet.chunk.SackChunk;
import com.github.tallanex.sctp.sequence.MessageId;
import com.github.tallanex.sctp.sequence.OutgoingMessageId;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.StreamSequenceNumber;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import com.github.tallanex.sctp.timer.BackoffAlgorithm;
import com.github.tallanex.sctp.timer.BackoffTimer;
import com.github.tallanex.sctp.timer.SocketTime;

import java.time.Duration;
import java.util.List;
import java.util.OptionalInt;
import java.util.StringJoiner;

/**
 * Orchestrates sending data chunks while responding to selective acknowledgments (SACK).
 */
public final class RetransmissionQueue {
    private static final System.Logger LOGGER = System.getLogger(RetransmissionQueue.class.getName());

    /**
     * Every chunk gets this lifetime from the moment it is queued when partial reliability is off,
     * so the per-message expiry from DataToSend is ignored.
     */
    private static final Duration MAX_EXPIRY = Duration.ofHours(1);

    /**
     * Valid carries a null rtt when the SACK had gap blocks and so gave no measurement, plus
     * whether newly acked payload should reset the error counter; Invalid means the SACK was
     * dropped without touching any state.
     */
    public sealed interface SackResult {
        record Valid(Duration rtt, boolean resetErrorCounter) implements SackResult {}
        record Invalid() implements SackResult {}
    }

    /**
     * Never stored: phase() derives it from cwnd and ssthresh each time, and cwnd equal to
     * ssthresh counts as slow start.
     */
    private enum CongestionPhase {
        SLOW_START,
        CONGESTION_AVOIDANCE
    }

    private final int mtu;
    private final int cwndMtusMin;
    private final int avoidFragmentationCwndMtus;
    private final boolean partialReliability;
    private final int dataChunkHeaderSize;
    private final boolean useMessageInterleaving;

    /**
     * Measured in packet bytes (chunk header plus payload padded to 4), and compared against
     * unackedPacketBytes rather than payload bytes.
     */
    private long cwnd;
    /**
     * Peer's last advertised window, read as an unsigned 32-bit value into a long; rwnd()
     * subtracts in-flight payload from it.
     */
    private long aRwnd;
    private long ssthresh;
    /**
     * Bytes acked during congestion avoidance that have not yet been turned into a cwnd increase;
     * set to zero on packet loss and on T3-rtx expiry.
     */
    private long partialBytesAcked;
    private long rtxPacketsCount;
    private long rtxBytesCount;
    /**
     * Non-null exactly while in fast recovery; holds the highest TSN that was outstanding when
     * loss was detected.
     */
    private TransmissionSequenceNumber fastRecoveryExitTsn;

    private final OutstandingData outstandingData;
    private final BackoffTimer t3Rtx;
    private final EventSink events;

    public RetransmissionQueue(
            EventSink events,
            TransmissionSequenceNumber myInitialTsn,
            int aRwnd,
            SctpOptions options,
            boolean supportsPartialReliability,
            boolean useMessageInterleaving
    ) {
        // I-DATA chunk headers are 20 bytes, DATA chunk headers are 16 bytes
        var dataChunkHeaderSize = useMessageInterleaving ? IDataChunk.HEADER_SIZE : DataChunk.HEADER_SIZE;
        this.mtu = options.mtu();
        this.cwndMtusMin = options.cwndMtusMin();
        this.avoidFragmentationCwndMtus = options.avoidFragmentationCwndMtus();
        this.partialReliability = supportsPartialReliability;
        this.dataChunkHeaderSize = dataChunkHeaderSize;
        this.useMessageInterleaving = useMessageInterleaving;
        // The long cast keeps the product from overflowing int; for example 10 initial MTUs of
        // 1200 bytes gives a cwnd of 12000.
        this.cwnd = (long) options.cwndMtusInitial() * options.mtu();
        this.aRwnd = Integer.toUnsignedLong(aRwnd);
        // ssthresh starts at the peer's initial window, so sending begins in slow start unless the
        // initial cwnd already exceeds it.
        this.ssthresh = Integer.toUnsignedLong(aRwnd);
        this.partialBytesAcked = 0;
        this.rtxPacketsCount = 0;
        this.rtxBytesCount = 0;
        this.fastRecoveryExitTsn = null;
        // The cumulative ack point starts one below the first TSN, so a SACK acking myInitialTsn
        // counts as an advance.
        this.outstandingData = new OutstandingData(dataChunkHeaderSize, myInitialTsn.minus(1));
        // Starts at the initial RTO and backs off exponentially on expiry; updateRto changes its
        // base duration later.
        this.t3Rtx = new BackoffTimer(
                options.rtoInitial(),
                BackoffAlgorithm.EXPONENTIAL,
                OptionalInt.empty(),
                options.maxTimerBackoffDuration());
        this.events = events;
    }

    /**
     * A timer that is already running keeps its deadline, so new data does not push back a pending
     * retransmission of older chunks.
     */
    private void startT3RtxIfOutstandingData(SocketTime now) {
        if (!outstandingData.isEmpty() && !t3Rtx.isRunning()) {
            t3Rtx.start(now);
        }
    }

    public SocketTime nextTimeout() {
        return t3Rtx.nextExpiry();
    }

    /**
     * Example: with the ack point at 100 and highest outstanding TSN 110, a cumulative ack of 99
     * or 111 is rejected and 100 to 110 is accepted. A repeated 100 stays valid because it can
     * carry new gap blocks.
     */
    private boolean isSackValid(SackChunk sack) {
        // A cumulative ack older than the current cumulative ack point is not valid
        if (sack.cumulativeTsnAck().compareTo(outstandingData.lastCumulativeAckedTsn()) < 0) {
            return false;
        }

        // Receiving an ACK for a TSN we did not send is never valid
        return sack.cumulativeTsnAck().compareTo(outstandingData.highestOutstandingTsn()) <= 0;
    }

    /**
     * Runs before OutstandingData.handleSack, so a SACK that reaches the exit point is already
     * handled as outside fast recovery.
     */
    private void maybeExitFastRecovery(TransmissionSequenceNumber cumulativeTsnAck) {
        // Fast recovery ends once all TSNs up to and including the exit point are acknowledged
        if (fastRecoveryExitTsn != null && cumulativeTsnAck.compareTo(fastRecoveryExitTsn) >= 0) {
            // Exiting fast recovery.
            fastRecoveryExitTsn = null;
        }
    }

    private boolean isInFastRecovery() {
        return fastRecoveryExitTsn != null;
    }

    private CongestionPhase phase() {
        return cwnd <= ssthresh
                ? CongestionPhase.SLOW_START
                : CongestionPhase.CONGESTION_AVOIDANCE;
    }

    private void commitCongestionWindowEvent() {
        if (CongestionWindowEvent.enabled()) {
            var event = new CongestionWindowEvent();
            event.cwnd = this.cwnd;
            event.ssthresh = this.ssthresh;
            event.phase = phase().name();
            if (event.shouldCommit()) {
                event.commit();
            }
        }
    }

    private static void commitRetransmitEvent(boolean fast, int chunkCount) {
        if (RetransmitEvent.enabled()) {
            var event = new RetransmitEvent();
            event.fast = fast;
            event.chunkCount = chunkCount;
            if (event.shouldCommit()) {
                event.commit();
            }
        }
    }

    /**
     * Called only when the cumulative ack advanced. isFullyUtilized uses the unacked bytes from
     * before the SACK, so cwnd grows only if the window was full to within one MTU. Slow start
     * example: cwnd 4800, mtu 1200, 4000 unacked, 3000 acked; 4000 + 1200 >= 4800, so cwnd grows
     * by min(3000, 1200) to 6000. Congestion avoidance example: cwnd 12000, pba 11000, 2000 acked
     * gives pba 13000, which becomes 1000 while cwnd rises to 13200.
     */
    private void handleIncreasedCumulativeTsnAck(
            int unackedPacketBytes,
            int totalPacketBytesAcked
    ) {
        var isFullyUtilized = unackedPacketBytes + mtu >= cwnd;
        var oldCwnd = cwnd;
        switch (phase()) {
            case SLOW_START -> {
                if (isFullyUtilized && !isInFastRecovery()) {
                    cwnd += Math.min(totalPacketBytesAcked, mtu);
                    LOGGER.log(System.Logger.Level.DEBUG, () -> "SS increase cwnd=" + cwnd + " (" + oldCwnd + ")");
                    commitCongestionWindowEvent();
                }
            }
            case CONGESTION_AVOIDANCE -> {
                var oldPba = partialBytesAcked;
                partialBytesAcked += totalPacketBytesAcked;
                if (partialBytesAcked >= cwnd && isFullyUtilized) {
                    partialBytesAcked -= cwnd;
                    cwnd += mtu;
                    LOGGER.log(System.Logger.Level.DEBUG, () ->"CA increase cwnd=" + cwnd + " (" + oldCwnd + "), ssthresh=" + ssthresh + ", pba=" + partialBytesAcked + " (" + oldPba + ")");
                    commitCongestionWindowEvent();
                } else {
                    LOGGER.log(System.Logger.Level.DEBUG, () -> "CA unchanged cwnd=" + cwnd + " (" + oldCwnd + "), ssthresh=" + ssthresh + ", pba=" + partialBytesAcked + " (" + oldPba + ")");
                }
            }
        }
    }

    /**
     * Only the first loss outside fast recovery cuts the window. Example: cwnd 12000, mtu 1200,
     * cwndMtusMin 4 gives ssthresh max(6000, 4800) = 6000 and cwnd 6000. Setting the exit point to
     * the highest outstanding TSN keeps later losses of data already in flight from cutting cwnd
     * again.
     */
    private void handlePacketLoss(TransmissionSequenceNumber highestTsnAcked) {
        if (!isInFastRecovery()) {
            var oldCwnd = cwnd;
            var oldPba = partialBytesAcked;
            ssthresh =  Math.max(cwnd / 2, (long) cwndMtusMin * mtu);
            cwnd = ssthresh;
            partialBytesAcked = 0;
            LOGGER.log(System.Logger.Level.DEBUG, () -> "packet loss detected (not fast recovery). cwnd=" + cwnd + " (" + oldCwnd + "), ssthresh=" + ssthresh + ", pba=" + partialBytesAcked + " (" + oldPba + ")");
            commitCongestionWindowEvent();
            fastRecoveryExitTsn = outstandingData.highestOutstandingTsn();
            LOGGER.log(System.Logger.Level.DEBUG, () -> "fast recovery initiated with exit_point=" + fastRecoveryExitTsn);
        } else {
            LOGGER.log(System.Logger.Level.DEBUG, () -> "packet loss detected (fast recovery). No changes.");
        }
    }

    public void updateRto(Duration rto) {
        t3Rtx.setDuration(rto);
    }

    /**
     * Handles an incoming SACK, will return a result indicating the RTT if measurable.
     */
    public RetransmissionQueue.SackResult handleSack(SocketTime now, SackChunk sack) {
        // An invalid SACK returns before any state is read or changed.
        if (!isSackValid(sack)) {
            return new SackResult.Invalid();
        }
        // Snapshots taken before OutstandingData.handleSack changes them; the old unacked packet
        // bytes decide isFullyUtilized, and the rest feed only the log line.
        var oldLastCumulativeTsnAck = outstandingData.lastCumulativeAckedTsn();
        var oldUnackedPacketBytes = outstandingData.unackedPacketBytes();
        var oldUnackedPayloadBytes = outstandingData.unackedPayloadBytes();
        var oldRwnd = rwnd();

        Duration rtt = null;
        if (sack.gapAckBlocks().isEmpty()) {
            // Only use it if there are no gaps - if there are, the measured time will include
            // the delay in receiver, and may be a multiple of an actual RTT.
            rtt = outstandingData.measureRtt(now, sack.cumulativeTsnAck());
        }

        maybeExitFastRecovery(sack.cumulativeTsnAck());

        // Receives the fast recovery flag as it stands after a possible exit, and returns acked
        // and abandoned lifecycle ids, acked byte counts, the highest acked TSN and whether loss
        // was seen.
        var ackInfo = outstandingData.handleSack(sack.cumulativeTsnAck(), sack.gapAckBlocks(), isInFastRecovery());

        // Each fully acked message yields Delivered then End; each abandoned one below yields
        // MaybeExpired then End.
        for (var lid : ackInfo.ackedLifecycleIds) {
            events.add(new SocketEvent.Lifecycle.Delivered(lid));
            events.add(new SocketEvent.Lifecycle.End(lid));
        }

        for (var lid : ackInfo.abandonedLifecycleIds) {
            events.add(new SocketEvent.Lifecycle.MaybeExpired(lid));
            events.add(new SocketEvent.Lifecycle.End(lid));
        }

        // Update the receiver window advertised by the peer
        aRwnd = Integer.toUnsignedLong(sack.aRwnd());

        LOGGER.log(System.Logger.Level.DEBUG, () -> "Received SACK, cum_tsn_ack=" + sack.cumulativeTsnAck() + " (" + oldLastCumulativeTsnAck + "), unacked_payload_bytes=" + outstandingData.unackedPayloadBytes() + " (" + oldUnackedPayloadBytes + "), rwnd=" + rwnd() + " (" + oldRwnd + ")");
        // Only a strict advance stops the timer and may grow cwnd; a SACK that adds gap blocks
        // alone changes neither.
        if (sack.cumulativeTsnAck().compareTo(oldLastCumulativeTsnAck) > 0) {
            // The earliest outstanding TSN was acknowledged, so the T3-rtx timer is
            // stopped here and restarted below if there is still outstanding data.
            t3Rtx.stop();
            handleIncreasedCumulativeTsnAck(oldUnackedPacketBytes, ackInfo.packetBytesAcked);
        }

        // Runs after any window growth, so the halving in handlePacketLoss starts from the grown
        // cwnd.
        if (ackInfo.hasPacketLoss) {
            handlePacketLoss(ackInfo.highestTsnAcked);
        }

        // Newly acknowledged payload clears the error counter
        var resetErrorCounter = ackInfo.payloadBytesAcked > 0;

        // Re-start the T3-rtx timer if it is not running and data is still outstanding
        startT3RtxIfOutstandingData(now);

        return new SackResult.Valid(rtt, resetErrorCounter);
    }

    /**
     * Called when the retransmission timer has expired.
     */
    public boolean handleTimeout(SocketTime now) {
        // A false result leaves congestion state and outstanding chunks untouched.
        if (t3Rtx.expire(now)) {
            // On expiry of the T3-rtx timer: ssthresh = max(cwnd / 2, 4*MTU) and cwnd = MTU
            var oldCwnd = cwnd;
            var oldUnackedPacketBytes = unackedPacketBytes();
            // This floor is a fixed 4 MTUs rather than cwndMtusMin. Example: mtu 1200, cwnd 12000
            // gives ssthresh 6000 and cwnd 1200, so sending restarts in slow start one packet at a
            // time.
            ssthresh = Math.max(cwnd / 2, 4L * mtu);
            cwnd = mtu;
            partialBytesAcked = 0;

            // All outstanding chunks are marked for retransmission
            outstandingData.nackAll();
            LOGGER.log(System.Logger.Level.DEBUG, () -> "t3-rtx expired. new cwnd=" + cwnd + " ("+ oldCwnd + "), ssthresh=" + ssthresh +", unacked_packet_bytes " + unackedPacketBytes() + " ("+ oldUnackedPacketBytes + ")");
            commitCongestionWindowEvent();
            return true;
        }
        return false;
    }

    public boolean hasDataToBeFastRetransmitted() {
        return outstandingData.hasDataToBeFastRetransmitted();
    }

    /**
     * The caller must first see hasDataToBeFastRetransmitted return true, since an empty result
     * fails the assertion. Only packet space limits the result, not cwnd or rwnd, and each call
     * counts as one retransmitted packet.
     */
    public List<SentChunk> getChunksForFastRetransmit(SocketTime now, int bytesRemainingInPacket) {
        assert SctpMath.isDivisibleBy4(bytesRemainingInPacket);
        var oldUnackedPacketBytes = unackedPacketBytes();
        List<SentChunk> toBeSent = outstandingData.drainChunksToFastRetransmit(now, bytesRemainingInPacket);
        assert !toBeSent.isEmpty();

        // Stopping the timer when the earliest outstanding TSN is resent lets the start below give
        // it a full RTO; for any other TSN the running deadline is kept.
        if (toBeSent.getFirst().tsn().equals(outstandingData.lastCumulativeAckedTsn().plus(1))) {
            // The earliest outstanding TSN is being retransmitted, so the T3-rtx
            // timer is restarted with its current RTO
            t3Rtx.stop();
        }

        if (!t3Rtx.isRunning()) {
            t3Rtx.start(now);
        }

        int packetBytesRetransmitted = packetBytes(toBeSent);
        rtxPacketsCount += 1;
        rtxBytesCount += packetBytesRetransmitted;
        commitRetransmitEvent(true, toBeSent.size());

        LOGGER.log(System.Logger.Level.DEBUG, () -> "Fast-retransmitting TSN " + joinTsns(toBeSent) + " - " + packetBytesRetransmitted + " bytes. unacked_packet_bytes=" + unackedPacketBytes() + " (" + oldUnackedPacketBytes + ")");
        return toBeSent;
    }

    /**
     * Nacked chunks fill the budget before any new data is pulled. Example: cwnd 6000, 5000
     * unacked, rwnd 50000, 1180 bytes left in the packet gives min(1000, 1180) = 1000 bytes.
     */
    public List<SentChunk> getChunksToSend(SocketTime now, int bytesRemainingInPacket, ChunkProducer producer) {
        assert SctpMath.isDivisibleBy4(bytesRemainingInPacket);
        var oldUnackedPacketBytes = unackedPacketBytes();
        var oldRwnd = rwnd();
        // The int cast cannot overflow because min includes an int, and rounding down keeps every
        // later chunk 4-byte aligned.
        var maxBytes = SctpMath.roundDownTo4((int) Math.min(maxBytesToSend(), bytesRemainingInPacket));
        List<SentChunk> toBeSent = outstandingData.drainChunksToRetransmit(now, maxBytes);
        var packetBytesRetransmitted = packetBytes(toBeSent);
        maxBytes -= packetBytesRetransmitted;
        if (!toBeSent.isEmpty()) {
            rtxPacketsCount += 1;
            rtxBytesCount += packetBytesRetransmitted;
            commitRetransmitEvent(false, toBeSent.size());
        }

        // Pull new data
        while (maxBytes > dataChunkHeaderSize) {
            assert SctpMath.isDivisibleBy4(maxBytes);
            // The producer gets the payload room left after one header, plus the messages
            // OutstandingData wants discarded; null ends the loop. Example: with 1000 bytes left
            // and a 16-byte header it may return up to 984 bytes, and a 981-byte payload pads to
            // 1000, leaving nothing.
            var chunk = producer.produce(maxBytes - dataChunkHeaderSize, outstandingData.takeUnsentMessagesToDiscard());
            if (chunk == null) {
                break;
            }
            var chunkSize = SctpMath.roundUpTo4(dataChunkHeaderSize + chunk.data().payload().length);
            maxBytes -= chunkSize;
            int maxRetransmissions = chunkMaxRetransmissions(chunk);
            SocketTime expiresAt = chunkExpiresAt(now, chunk);
            // A null TSN means the chunk was not queued: its size stays subtracted from maxBytes,
            // and no FullySent event or SentChunk is produced.
            var tsn = outstandingData.insert(chunk.messageId(), chunk.data(), now, maxRetransmissions, expiresAt, chunk.lifecycleId());
            if (tsn != null) {
                if (chunk.lifecycleId() != null) {
                    events.add(new SocketEvent.Lifecycle.FullySent(chunk.lifecycleId()));
                }
                toBeSent.add(new SentChunk(tsn, chunk.data()));
            }
        }

        if (!toBeSent.isEmpty()) {
            // The timer starts only if stopped, so a running deadline for older chunks is kept.
            if (!t3Rtx.isRunning()) {
                t3Rtx.start(now);
            }
            var sentBytes = packetBytes(toBeSent);
            LOGGER.log(System.Logger.Level.DEBUG, () -> "Sending TSN " + joinTsns(toBeSent) + " - " + sentBytes + " bytes. unacked_packet_bytes=" + unackedPacketBytes() + " (" + oldUnackedPacketBytes + "),  cwnd=" + cwnd + ", rwnd=" + rwnd() + " (" + oldRwnd + ")");
        }
        return toBeSent;
    }

    /**
     * Reflects only chunks waiting for retransmission, not whether the producer has new data.
     */
    public boolean canSendData() {
        return outstandingData.hasDataToBeRetransmitted();
    }

    /**
     * Without partial reliability the per-chunk limit from DataToSend is ignored and every chunk
     * gets the same fixed limit.
     */
    private int chunkMaxRetransmissions(DataToSend chunk) {
        return partialReliability ? chunk.maxRetransmissions() : 65535;
    }

    private SocketTime chunkExpiresAt(SocketTime now, DataToSend chunk) {
        return partialReliability ? chunk.expiresAt() : now.plus(MAX_EXPIRY);
    }

    /**
     * Each chunk counts its header plus payload padded to 4; for example a 5-byte payload with a
     * 16-byte header counts as 24.
     */
    private int packetBytes(List<SentChunk> chunks) {
        var sum = 0;
        for (var chunk : chunks) {
            sum += SctpMath.roundUpTo4(dataChunkHeaderSize + chunk.data().payload().length);
        }
        return sum;
    }

    private static String joinTsns(List<SentChunk> chunks) {
        var joiner = new StringJoiner(",");
        for (var chunk : chunks) {
            joiner.add(chunk.tsn().toString());
        }
        return joiner.toString();
    }

    /**
     * Gets the states of the outstanding chunks.
     */
    List<OutstandingData.ChunkStateEntry> chunkStates() {
        return outstandingData.chunkStates();
    }

    /**
     * The TSN of the next DATA chunk that will be sent.
     */
    public TransmissionSequenceNumber nextTsn() {
        return outstandingData.nextTsn();
    }

    /**
     * The last TSN that has been assigned.
     */
    public TransmissionSequenceNumber lastAssignedTsn() {
        return outstandingData.nextTsn().minus(1);
    }

    /**
     * Returns the congestion window size, in bytes.
     */
    public long cwnd() {
        return cwnd;
    }

    /**
     * Sets the congestion window size.
     */
    public void setCwnd(long cwnd) {
        this.cwnd = cwnd;
    }

    /**
     * Calculates the receiver window size, in bytes.
     */
    public long rwnd() {
        // Clamped at zero, since payload already in flight can exceed the advertised window; aRwnd
        // 1000 with 1500 unacked gives 0.
        return Math.max(0L, aRwnd - outstandingData.unackedPayloadBytes());
    }

    /**
     * Number of packets that have been retransmitted
     */
    public long rtxPacketsCount() {
        return rtxPacketsCount;
    }

    /**
     * Number of bytes that have been retransmitted
     */
    public long rtxBytesCount() {
        return rtxBytesCount;
    }

    /**
     * The number of bytes of packets that are in-flight.
     */
    public int unackedPacketBytes() {
        return outstandingData.unackedPacketBytes();
    }

    /**
     * The number of items that are in-flight (sent but not acked)
     */
    public int unackedItems() {
        return outstandingData.unackedItems();
    }

    /**
     * The number of bytes that the sender is allowed to send, given the current congestion window
     * and receiver window.
     */
    private long maxBytesToSend() {
        // Example: cwnd 6000 with 6500 unacked gives left 0 rather than a negative value.
        var left = Math.max(0L, cwnd - unackedPacketBytes());
        if (unackedItems() == 0) {
            // Regardless of the value of rwnd (including if it is 0), the data sender can
            // always have one DATA chunk in flight to the receiver (if allowed by cwnd).
            //
            // This is what allows the sender to "probe" a receiver that continuously sends
            // SACKs with rwnd=0.

            return left;
        }

        // Receiver will have published how much bytes it has left space for. Assume that each DATA
        // chunk will always be full, so it can never receive more data than `rwnd` bytes.
        var rwnd = rwnd();

        // Don't send more data than what is in the congestion window.
        return Math.min(rwnd, left);
    }

    /**
     * Checks whether a FORWARD_TSN chunk should be sent.
     *
     * @param now          The current time
     */
    public boolean shouldSendForwardTsn(SocketTime now) {
        // Without partial reliability no FORWARD-TSN is ever needed and chunks are never expired
        // here.
        if (!partialReliability) {
            return false;
        }
        // Expire stale chunks before checking whether a FORWARD-TSN is needed.
        outstandingData.expireOutstandingChunks(now);
        return outstandingData.shouldSendForwardTsn();
    }

    public void abandonMessage(OutgoingMessageId messageId, StreamKey streamKey, StreamSequenceNumber ssn, MessageId mid) {
        // The assertion checks this only when assertions are enabled, so callers must check
        // partial reliability themselves.
        assert partialReliability;
        outstandingData.abandonMessage(messageId, streamKey, ssn, mid);
    }

    /**
     * Creates a FORWARD-TSN chunk, or an I-FORWARD-TSN chunk when message interleaving is used.
     */
    public Chunk createForwardTsn() {
        assert partialReliability;
        if (!useMessageInterleaving) {
            return outstandingData.createForwardTsn();
        } else {
            return outstandingData.createIForwardTsn();
        }
    }

    /**
     * Prepares the outstanding data for a stream reset.
     */
    public void beginResetStreams() {
        outstandingData.beginResetStreams();
    }

    public HandoverReadiness handoverReadiness() {
        // Each readiness flag is set only while its condition holds, so the combined value lists
        // every blocker at once.
        return HandoverReadiness.RETRANSMISSION_QUEUE_OUTSTANDING_DATA.and(!outstandingData.isEmpty())
                .or(HandoverReadiness.RETRANSMISSION_QUEUE_FAST_RECOVERY.and(fastRecoveryExitTsn != null))
                .or(HandoverReadiness.RETRANSMISSION_QUEUE_NOT_EMPTY.and(outstandingData.hasDataToBeRetransmitted()));
    }

    public SuspendedAssociation addToHandoverState(SuspendedAssociation state) {
        var tx = state.transmission();
        // nextTsn is widened as unsigned, and the congestion fields keep only their low 32 bits;
        // the reset sequence number and streams are copied unchanged from the incoming state.
        var newTx = new SuspendedAssociation.Transmission(
                Integer.toUnsignedLong(nextTsn().value()),
                tx.nextResetReqSn(),
                cwnd & 0xFFFFFFFFL,
                aRwnd & 0xFFFFFFFFL,
                ssthresh & 0xFFFFFFFFL,
                partialBytesAcked & 0xFFFFFFFFL,
                tx.streams());
        return new SuspendedAssociation(
                state.socketState(),
                state.myVerificationTag(),
                state.myInitialTsn(),
                state.peerVerificationTag(),
                state.peerInitialTsn(),
                state.tieTag(),
                state.capabilities(),
                newTx,
                state.receive());
    }

    public void restoreFromState(SuspendedAssociation state) {
        // The saved next TSN minus one becomes the cumulative ack point, so TSN assignment resumes
        // at the saved value; no chunks are restored, only these counters.
        outstandingData.resetSequenceNumbers(new TransmissionSequenceNumber((int) state.transmission().nextTsn() - 1));
        cwnd = state.transmission().cwnd();
        aRwnd = state.transmission().advertisedReceiverWindow();
        ssthresh = state.transmission().ssthresh();
        partialBytesAcked = state.transmission().partialBytesAcked();
    }
}
