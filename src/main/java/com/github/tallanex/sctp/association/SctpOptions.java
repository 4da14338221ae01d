package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.SctpImplementation;
import com.github.tallanex.sctp.ZeroChecksumMethod;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Configuration options for SCTP associations.
 *
 * <p>Mutate an existing configuration with {@link #toBuilder()}:</p>
 * <pre>{@code
 * var copy = options.toBuilder().maxBurst(8).build();
 * }</pre>
 *
 * @param localPort                        the local SCTP port
 * @param remotePort                       the remote SCTP port
 * @param announcedMaximumIncomingStreams   the maximum number of incoming streams to announce
 * @param announcedMaximumOutgoingStreams   the maximum number of outgoing streams to announce
 * @param mtu                              the MTU in bytes
 * @param maxMessageSize                   the maximum message size in bytes
 * @param defaultStreamPriority            the fallback SCTP stream priority
 * @param maxReceiverWindowBufferSize      the maximum total receive buffer size in bytes
 * @param maxSendBufferSize                the maximum total send buffer size in bytes
 * @param perStreamSendQueueLimit          the maximum number of queued bytes for a single outgoing stream
 * @param totalBufferedAmountLowThreshold  the total buffered-amount threshold
 * @param defaultStreamBufferedAmountLowThreshold the fallback per-stream buffered-amount threshold
 * @param rttMax                           the maximum RTT before aborting
 * @param rtoInitial                       the initial retransmission timeout
 * @param rtoMax                           the maximum retransmission timeout
 * @param rtoMin                           the minimum retransmission timeout
 * @param t1InitTimeout                    the INIT timeout
 * @param t1CookieTimeout                  the cookie timeout
 * @param t2ShutdownTimeout                the shutdown timeout
 * @param maxTimerBackoffDuration          shared retry-timer cap; {@link Optional#empty()}
 *                                         (the default) means no cap
 * @param heartbeatInterval                the heartbeat interval
 * @param delayedAckMaxTimeout             the delayed-ACK timeout
 * @param minRttVariance                   the minimum RTT variance
 * @param cwndMtusInitial                  the initial congestion window in MTUs
 * @param cwndMtusMin                      the minimum congestion window in MTUs
 * @param avoidFragmentationCwndMtus       the congestion window growth threshold in MTUs
 * @param maxBurst                         the maximum burst size
 * @param maxRetransmissions               the default reliable-stream max retransmissions
 * @param maxInitRetransmits               the maximum INIT retransmissions
 * @param enablePartialReliability         whether to enable PR-SCTP
 * @param enableMessageInterleaving        whether to enable I-DATA message interleaving
 * @param heartbeatIntervalIncludeRtt      whether HEARTBEAT intervals include the path RTT
 * @param zeroChecksumMethod               the zero-checksum method (none = disabled)
 * @param implementation                   the SCTP implementation (supplies the state-cookie
 *                                         signature)
 * @param packetLogging                    whether to enable per-packet trace logging
 * @param disableChecksumVerification      whether to drop inbound CRC32C verification
 */
public record SctpOptions(
        int localPort,
        int remotePort,
        int announcedMaximumIncomingStreams,
        int announcedMaximumOutgoingStreams,
        int mtu,
        int maxMessageSize,
        int defaultStreamPriority,
        int maxReceiverWindowBufferSize,
        int maxSendBufferSize,
        int perStreamSendQueueLimit,
        int totalBufferedAmountLowThreshold,
        int defaultStreamBufferedAmountLowThreshold,
        Duration rttMax,
        Duration rtoInitial,
        Duration rtoMax,
        Duration rtoMin,
        Duration t1InitTimeout,
        Duration t1CookieTimeout,
        Duration t2ShutdownTimeout,
        Optional<Duration> maxTimerBackoffDuration,
        Duration heartbeatInterval,
        Duration delayedAckMaxTimeout,
        Duration minRttVariance,
        int cwndMtusInitial,
        int cwndMtusMin,
        int avoidFragmentationCwndMtus,
        int maxBurst,
        OptionalInt maxRetransmissions,
        OptionalInt maxInitRetransmits,
        boolean enablePartialReliability,
        boolean enableMessageInterleaving,
        boolean heartbeatIntervalIncludeRtt,
        ZeroChecksumMethod zeroChecksumMethod,
        SctpImplementation implementation,
        boolean packetLogging,
        boolean disableChecksumVerification
) {
    private static final SctpOptions DEFAULTS = new SctpOptions(
            5000,                          // localPort
            5000,                          // remotePort
            65535,                         // announcedMaximumIncomingStreams
            65535,                         // announcedMaximumOutgoingStreams
            1191,                          // mtu
            256 * 1024,                    // maxMessageSize (256 KB)
            256,                           // defaultStreamPriority
            5 * 1024 * 1024,               // maxReceiverWindowBufferSize (5 MB)
            2000000,                       // maxSendBufferSize (2 MB)
            2000000,                       // perStreamSendQueueLimit (2 MB)
            1800000,                       // totalBufferedAmountLowThreshold (1.8 MB)
            0,                             // defaultStreamBufferedAmountLowThreshold
            Duration.ofSeconds(60),        // rttMax
            Duration.ofMillis(500),        // rtoInitial
            Duration.ofSeconds(60),        // rtoMax
            Duration.ofMillis(400),        // rtoMin
            Duration.ofSeconds(1),         // t1InitTimeout
            Duration.ofSeconds(1),         // t1CookieTimeout
            Duration.ofSeconds(1),         // t2ShutdownTimeout
            Optional.empty(),              // maxTimerBackoffDuration (no cap)
            Duration.ofSeconds(30),        // heartbeatInterval
            Duration.ofMillis(200),        // delayedAckMaxTimeout
            Duration.ofMillis(220),        // minRttVariance
            10,                            // cwndMtusInitial
            4,                             // cwndMtusMin
            6,                             // avoidFragmentationCwndMtus
            4,                             // maxBurst
            OptionalInt.of(10),            // maxRetransmissions
            OptionalInt.of(8),             // maxInitRetransmits
            true,                          // enablePartialReliability (PR-SCTP)
            false,                         // enableMessageInterleaving (off by default)
            true,                          // heartbeatIntervalIncludeRtt
            ZeroChecksumMethod.NONE,       // zeroChecksumMethod (disabled)
            SctpImplementation.DCSCTP_JAVA,// implementation (default is dcsctp-java)
            false,                         // packetLogging (disabled)
            false                          // disableChecksumVerification (verify CRC32C)
    );

    /**
     * Validates the option ranges and that the configured {@link #implementation}
     * can mint and verify state cookies.
     */
    public SctpOptions {
        requireU16(localPort, "localPort");
        requireU16(remotePort, "remotePort");
        requireU16(announcedMaximumIncomingStreams, "announcedMaximumIncomingStreams");
        requireU16(announcedMaximumOutgoingStreams, "announcedMaximumOutgoingStreams");
        requireU16(defaultStreamPriority, "defaultStreamPriority");

        requireNonNegative(mtu, "mtu");
        requireNonNegative(maxMessageSize, "maxMessageSize");
        requireNonNegative(maxReceiverWindowBufferSize, "maxReceiverWindowBufferSize");
        requireNonNegative(maxSendBufferSize, "maxSendBufferSize");
        requireNonNegative(perStreamSendQueueLimit, "perStreamSendQueueLimit");
        requireNonNegative(totalBufferedAmountLowThreshold, "totalBufferedAmountLowThreshold");
        requireNonNegative(defaultStreamBufferedAmountLowThreshold, "defaultStreamBufferedAmountLowThreshold");
        requireNonNegative(rttMax, "rttMax");
        requireNonNegative(rtoInitial, "rtoInitial");
        requireNonNegative(rtoMax, "rtoMax");
        requireNonNegative(rtoMin, "rtoMin");
        requireNonNegative(t1InitTimeout, "t1InitTimeout");
        requireNonNegative(t1CookieTimeout, "t1CookieTimeout");
        requireNonNegative(t2ShutdownTimeout, "t2ShutdownTimeout");
        Objects.requireNonNull(maxTimerBackoffDuration, "maxTimerBackoffDuration");
        if (maxTimerBackoffDuration.isPresent() && maxTimerBackoffDuration.get().isNegative()) {
            throw new IllegalArgumentException("maxTimerBackoffDuration must not be negative: "
                    + maxTimerBackoffDuration.get());
        }
        requireNonNegative(heartbeatInterval, "heartbeatInterval");
        requireNonNegative(delayedAckMaxTimeout, "delayedAckMaxTimeout");
        requireNonNegative(minRttVariance, "minRttVariance");

        requireNonNegative(cwndMtusInitial, "cwndMtusInitial");
        requireNonNegative(cwndMtusMin, "cwndMtusMin");
        requireNonNegative(avoidFragmentationCwndMtus, "avoidFragmentationCwndMtus");
        requireNonNegative(maxRetransmissions, "maxRetransmissions");
        requireNonNegative(maxInitRetransmits, "maxInitRetransmits");

        Objects.requireNonNull(zeroChecksumMethod, "zeroChecksumMethod");
        Objects.requireNonNull(implementation, "implementation");
        if (implementation.cookieSignature() == 0L) {
            throw new IllegalArgumentException(
                    "implementation must have a nonzero cookie signature to mint state cookies with, but "
                            + implementation.name() + " has none");
        }
    }

    /**
     * Returns the options populated with the default values.
     *
     * @return default options
     */
    public static SctpOptions defaults() {
        return DEFAULTS;
    }

    /**
     * Creates a builder pre-populated with the default values.
     *
     * @return a builder
     */
    public static Builder builder() {
        return new Builder(DEFAULTS);
    }

    /**
     * Creates a builder pre-populated with this object's values.
     *
     * @return a builder
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    private static void requireNonNegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative: " + value);
        }
    }

    private static void requireU16(int value, String name) {
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException(name + " must be an unsigned 16-bit integer: " + value);
        }
    }

    private static void requireNonNegative(Duration value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isNegative()) {
            throw new IllegalArgumentException(name + " must not be negative: " + value);
        }
    }

    private static void requireNonNegative(OptionalInt value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isPresent() && value.getAsInt() < 0) {
            throw new IllegalArgumentException(name + " must not be negative: " + value.getAsInt());
        }
    }

    /**
     * Fluent builder mirroring every field of {@link SctpOptions}. Obtain one
     * from {@link SctpOptions#builder()} or {@link SctpOptions#toBuilder()}.
     */
    public static final class Builder {
        private int localPort;
        private int remotePort;
        private int announcedMaximumIncomingStreams;
        private int announcedMaximumOutgoingStreams;
        private int mtu;
        private int maxMessageSize;
        private int defaultStreamPriority;
        private int maxReceiverWindowBufferSize;
        private int maxSendBufferSize;
        private int perStreamSendQueueLimit;
        private int totalBufferedAmountLowThreshold;
        private int defaultStreamBufferedAmountLowThreshold;
        private Duration rttMax;
        private Duration rtoInitial;
        private Duration rtoMax;
        private Duration rtoMin;
        private Duration t1InitTimeout;
        private Duration t1CookieTimeout;
        private Duration t2ShutdownTimeout;
        private Optional<Duration> maxTimerBackoffDuration;
        private Duration heartbeatInterval;
        private Duration delayedAckMaxTimeout;
        private Duration minRttVariance;
        private int cwndMtusInitial;
        private int cwndMtusMin;
        private int avoidFragmentationCwndMtus;
        private int maxBurst;
        private OptionalInt maxRetransmissions;
        private OptionalInt maxInitRetransmits;
        private boolean enablePartialReliability;
        private boolean enableMessageInterleaving;
        private boolean heartbeatIntervalIncludeRtt;
        private ZeroChecksumMethod zeroChecksumMethod;
        private SctpImplementation implementation;
        private boolean packetLogging;
        private boolean disableChecksumVerification;

        private Builder(SctpOptions source) {
            this.localPort = source.localPort;
            this.remotePort = source.remotePort;
            this.announcedMaximumIncomingStreams = source.announcedMaximumIncomingStreams;
            this.announcedMaximumOutgoingStreams = source.announcedMaximumOutgoingStreams;
            this.mtu = source.mtu;
            this.maxMessageSize = source.maxMessageSize;
            this.defaultStreamPriority = source.defaultStreamPriority;
            this.maxReceiverWindowBufferSize = source.maxReceiverWindowBufferSize;
            this.maxSendBufferSize = source.maxSendBufferSize;
            this.perStreamSendQueueLimit = source.perStreamSendQueueLimit;
            this.totalBufferedAmountLowThreshold = source.totalBufferedAmountLowThreshold;
            this.defaultStreamBufferedAmountLowThreshold = source.defaultStreamBufferedAmountLowThreshold;
            this.rttMax = source.rttMax;
            this.rtoInitial = source.rtoInitial;
            this.rtoMax = source.rtoMax;
            this.rtoMin = source.rtoMin;
            this.t1InitTimeout = source.t1InitTimeout;
            this.t1CookieTimeout = source.t1CookieTimeout;
            this.t2ShutdownTimeout = source.t2ShutdownTimeout;
            this.maxTimerBackoffDuration = source.maxTimerBackoffDuration;
            this.heartbeatInterval = source.heartbeatInterval;
            this.delayedAckMaxTimeout = source.delayedAckMaxTimeout;
            this.minRttVariance = source.minRttVariance;
            this.cwndMtusInitial = source.cwndMtusInitial;
            this.cwndMtusMin = source.cwndMtusMin;
            this.avoidFragmentationCwndMtus = source.avoidFragmentationCwndMtus;
            this.maxBurst = source.maxBurst;
            this.maxRetransmissions = source.maxRetransmissions;
            this.maxInitRetransmits = source.maxInitRetransmits;
            this.enablePartialReliability = source.enablePartialReliability;
            this.enableMessageInterleaving = source.enableMessageInterleaving;
            this.heartbeatIntervalIncludeRtt = source.heartbeatIntervalIncludeRtt;
            this.zeroChecksumMethod = source.zeroChecksumMethod;
            this.implementation = source.implementation;
            this.packetLogging = source.packetLogging;
            this.disableChecksumVerification = source.disableChecksumVerification;
        }

        public Builder localPort(int localPort) {
            this.localPort = localPort;
            return this;
        }

        public Builder remotePort(int remotePort) {
            this.remotePort = remotePort;
            return this;
        }

        public Builder announcedMaximumIncomingStreams(int announcedMaximumIncomingStreams) {
            this.announcedMaximumIncomingStreams = announcedMaximumIncomingStreams;
            return this;
        }

        public Builder announcedMaximumOutgoingStreams(int announcedMaximumOutgoingStreams) {
            this.announcedMaximumOutgoingStreams = announcedMaximumOutgoingStreams;
            return this;
        }

        public Builder mtu(int mtu) {
            this.mtu = mtu;
            return this;
        }

        public Builder maxMessageSize(int maxMessageSize) {
            this.maxMessageSize = maxMessageSize;
            return this;
        }

        public Builder defaultStreamPriority(int defaultStreamPriority) {
            this.defaultStreamPriority = defaultStreamPriority;
            return this;
        }

        public Builder maxReceiverWindowBufferSize(int maxReceiverWindowBufferSize) {
            this.maxReceiverWindowBufferSize = maxReceiverWindowBufferSize;
            return this;
        }

        public Builder maxSendBufferSize(int maxSendBufferSize) {
            this.maxSendBufferSize = maxSendBufferSize;
            return this;
        }

        public Builder perStreamSendQueueLimit(int perStreamSendQueueLimit) {
            this.perStreamSendQueueLimit = perStreamSendQueueLimit;
            return this;
        }

        public Builder totalBufferedAmountLowThreshold(int totalBufferedAmountLowThreshold) {
            this.totalBufferedAmountLowThreshold = totalBufferedAmountLowThreshold;
            return this;
        }

        public Builder defaultStreamBufferedAmountLowThreshold(int defaultStreamBufferedAmountLowThreshold) {
            this.defaultStreamBufferedAmountLowThreshold = defaultStreamBufferedAmountLowThreshold;
            return this;
        }

        public Builder rttMax(Duration rttMax) {
            this.rttMax = rttMax;
            return this;
        }

        public Builder rtoInitial(Duration rtoInitial) {
            this.rtoInitial = rtoInitial;
            return this;
        }

        public Builder rtoMax(Duration rtoMax) {
            this.rtoMax = rtoMax;
            return this;
        }

        public Builder rtoMin(Duration rtoMin) {
            this.rtoMin = rtoMin;
            return this;
        }

        public Builder t1InitTimeout(Duration t1InitTimeout) {
            this.t1InitTimeout = t1InitTimeout;
            return this;
        }

        public Builder t1CookieTimeout(Duration t1CookieTimeout) {
            this.t1CookieTimeout = t1CookieTimeout;
            return this;
        }

        public Builder t2ShutdownTimeout(Duration t2ShutdownTimeout) {
            this.t2ShutdownTimeout = t2ShutdownTimeout;
            return this;
        }

        /**
         * Sets a shared retry-timer cap. A present value overrides any previously
         * set cap.
         *
         * @param maxTimerBackoffDuration the cap (must not be negative)
         * @return this builder
         */
        public Builder maxTimerBackoffDuration(Duration maxTimerBackoffDuration) {
            this.maxTimerBackoffDuration = Optional.of(maxTimerBackoffDuration);
            return this;
        }

        public Builder heartbeatInterval(Duration heartbeatInterval) {
            this.heartbeatInterval = heartbeatInterval;
            return this;
        }

        public Builder delayedAckMaxTimeout(Duration delayedAckMaxTimeout) {
            this.delayedAckMaxTimeout = delayedAckMaxTimeout;
            return this;
        }

        public Builder minRttVariance(Duration minRttVariance) {
            this.minRttVariance = minRttVariance;
            return this;
        }

        public Builder cwndMtusInitial(int cwndMtusInitial) {
            this.cwndMtusInitial = cwndMtusInitial;
            return this;
        }

        public Builder cwndMtusMin(int cwndMtusMin) {
            this.cwndMtusMin = cwndMtusMin;
            return this;
        }

        public Builder avoidFragmentationCwndMtus(int avoidFragmentationCwndMtus) {
            this.avoidFragmentationCwndMtus = avoidFragmentationCwndMtus;
            return this;
        }

        public Builder maxBurst(int maxBurst) {
            this.maxBurst = maxBurst;
            return this;
        }

        public Builder maxRetransmissions(int maxRetransmissions) {
            this.maxRetransmissions = OptionalInt.of(maxRetransmissions);
            return this;
        }

        public Builder maxInitRetransmits(int maxInitRetransmits) {
            this.maxInitRetransmits = OptionalInt.of(maxInitRetransmits);
            return this;
        }

        public Builder enablePartialReliability(boolean enablePartialReliability) {
            this.enablePartialReliability = enablePartialReliability;
            return this;
        }

        public Builder enableMessageInterleaving(boolean enableMessageInterleaving) {
            this.enableMessageInterleaving = enableMessageInterleaving;
            return this;
        }

        public Builder heartbeatIntervalIncludeRtt(boolean heartbeatIntervalIncludeRtt) {
            this.heartbeatIntervalIncludeRtt = heartbeatIntervalIncludeRtt;
            return this;
        }

        public Builder zeroChecksumMethod(ZeroChecksumMethod zeroChecksumMethod) {
            this.zeroChecksumMethod = zeroChecksumMethod;
            return this;
        }

        public Builder implementation(SctpImplementation implementation) {
            this.implementation = implementation;
            return this;
        }

        public Builder packetLogging(boolean packetLogging) {
            this.packetLogging = packetLogging;
            return this;
        }

        public Builder disableChecksumVerification(boolean disableChecksumVerification) {
            this.disableChecksumVerification = disableChecksumVerification;
            return this;
        }

        public SctpOptions build() {
            return new SctpOptions(localPort, remotePort, announcedMaximumIncomingStreams,
                    announcedMaximumOutgoingStreams, mtu, maxMessageSize,
                    defaultStreamPriority, maxReceiverWindowBufferSize, maxSendBufferSize,
                    perStreamSendQueueLimit, totalBufferedAmountLowThreshold,
                    defaultStreamBufferedAmountLowThreshold, rttMax, rtoInitial, rtoMax, rtoMin,
                    t1InitTimeout, t1CookieTimeout, t2ShutdownTimeout, maxTimerBackoffDuration,
                    heartbeatInterval,
                    delayedAckMaxTimeout, minRttVariance, cwndMtusInitial, cwndMtusMin,
                    avoidFragmentationCwndMtus, maxBurst, maxRetransmissions,
                    maxInitRetransmits, enablePartialReliability, enableMessageInterleaving,
                    heartbeatIntervalIncludeRtt, zeroChecksumMethod, implementation,
                    packetLogging, disableChecksumVerification);
        }
    }
}
