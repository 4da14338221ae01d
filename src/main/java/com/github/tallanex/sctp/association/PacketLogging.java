package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.timer.SocketTime;

import java.util.Locale;

/**
 * Hex-dump logging of SCTP packets at {@code DEBUG} level.
 */
final class PacketLogging {
    private static final System.Logger LOGGER = System.getLogger(PacketLogging.class.getName());
    
    private PacketLogging() {
        throw new UnsupportedOperationException("PacketLogging is a utility class");
    }
    
    /**
     * Logs one packet as a hex dump, prefixed with its direction ({@code O} for sent,
     * {@code I} for received) and the time of day derived from {@code ts}. Does nothing
     * when {@code DEBUG} logging is disabled.
     */
    static void logPacket(String name, SocketTime ts, boolean sent, byte[] data) {
        if (!LOGGER.isLoggable(System.Logger.Level.DEBUG)) {
            return;
        }

        var sb = new StringBuilder(data.length * 3);
        for (var b : data) {
            sb.append(' ').append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }

        var dir = sent ? "O" : "I";
        var ms = ts.since(SocketTime.zero()).toMillis() % 86_400_000;
        var h = ms / 3_600_000;
        ms %= 3_600_000;
        var m = ms / 60_000;
        ms %= 60_000;
        var s = ms / 1_000;
        ms %= 1_000;
        LOGGER.log(System.Logger.Level.DEBUG,
                String.format(Locale.ROOT, "%s %02d:%02d:%02d.%03d 0000%s # SCTP_PACKET %s",
                        dir, h, m, s, ms, sb, name));
    }
}
