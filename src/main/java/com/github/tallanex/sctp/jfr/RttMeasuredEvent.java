package com.github.tallanex.sctp.jfr;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.Timespan;

/**
 * Records a round-trip time measurement.
 */
@Name("sctp.RttMeasured")
@Label("SCTP Round-Trip Time Measured")
@Description("A round-trip time measurement was observed and the retransmission timeout recalculated")
@Category("SCTP")
public final class RttMeasuredEvent extends Event {
    private static final RttMeasuredEvent PROBE = new RttMeasuredEvent();

    /**
     * The measured round-trip time, in nanoseconds.
     */
    @Label("Measured Round-Trip Time")
    @Timespan(Timespan.NANOSECONDS)
    public long rttNanos;

    /**
     * The smoothed round-trip time, in nanoseconds.
     */
    @Label("Smoothed Round-Trip Time")
    @Timespan(Timespan.NANOSECONDS)
    public long srttNanos;

    /**
     * The retransmission timeout, in nanoseconds.
     */
    @Label("Retransmission Timeout")
    @Timespan(Timespan.NANOSECONDS)
    public long rtoNanos;

    /**
     * Reports whether this event is enabled.
     *
     * @return whether {@link #PROBE} is currently enabled
     */
    public static boolean enabled() {
        return PROBE.isEnabled();
    }
}
