package com.github.tallanex.sctp.jfr;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

/**
 * Records an SCTP packet after it has been built and handed to the transport.
 */
@Name("sctp.PacketSent")
@Label("SCTP Packet Sent")
@Description("An SCTP packet was built and handed to the transport")
@Category("SCTP")
public final class PacketSentEvent extends Event {
    private static final PacketSentEvent PROBE = new PacketSentEvent();

    /**
     * The packet size, in bytes, common header included.
     */
    @Label("Packet Size")
    @DataAmount
    public int size;

    /**
     * The number of chunks the packet carries.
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
