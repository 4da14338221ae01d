package com.github.tallanex.sctp.jfr;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

/**
 * Records chunks scheduled for retransmission.
 */
@Name("sctp.Retransmit")
@Label("SCTP Retransmission")
@Description("DATA chunks were retransmitted, by fast retransmit or after a T3-RTX timeout")
@Category("SCTP")
public final class RetransmitEvent extends Event {
    private static final RetransmitEvent PROBE = new RetransmitEvent();

    /**
     * Whether fast retransmit triggered the chunks; otherwise the T3-RTX timeout did.
     */
    @Label("Fast Retransmit")
    public boolean fast;

    /**
     * The number of chunks scheduled for retransmission.
     */
    @Label("Chunk Count")
    public int chunkCount;

    /**
     * Reports whether this event is enabled.
     *
     * @return whether {@link #PROBE} is currently enabled
     */
    public static boolean enabled() {
        return PROBE.isEnabled();
    }
}
