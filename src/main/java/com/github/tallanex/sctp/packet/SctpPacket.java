package com.github.tallanex.sctp.packet;

import com.github.tallanex.sctp.ZeroChecksumMethod;
import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.jfr.PacketSentEvent;
import com.github.tallanex.sctp.packet.chunk.Chunk;
import com.github.tallanex.sctp.packet.chunk.RawChunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32C;

/**
 * An SCTP packet — common header plus an ordered list of chunks.
 *
 * <p>An SCTP packet has a common header of 12 octets followed by one or more chunks.
 *
 * <p>When receiving, this class parses the packet into an immutable record: {@link #fromBytes}
 * validates the CRC32C checksum and parses each chunk into its typed {@link Chunk}
 * representation. When sending, use {@link #builder} to assemble a packet by adding typed
 * {@code Chunk} instances; {@link Builder#build} serializes the result.
 * 
 * @param commonHeader the common header
 * @param chunks the chunks carried by the packet
 */
public record SctpPacket(CommonHeader commonHeader, List<Chunk> chunks) {
    public static final int COMMON_HEADER_SIZE = 12;
    private static final int CHUNK_TLV_SIZE = 4;
    private static final int MAX_PACKET_SIZE = 65535;

    /**
     * The 12-byte SCTP common header.
     * 
     * @param sourcePort the source port
     * @param destinationPort the destination port
     * @param verificationTag the verification tag for the association
     * @param checksum the CRC32C checksum of the packet
     */
    public record CommonHeader(int sourcePort, int destinationPort, int verificationTag, int checksum) {}

    /**
     * Returns an empty builder configured with the provided association-level parameters.
     *
     * @param verificationTag the verification tag written into the common header
     * @param sourcePort the local source port
     * @param destPort the peer destination port
     * @param maxPacketSize the maximum packet size in bytes; will be rounded down to a multiple of 4
     * @return a new builder
     */
    public static Builder builder(int verificationTag, int sourcePort, int destPort, int maxPacketSize) {
        return new Builder(verificationTag, sourcePort, destPort, maxPacketSize);
    }

    /**
     * Parses a complete SCTP packet buffer.
     *
     * @param data the raw packet bytes (must be 16..{@link #MAX_PACKET_SIZE} bytes long)
     * @param options the options controlling checksum verification
     * @return the parsed packet
     * @throws PacketParseException if the packet is too short, too long, has a bad checksum, or any chunk fails structural validation
     */
    public static SctpPacket fromBytes(byte[] data, SctpOptions options) throws PacketParseException {
        // A packet needs the common header and at least one chunk header
        if (data.length < COMMON_HEADER_SIZE + CHUNK_TLV_SIZE || data.length > MAX_PACKET_SIZE) {
            throw new PacketParseException(PacketParseException.Kind.INVALID_PACKET_SIZE);
        }

        var commonHeader = new CommonHeader(
                Wire.readU16(data, 0),
                Wire.readU16(data, 2),
                Wire.readU32(data, 4),
                Wire.readU32(data, 8)
        );

        if (!options.disableChecksumVerification() && (options.zeroChecksumMethod() == ZeroChecksumMethod.NONE || commonHeader.checksum() != 0)){
            var actualCrc32c = new CRC32C();
            actualCrc32c.update(data, 0, 8);
            actualCrc32c.update(FOUR_ZEROES, 0, FOUR_ZEROES.length);
            actualCrc32c.update(data, COMMON_HEADER_SIZE, data.length - COMMON_HEADER_SIZE);

            // The checksum is stored with its bytes reversed relative to the computed value
            var expectedCrc32c = Integer.reverseBytes((int) actualCrc32c.getValue());
            if (expectedCrc32c != commonHeader.checksum()) {
                throw new PacketParseException(PacketParseException.Kind.INVALID_CHECKSUM);
            }
        }

        var chunks = new ArrayList<Chunk>(4);
        int offset = COMMON_HEADER_SIZE;
        while (offset < data.length) {
            try {
                var parseResult = RawChunk.fromBytes(data, offset);
                chunks.add(Chunk.parse(parseResult.chunk()));
                offset = parseResult.nextOffset();
            } catch (ChunkParseException exception) {
                throw new PacketParseException(exception);
            }
        }
        return new SctpPacket(commonHeader, chunks);
    }

    private static final byte[] FOUR_ZEROES = new byte[] {0, 0, 0, 0};

    static int crc32c(byte[] data, int offset, int length) {
        var crc32c = new CRC32C();
        crc32c.update(data, offset, length);
        return (int) crc32c.getValue();
    }

    /**
     * Mutable builder for assembling an SCTP packet. Chunks are serialized directly into a
     * shared byte buffer as they arrive via {@link #add}; {@link #build} returns a copy of
     * the accumulated bytes and resets the builder.
     */
    public static final class Builder {
        private static final byte[] EMPTY = new byte[0];
        private final int verificationTag;
        private final int sourcePort;
        private final int destPort;
        private final int maxPacketSize;
        private boolean writeChecksum;
        private byte[] data;
        private int size;
        private int chunkCount;

        private Builder(int verificationTag, int sourcePort, int destPort, int maxPacketSize) {
            this.verificationTag = verificationTag;
            this.sourcePort = sourcePort;
            this.destPort = destPort;
            // Packet size must be divisible by 4
            this.maxPacketSize = SctpMath.roundDownTo4(maxPacketSize);
            this.writeChecksum = true;
            this.data = EMPTY;
            this.size = 0;
            this.chunkCount = 0;
        }

        /**
         * @param enable whether {@link #build} computes and embeds the CRC32C checksum
         * @return this builder
         */
        public Builder writeChecksum(boolean enable) {
            this.writeChecksum = enable;
            return this;
        }

        /**
         * Serializes the given chunk into the buffer.
         *
         * @param chunk the typed chunk to add
         * @return this builder
         */
        public Builder add(Chunk chunk) {
            if (size == 0) {
                ensureCapacity(Math.max(this.maxPacketSize, SctpPacket.COMMON_HEADER_SIZE));
                this.size = SctpPacket.COMMON_HEADER_SIZE;
                Wire.writeU16(this.data, 0, sourcePort);
                Wire.writeU16(this.data, 2, destPort);
                Wire.writeU32(this.data, 4, verificationTag);
            }

            assert SctpMath.isDivisibleBy4(size);
            var chunkOffset = this.size;
            var serializedSize = chunk.serializedSize();
            var chunkPaddedSize = SctpMath.roundUpTo4(this.size + serializedSize);
            ensureCapacity(chunkPaddedSize);
            this.size = chunkPaddedSize;
            chunk.serializeTo(this.data, chunkOffset);
            this.chunkCount++;
            assert SctpMath.isDivisibleBy4(size);
            assert this.size <= this.maxPacketSize;
            return this;
        }

        /**
         * Current number of bytes remaining before adding the next chunk would exceed the max packet size.
         *
         * @return the remaining bytes
         */
        public int bytesRemaining() {
            if (size == 0) {
                return maxPacketSize - SctpPacket.COMMON_HEADER_SIZE;
            }else {
                return maxPacketSize - size;
            }
        }

        /**
         * Whether no chunk has been added since the builder was created or last built.
         *
         * @return true if the builder is empty
         */
        public boolean isEmpty() {
            return size == 0;
        }

        /**
         * Finalizes the packet and returns the serialized bytes.
         *
         * @return the serialized bytes
         */
        public byte[] build() {
            // Checksum
            if (writeChecksum && size > 0) {
                var crc32c = Integer.reverseBytes(SctpPacket.crc32c(data, 0, size));
                Wire.writeU32(data, 8, crc32c);
            }

            var out = Arrays.copyOf(data, size);
            if (size > 0 && PacketSentEvent.enabled()) {
                var event = new PacketSentEvent();
                event.size = size;
                event.chunkCount = chunkCount;
                if (event.shouldCommit()) {
                    event.commit();
                }
            }
            this.data = EMPTY;
            this.size = 0;
            this.chunkCount = 0;
            return out;
        }

        private void ensureCapacity(int capacity) {
            if (data.length < capacity) {
                this.data = Arrays.copyOf(this.data, Math.max(capacity, data.length * 2));
            }
        }
    }

}
