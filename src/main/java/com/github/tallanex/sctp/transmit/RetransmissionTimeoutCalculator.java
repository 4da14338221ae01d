/*
 * Turns measured round-trip times into the retransmission timeout, keeping a smoothed RTT and its
 * variance as doubles in seconds. Each sample passed to observeRto updates both and recomputes
 * rto, clamped to the configured bounds, while rto() and srtt() read the latest values. Until the
 * first accepted sample, rto is the configured initial value.
 */
package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.jfr.RttMeasuredEvent;

import java.time.Duration;

/**
 * Implements the computation of the retransmission timeout, or RTO
 */
public final class RetransmissionTimeoutCalculator {
    // RTO.Alpha - 1/8
    private static final double RTO_ALPHA = 1.0 / 8.0;
    // RTO.Beta - 1/4
    private static final double RTO_BETA = 1.0 / 4.0;

    // Divisor applied to the configured minimum RTT variance
    private static final double HEURISTIC_VARIANCE_ADJUSTMENT = 8;

    /**
     * The RTO bounds and variance floor are kept in seconds to match srtt and rttVar.
     */
    private final double minRto;
    private final double maxRto;
    private final Duration maxRtt;
    private final double minRttVariance;

    // RTO calculations
    private boolean firstMeasurement;
    private double srtt;
    private double rttVar;
    private Duration rto;

    public RetransmissionTimeoutCalculator(final SctpOptions options) {
        this.minRto = Durations.toSecondsDouble(options.rtoMin());
        this.maxRto = Durations.toSecondsDouble(options.rtoMax());
        this.maxRtt = options.rttMax();
        // Example: a configured 0.1 s becomes a 0.0125 s floor, which adds at least 0.05 s to RTO
        // through the 4 times multiplier.
        this.minRttVariance = Durations.toSecondsDouble(options.minRttVariance()) / HEURISTIC_VARIANCE_ADJUSTMENT;
        this.firstMeasurement = true;
        // Before any sample, srtt() reports the initial RTO and rttVar is zero.
        this.srtt = Durations.toSecondsDouble(options.rtoInitial());
        this.rttVar = 0;
        this.rto = options.rtoInitial();
    }

    /**
     * The retransmission timeout (also known as RTO).
     *
     * <p>This value changes over time, depending on the current estimated link quality.
     */
    public Duration rto() {
        return rto;
    }

    /**
     * The smoothed round-trip time (also known as SRTT).
     *
     * <p>This value averages out the most recently estimated round-trip times.
     */
    public Duration srtt() {
        return Durations.ofSecondsDouble(srtt);
    }

    public void observeRto(Duration measuredRtt) {
        // A sample above rttMax changes nothing, not even firstMeasurement, so the next accepted
        // sample still seeds the estimate.
        if (measuredRtt.compareTo(maxRtt) > 0) {
            // Likely bogus
            return;
        }
        var rtt = Durations.toSecondsDouble(measuredRtt);

        // If this is the first RTT measurement.
        if (firstMeasurement) {
            // Example: a first sample of 0.2 s sets srtt 0.2 and rttVar 0.1, giving RTO 0.6 s
            // before clamping.
            srtt = rtt;
            rttVar = rtt / 2;
            firstMeasurement = false;
        } else {
            // When a new RTT measurement R' is made, set
            // RTTVAR <- (1 - RTO.Beta) * RTTVAR + RTO.Beta * |SRTT - R'|
            // SRTT <- (1 - RTO.Alpha) * SRTT + RTO.Alpha * R'

            // Note that RTTVAR can actually get zero, and if it stays so for
            // multiple measurements, the RTO will essentially be SRTT and the
            // timer will expire unnecessarily. Therefore, the implementation
            // increases variance if it's suspiciously low.
            rttVar = (1 - RTO_BETA) * rttVar + RTO_BETA * Math.abs(srtt - rtt);
            // rttVar must be updated first because it uses the old srtt. Example: srtt 0.2, rttVar
            // 0.1, sample 0.3 gives rttVar 0.1 and srtt 0.2125.
            srtt = (1 - RTO_ALPHA) * srtt + RTO_ALPHA * rtt;
        }

        if (rttVar < minRttVariance) {
            rttVar = minRttVariance;
        }

        // RTO <- SRTT + 4 * RTTVAR, clamped to the configured bounds
        var newRto = Math.clamp(srtt + 4 * rttVar, minRto, maxRto);

        rto = Durations.ofSecondsDouble(newRto);

        if (RttMeasuredEvent.enabled()) {
            var event = new RttMeasuredEvent();
            event.rttNanos = measuredRtt.toNanos();
            event.srttNanos = srtt().toNanos();
            event.rtoNanos = rto.toNanos();
            if (event.shouldCommit()) {
                event.commit();
            }
        }
    }
}
