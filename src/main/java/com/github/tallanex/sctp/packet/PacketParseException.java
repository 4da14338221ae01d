package com.github.tallanex.sctp.packet;

/**
 * Signals that an arriving SCTP packet could not be parsed.
 *
 * <p>Thrown by {@link SctpPacket#fromBytes} when an incoming packet fails a basic structural
 * check: its size is outside the allowed range, its CRC32C checksum does not match, or one of
 * its chunks fails to parse. Each failure is reported through one of the {@link Kind} variants
 * carrying a fixed message.
 */
public final class PacketParseException extends Exception {
    private final Kind kind;

    /**
     * The reason an SCTP packet failed to parse.
     */
    public enum Kind {
        /**
         * The packet is shorter than 16 bytes or longer than 65535 bytes.
         */
        INVALID_PACKET_SIZE("Invalid packet size"),

        /**
         * The packet's CRC32C checksum does not match.
         */
        INVALID_CHECKSUM("Invalid packet checksum"),

        /**
         * One of the packet's chunks failed to parse.
         */
        FAILED_PARSE_CHUNK("Failed to parse chunk");

        private final String message;

        Kind(String message) {
            this.message = message;
        }

        /**
         * Returns the fixed message associated with this kind.
         *
         * @return the fixed message for this kind of failure
         */
        public String message() {
            return message;
        }
    }

    /**
     * Constructs an exception for the given failure kind.
     *
     * @param kind the reason the packet failed to parse
     */
    public PacketParseException(Kind kind) {
        super(kind.message());
        this.kind = kind;
    }

    /**
     * Constructs an exception for a chunk that failed to parse.
     *
     * @param cause the chunk parse failure
     */
    public PacketParseException(ChunkParseException cause) {
        super(Kind.FAILED_PARSE_CHUNK.message(), cause);
        this.kind = Kind.FAILED_PARSE_CHUNK;
    }

    /**
     * Returns the reason the packet failed to parse.
     *
     * @return the reason the packet failed to parse
     */
    public Kind kind() {
        return kind;
    }
}
