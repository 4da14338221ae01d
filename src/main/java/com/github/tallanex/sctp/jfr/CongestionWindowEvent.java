package com.github.tallanex.sctp.jfr;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

/**
 * Records an adjustment of the congestion window or the slow-start threshold.
 */
@Name("sctp.CongestionWindow")
@Label("SCTP Congestion Window")
@Description("The congestion window or slow-start threshold was adjusted")
@Category("SCTP")
public final class CongestionWindowEvent extends Event {
    private static final CongestionWindowEvent PROBE = new CongestionWindowEvent();

    /**
     * The congestion window, in bytes.
     */
    @Label("Congestion Window")
    @DataAmount
    public long cwnd;

    /**
     * The slow-start threshold, in bytes.
     */
    @Label("Slow-Start Threshold")
    @DataAmount
    public long ssthresh;

    /**
     * The congestion control phase.
     */
    @Label("Phase")
    public String phase;

    /**
     * Reports whether this event is enabled.
     *
     * @return whether {@link #PROBE} is currently enabled
     */
    public static boolean enabled() {
        return PROBE.isEnabled();
    }
}
