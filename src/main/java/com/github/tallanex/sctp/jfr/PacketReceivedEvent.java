package com.github.tallanex.sctp.jfr;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

/**
 * Records a received SCTP packet after it has been parsed.
 */
@Name("sctp.PacketReceived")
@Label("SCTP Packet Received")
@Description("A received SCTP packet was parsed and processed")
@Category("SCTP")
public final class PacketReceivedEvent extends Event {
    private static final PacketReceivedEvent PROBE = new PacketReceivedEvent();

    /**
     * The packet size, in bytes, common header included.
     */
    @Label("Packet Size")
    @DataAmount
    public int size;

    /**
     * The number of chunks the packet carried.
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
