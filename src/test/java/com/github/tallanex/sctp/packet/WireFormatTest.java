/*
 * Builds packets from chunk, parameter and error-cause records, parses them back and compares the
 * results, and checks exact bytes against hand-written hex layouts. The round-trip tests go
 * through roundTrip and assertSameValue, which compares records field by field and byte arrays by
 * content. The layout test fixes every header field, flag and padding byte. The rejection tests
 * feed single chunks or whole packets and check the kind of parse exception. Hand-made packets get
 * their checksum from signed, which computes CRC32c over the packet with the checksum field
 * zeroed.
 */
package com.github.tallanex.sctp.packet;

import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.ZeroChecksumMethod;
import com.github.tallanex.sctp.association.SctpOptions;
import com.github.tallanex.sctp.packet.ChunkParseException.Kind;
import com.github.tallanex.sctp.packet.cause.*;
import com.github.tallanex.sctp.packet.chunk.*;
import com.github.tallanex.sctp.packet.parameter.*;
import com.github.tallanex.sctp.packet.parameter.ReconfigurationResponseParameter.NextTsns;
import com.github.tallanex.sctp.packet.parameter.ReconfigurationResponseParameter.Result;
import com.github.tallanex.sctp.sequence.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.zip.CRC32C;

import static org.junit.jupiter.api.Assertions.*;

/// The wire format of packets, chunks, parameters and error causes (RFC 9260, 3758, 6525, 8260).
class WireFormatTest {
    /**
     * A TSN with the top bit set, so a field handled as signed would not come back the same.
     */
    private static final TransmissionSequenceNumber TSN = new TransmissionSequenceNumber(0xF0000001);

    @Test
    void everyChunkRoundTripsThroughAPacket() throws Exception {
        // One chunk of each kind, with values at the edges of their fields (0xFFFF, 0x8000,
        // 0xFFFFFFFF and so on), so a truncated or sign-extended value would come back different.
        // fragment takes, in order: unordered, stream, SSN, MID, FSN, PPID, beginning, end and
        // payload size.
        var chunks = List.<Chunk>of(
                new DataChunk(TSN, fragment(true, 0xFFFE, 0x8001, 0, 0, 0xFFFFFFFEL, true, false, 3)),
                new DataChunk(TSN.plus(1), fragment(false, 1, 2, 0, 0, 0, false, true, 0)),
                new IDataChunk(TSN.plus(2), fragment(true, 0x8000, 0, 0xFFFFFFF0, 0, 0x80000000L, true, false, 5)),
                new IDataChunk(TSN.plus(3), fragment(false, 7, 0, 0x80000001, 0xFFFFFFFE, 0, false, true, 1)),
                new InitChunk(0x80000001, 0xFFFF0000, 0xFFFF, 0x8000, TSN, List.of(new ForwardTsnSupportedParameter())),
                new InitAckChunk(0xFFFFFFFE, 0x80000000, 0x8001, 0xFFFE, TSN.plus(9), List.of(new StateCookieParameter(bytes(5)))),
                new SackChunk(TSN, 0x80000000, List.of(new SackChunk.GapAckBlock(2, 0x8000), new SackChunk.GapAckBlock(0x8002, 0xFFFF)),
                        List.of(TSN.minus(1), new TransmissionSequenceNumber(0x7FFFFFFF))),
                new AbortChunk(true, List.of()),
                new AbortChunk(false, List.of(new NoUserDataErrorCause(TSN))),
                new ShutdownChunk(TSN.plus(4)),
                new ShutdownAckChunk(),
                new ErrorChunk(List.of(new CookieReceivedWhileShuttingDownErrorCause())),
                new CookieEchoChunk(bytes(7)),
                new CookieAckChunk(),
                new HeartbeatRequestChunk(List.of(new HeartbeatInfoParameter(bytes(9)))),
                new HeartbeatAckChunk(List.of(new HeartbeatInfoParameter(bytes(2)))),
                new ShutdownCompleteChunk(true),
                new ShutdownCompleteChunk(false),
                new ReConfigChunk(List.of(new ReconfigurationResponseParameter(7, Result.DENIED, Optional.empty()))),
                new ForwardTsnChunk(TSN, List.of(new SkippedStream.ForwardTsn(new StreamId(0xFFFF), new StreamSequenceNumber(0x8000)),
                        new SkippedStream.ForwardTsn(new StreamId(3), new StreamSequenceNumber(4)))),
                new IForwardTsnChunk(TSN, List.of(new SkippedStream.IForwardTsn(StreamKey.unordered(new StreamId(0x8001)), new MessageId(0xFFFFFFFF)),
                        new SkippedStream.IForwardTsn(StreamKey.ordered(new StreamId(2)), new MessageId(0x80000000)))),
                new UnknownChunk(0x3F, 0xA5, bytes(5)));

        var packet = roundTrip(chunks);
        // The builder takes the verification tag first and the ports after it, while the parsed
        // header lists the ports first. The checksum is taken from the parsed packet because it is
        // computed.
        assertEquals(new SctpPacket.CommonHeader(0xFFFE, 0x8001, 0x80000001, packet.commonHeader().checksum()), packet.commonHeader());
        // Uses assertSameValue rather than assertEquals because several chunks hold byte arrays.
        assertSameValue(chunks, packet.chunks());
    }

    @Test
    void everyParameterRoundTripsInsideInitReConfigAndHeartbeat() throws Exception {
        var responses = new ArrayList<Parameter>();
        // One response per Result, each with its own request number from 0x80000000 up, so every
        // result code is written and read back.
        for (var result : Result.values()) {
            responses.add(new ReconfigurationResponseParameter(0x80000000 + result.ordinal(), result, Optional.empty()));
        }
        // The SSN/TSN and add-streams requests are built from an UnknownParameter carrying their
        // own type and raw bytes, and must come back unchanged, as must the unknown parameter
        // 0xC00F.
        var chunks = List.<Chunk>of(
                new InitChunk(1, 2, 3, 4, TSN, List.of(
                        new SupportedExtensionsParameter(new byte[] {(byte) 0x82, (byte) 0xC0, 0x40}),
                        new ForwardTsnSupportedParameter(),
                        new ZeroChecksumAcceptableParameter(0xFFFFFFFEL),
                        new StateCookieParameter(bytes(5)),
                        new UnknownParameter(0xC00F, bytes(3)))),
                new ReConfigChunk(List.of(
                        new OutgoingSsnResetRequestParameter(0x80000001, 0xFFFFFFFF, TSN,
                                List.of(new StreamId(1), new StreamId(0xFFFF), new StreamId(0x8000))),
                        new OutgoingSsnResetRequestParameter(5, 6, TSN.plus(1), List.of()),
                        new IncomingSsnResetRequestParameter(0xFFFFFFFE, List.of(new StreamId(0x8001))),
                        new SsnTsnResetRequestParameter(new UnknownParameter(SsnTsnResetRequestParameter.TYPE, bytes(4))),
                        new ReconfigurationResponseParameter(9, Result.IN_PROGRESS, Optional.of(new NextTsns(TSN, TSN.plus(5)))),
                        new AddOutgoingStreamsRequestParameter(new UnknownParameter(AddOutgoingStreamsRequestParameter.TYPE, bytes(8))),
                        new AddIncomingStreamsRequestParameter(new UnknownParameter(AddIncomingStreamsRequestParameter.TYPE, bytes(8))))),
                new ReConfigChunk(responses),
                new HeartbeatRequestChunk(List.of(new HeartbeatInfoParameter(bytes(7)))));

        assertSameValue(chunks, roundTrip(chunks).chunks());
    }

    @Test
    void everyErrorCauseRoundTripsInsideAbortAndError() throws Exception {
        // The unrecognized-chunk cause carries raw chunk bytes, and the user abort reason includes
        // a non-ASCII character, so its text encoding is round-tripped too.
        var chunks = List.<Chunk>of(
                new AbortChunk(true, List.of(
                        new MissingMandatoryParameterErrorCause(List.of(7, 0xFFFF, 0x8008)),
                        new UnrecognizedChunkErrorCause(hex("3f a5 00 05 01")),
                        new UserInitiatedAbortErrorCause("closing \u2713 now"))),
                new ErrorChunk(List.of(
                        new NoUserDataErrorCause(TSN),
                        new CookieReceivedWhileShuttingDownErrorCause(),
                        new MissingMandatoryParameterErrorCause(List.of()),
                        new UnknownErrorCause(0xFF01, bytes(3)))));

        assertSameValue(chunks, roundTrip(chunks).chunks());
    }

    @Test
    void writesTheLayoutsOfTheRfcs() {
        // Tag 0x9ABCDEF0, ports 0x1234 and 0x5678; the expected header below starts with the
        // ports, then the tag, then the checksum.
        var packet = SctpPacket.builder(0x9ABCDEF0, 0x1234, 0x5678, 1200)
                // DATA, U and B set: flags 0x06, length 19 excludes the pad byte
                .add(new DataChunk(new TransmissionSequenceNumber(0x01020304),
                        fragment(true, 0x0506, 0x0708, 0, 0, 0x090A0B0CL, true, false, 3)))
                // I-DATA, U, B and E set: the PPID follows the MID
                .add(new IDataChunk(new TransmissionSequenceNumber(0x01020304),
                        fragment(true, 0x0102, 0, 0x0A0B0C0D, 0, 0x11223344L, true, true, 1)))
                // I-DATA, only E set: the FSN takes the PPID's place
                .add(new IDataChunk(new TransmissionSequenceNumber(0x01020305),
                        fragment(false, 0x0102, 0, 0x0A0B0C0D, 0x00000002, 0, false, true, 0)))
                .add(new AbortChunk(true, List.of()))
                .add(new ShutdownCompleteChunk(true))
                // The first cause is padded within the chunk, the last one is not counted
                .add(new ErrorChunk(List.of(new UserInitiatedAbortErrorCause("ab"), new UserInitiatedAbortErrorCause("c"))))
                .add(new SackChunk(new TransmissionSequenceNumber(0x01020304), 0x00010000,
                        List.of(new SackChunk.GapAckBlock(2, 0x0103)), List.of(new TransmissionSequenceNumber(0x01020300))))
                .add(new ForwardTsnChunk(new TransmissionSequenceNumber(0x01020304),
                        List.of(new SkippedStream.ForwardTsn(new StreamId(0x0506), new StreamSequenceNumber(0x0708)))))
                .add(new IForwardTsnChunk(new TransmissionSequenceNumber(0x01020304),
                        List.of(new SkippedStream.IForwardTsn(StreamKey.unordered(new StreamId(0x0506)), new MessageId(0x0708090A)))))
                .add(new InitChunk(0x01020304, 0x00020000, 0x0102, 0x0304, new TransmissionSequenceNumber(0x05060708), List.of(
                        new ZeroChecksumAcceptableParameter(ZeroChecksumMethod.LOWER_LAYER_DTLS),
                        new SupportedExtensionsParameter(new byte[] {(byte) 0x82, (byte) 0xC2}),
                        new ForwardTsnSupportedParameter())))
                .add(new ReConfigChunk(List.of(
                        new OutgoingSsnResetRequestParameter(0x01020304, 0x05060708, new TransmissionSequenceNumber(0x0A0B0C0D),
                                List.of(new StreamId(0x0E0F))),
                        new ReconfigurationResponseParameter(0x01020304, Result.SUCCESS_PERFORMED, Optional.empty()))))
                .build();

        // One string per chunk, with each length counting the chunk without its padding. The DATA
        // chunk has 16 fixed bytes plus the three payload bytes a0 a1 a2 from bytes(3): 19 = 0x13,
        // then one pad byte. The ERROR chunk is 4 + 8 for the "ab" cause (6 bytes padded to 8) + 5
        // for "c": 17 = 0x11.
        var expected = String.join("",
                "1234 5678 9abcdef0 ........",
                "00 06 0013 01020304 0506 0708 090a0b0c a0a1a2 00",
                "40 07 0015 01020304 0102 0000 0a0b0c0d 11223344 a0 000000",
                "40 01 0014 01020305 0102 0000 0a0b0c0d 00000002",
                "06 01 0004",
                "0e 01 0004",
                "09 00 0011 000c 0006 6162 0000 000c 0005 63 000000",
                "03 00 0018 01020304 00010000 0001 0001 0002 0103 01020300",
                "c0 00 000c 01020304 0506 0708",
                "c2 00 0010 01020304 0506 0001 0708090a",
                "01 00 0028 01020304 00020000 0102 0304 05060708 8001 0008 00000001 8008 0006 82c2 0000 c000 0004",
                "82 00 0024 000d 0012 01020304 05060708 0a0b0c0d 0e0f 0000 0010 000c 01020304 00000001")
                .replace(" ", "");
        // Lower-case hex with no separators, the form the expected string takes once its spaces
        // are removed.
        var actual = HexFormat.of().formatHex(packet);
        // The checksum is CRC32c over the packet with the field zeroed, least significant byte first (RFC 9260 appendix A)
        assertEquals(expected.replace("........", actual.substring(16, 24)), actual);
        // Re-signing a copy must give the same bytes, so the builder's checksum equals the one
        // signed computes.
        assertArrayEquals(signed(packet.clone()), packet);
    }

    @Test
    void rejectsMalformedChunksParametersAndCausesWithTheirKind() {
        // Each parser refuses input of another type, for example a SACK-type header (03, as in the
        // layout above) given to DataChunk.parse.
        assertKind(Kind.INVALID_TYPE, () -> DataChunk.parse(RawChunk.fromBytes(hex("03 00 0004"), 0).chunk()));
        assertKind(Kind.INVALID_TYPE, () -> HeartbeatInfoParameter.parse(RawParameter.fromBytes(hex("0007 0004"), 0).parameter()));
        assertKind(Kind.INVALID_TYPE, () -> NoUserDataErrorCause.parse(RawParameter.fromBytes(hex("000a 0004"), 0).parameter()));

        // Chunk headers: truncated, length below 4, length past the end
        rejects(Kind.INVALID_LENGTH, "0b 00 00");
        rejects(Kind.INVALID_LENGTH, "0b 00 0003");
        rejects(Kind.INVALID_LENGTH, "0b 00 0008 0000");
        // Chunks whose value is too short or not of their size
        rejects(Kind.INVALID_LENGTH, "00 03 000f 00000001 0000 0000 000000");
        // An I-DATA chunk of length 19; its fixed part is 20 bytes, as the layout above shows with
        // 21 for one payload byte.
        rejects(Kind.INVALID_LENGTH, "40 03 0013 00000001 0000 0000 00000000 000000");
        // An INIT of length 19, one byte short of its 20 fixed bytes.
        rejects(Kind.INVALID_LENGTH, "01 00 0013 00000001 00000001 0001 0001 000000");
        rejects(Kind.INVALID_LENGTH, "02 00 0013 00000001 00000001 0001 0001 000000");
        // A SACK of 15 bytes, below its 16 fixed bytes.
        rejects(Kind.INVALID_LENGTH, "03 00 000f 00000001 00000001 0000 00");
        // A SACK of 16 bytes that announces one gap block, which would need 4 more bytes.
        rejects(Kind.INVALID_LENGTH, "03 00 0010 00000001 00000001 0001 0000");
        rejects(Kind.INVALID_LENGTH, "07 00 0005 00");
        rejects(Kind.INVALID_LENGTH, "08 00 0008 00000000");
        rejects(Kind.INVALID_LENGTH, "0b 00 0005 00");
        // SHUTDOWN COMPLETE (0e in the layout) has no value, so a length of 8 is refused.
        rejects(Kind.INVALID_LENGTH, "0e 01 0008 00000000");
        // A FORWARD-TSN of 10 bytes: after the TSN only 2 bytes remain, half of a 4-byte stream
        // entry.
        rejects(Kind.INVALID_LENGTH, "c0 00 000a 00000001 0001");
        // An I-FORWARD-TSN of 12 bytes: after the TSN 4 bytes remain, half of an 8-byte entry.
        rejects(Kind.INVALID_LENGTH, "c2 00 000c 00000001 0001 0000");
        // Parameters: length below 4, length past the chunk's end even though more bytes follow it
        rejects(Kind.INVALID_LENGTH, "82 00 0008 000d 0003");
        // The chunk is 8 bytes long but its parameter claims 12, even though the buffer holds them
        // all.
        rejects(Kind.INVALID_LENGTH, "82 00 0008 0010 000c 00000001 00000001");
        rejects(Kind.INVALID_LENGTH, "82 00 0015 000d 0011 00000001 00000001 00000001 00");
        rejects(Kind.INVALID_LENGTH, "82 00 000b 000e 0007 000000");
        rejects(Kind.INVALID_LENGTH, "82 00 000d 000e 0009 00000001 00");
        rejects(Kind.INVALID_LENGTH, "82 00 0014 0010 0010 00000001 00000001 00000001");
        // The response layout from above with a result code of 7 is long enough but is refused as
        // a value.
        rejects(Kind.INVALID_VALUE, "82 00 0010 0010 000c 00000001 00000007");
        // An INIT whose Forward-TSN-supported parameter (c000, 4 bytes in the layout) claims 8
        // bytes.
        rejects(Kind.INVALID_LENGTH, "01 00 001c 00000001 00000001 0001 0001 00000001 c000 0008 00000000");
        // An INIT whose zero-checksum parameter (8001, 8 bytes in the layout) claims only 6.
        rejects(Kind.INVALID_LENGTH, "01 00 001a 00000001 00000001 0001 0001 00000001 8001 0006 0001");
        // Causes
        rejects(Kind.INVALID_LENGTH, "09 00 000a 0002 0006 0000");
        rejects(Kind.INVALID_LENGTH, "09 00 000e 0002 000a 00000002 0005");
        rejects(Kind.INVALID_LENGTH, "09 00 0008 0009 0004");
        rejects(Kind.INVALID_LENGTH, "06 00 000c 000a 0008 00000000");
    }

    @Test
    void keepsUnknownChunksParametersAndCausesByteForByte() throws Exception {
        // A hand-made packet holding an unknown chunk (3f), an INIT with the unknown parameters
        // c00f and 800a, and an ERROR with the unknown cause 0123, each with its padding; signed
        // fills the checksum.
        var wire = signed(hex(String.join("",
                "04d2 162e 0000002a 00000000",
                "3f a5 0009 0102030405 000000",
                "01 00 0024 00000001 00000002 0003 0004 00000005 c00f 0009 aabbccddee 000000 800a 0004",
                "09 00 000b 0123 0007 112233 00")));
        var packet = SctpPacket.fromBytes(wire, SctpOptions.defaults());
        assertInstanceOf(UnknownChunk.class, packet.chunks().getFirst());

        // Same tag and ports as the hex header, so re-adding the parsed chunks must give back
        // every byte, padding and checksum included.
        var builder = SctpPacket.builder(0x2A, 0x04D2, 0x162E, 1200);
        packet.chunks().forEach(builder::add);
        assertArrayEquals(wire, builder.build());
    }

    @Test
    void fromBytesRejectsBadSizesChecksumsAndChunks() throws Exception {
        var defaults = SctpOptions.defaults();
        var zeroChecksum = SctpOptions.builder().zeroChecksumMethod(ZeroChecksumMethod.LOWER_LAYER_DTLS).build();
        // 16 bytes: the 12-byte common header plus the 4-byte COOKIE ACK.
        var good = SctpPacket.builder(1, 2, 3, 1200).add(new CookieAckChunk()).build();
        // Built with writeChecksum(false), so its checksum field is not filled.
        var unchecked = SctpPacket.builder(1, 2, 3, 1200).writeChecksum(false).add(new CookieAckChunk()).build();
        var corrupt = good.clone();
        // Flips a bit of the destination port, leaving the checksum stale.
        corrupt[3] ^= 1;
        // The largest packet, 65535 bytes: one chunk of type 0x3F at offset 12 whose 16-bit
        // length, 65535 - 12 = 65523, covers the rest. The type and the length share the one
        // 32-bit write.
        var largest = new byte[65535];
        Wire.writeU32(largest, 12, 0x3F000000 | (65535 - 12));

        assertEquals(16, good.length);
        assertEquals(List.of(new CookieAckChunk()), SctpPacket.fromBytes(good, defaults).chunks());
        // 65535 bytes is accepted, while 15 and 65536 bytes are refused as sizes.
        assertEquals(1, SctpPacket.fromBytes(signed(largest), defaults).chunks().size());
        assertPacketKind(PacketParseException.Kind.INVALID_PACKET_SIZE, Arrays.copyOf(good, 15), defaults);
        assertPacketKind(PacketParseException.Kind.INVALID_PACKET_SIZE, signed(Arrays.copyOf(largest, 65536)), defaults);

        assertPacketKind(PacketParseException.Kind.INVALID_CHECKSUM, corrupt, defaults);
        // Without a checksum the packet fails under the defaults but passes once a zero-checksum
        // method is set; a wrong checksum fails either way.
        assertPacketKind(PacketParseException.Kind.INVALID_CHECKSUM, unchecked, defaults);
        assertPacketKind(PacketParseException.Kind.INVALID_CHECKSUM, corrupt, zeroChecksum);
        assertEquals(List.of(new CookieAckChunk()), SctpPacket.fromBytes(unchecked, zeroChecksum).chunks());
        var unverified = SctpOptions.builder().disableChecksumVerification(true).build();
        // Turning verification off accepts even the corrupt packet.
        assertEquals(List.of(new CookieAckChunk()), SctpPacket.fromBytes(corrupt, unverified).chunks());

        // A chunk length of 3 fails the chunk. The packet reports FAILED_PARSE_CHUNK, with the
        // chunk's own INVALID_LENGTH as its cause.
        var badChunk = signed(hex("0001 0002 00000003 00000000 0b 00 0003"));
        var failure = assertPacketKind(PacketParseException.Kind.FAILED_PARSE_CHUNK, badChunk, defaults);
        assertEquals(Kind.INVALID_LENGTH, assertInstanceOf(ChunkParseException.class, failure.getCause()).kind());
    }

    @Test
    void sackCleaningDropsSortsAndMergesGapBlocks() {
        // validate accepts blocks that are sorted, each with start ≤ end, and separated by at
        // least one TSN. So 2-3 then 5-7 passes, while the touching 2-3 and 4-7 fail, as do
        // overlap, reverse order and the single block 3-2.
        assertTrue(SackValidator.validate(sack()));
        assertTrue(SackValidator.validate(sack(2, 3, 5, 7)));
        assertFalse(SackValidator.validate(sack(2, 3, 4, 7)));
        assertFalse(SackValidator.validate(sack(2, 5, 4, 7)));
        assertFalse(SackValidator.validate(sack(5, 7, 2, 3)));
        assertFalse(SackValidator.validate(sack(3, 2)));

        // clean drops 7-6 (start after end), sorts the rest, merges 2-3 with 4-5 into 2-5, absorbs
        // 10-11 into 9-12 and keeps 15-15; the other SACK fields are unchanged.
        var cleaned = SackValidator.clean(sack(9, 12, 2, 3, 7, 6, 4, 5, 10, 11, 15, 15));
        assertEquals(new SackChunk(TSN, 1000, List.of(new SackChunk.GapAckBlock(2, 5), new SackChunk.GapAckBlock(9, 12),
                new SackChunk.GapAckBlock(15, 15)), List.of(TSN.minus(1))), cleaned);
        // A lone reversed block leaves no blocks at all.
        assertEquals(List.of(), SackValidator.clean(sack(5, 4)).gapAckBlocks());
    }

    /**
     * Builds a SACK from start/end pairs, so it needs an even count of numbers; the TSN, window
     * 1000 and single duplicate TSN are fixed.
     */
    private static SackChunk sack(int... startsAndEnds) {
        var blocks = new ArrayList<SackChunk.GapAckBlock>();
        for (int i = 0; i < startsAndEnds.length; i += 2) {
            blocks.add(new SackChunk.GapAckBlock(startsAndEnds[i], startsAndEnds[i + 1]));
        }
        return new SackChunk(TSN, 1000, blocks, List.of(TSN.minus(1)));
    }

    /**
     * Builds one packet with tag 0x80000001 and ports 0xFFFE and 0x8001, then parses it with the
     * default options, which verify the checksum.
     */
    private static SctpPacket roundTrip(List<Chunk> chunks) throws PacketParseException {
        var builder = SctpPacket.builder(0x80000001, 0xFFFE, 0x8001, 4096);
        chunks.forEach(builder::add);
        return SctpPacket.fromBytes(builder.build(), SctpOptions.defaults());
    }

    private static DataFragment fragment(boolean unordered, int sid, int ssn, int mid, int fsn, long ppid,
                                         boolean beginning, boolean end, int payloadSize) {
        // Wraps each raw number in its own type and takes the payload from bytes(payloadSize).
        return new DataFragment(new StreamKey(unordered, new StreamId(sid)), new StreamSequenceNumber(ssn), new MessageId(mid),
                new FragmentSequenceNumber(fsn), new PayloadProtocolId(ppid), bytes(payloadSize), beginning, end);
    }

    /**
     * Bytes 0xA0, 0xA1, and so on, so payloads are easy to spot in hex; bytes(3) is the a0a1a2 in
     * the layout above.
     */
    private static byte[] bytes(int size) {
        var result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[i] = (byte) (0xA0 + i);
        }
        return result;
    }

    private static byte[] hex(String text) {
        // The spaces are only for reading and are removed before parsing.
        return HexFormat.of().parseHex(text.replace(" ", ""));
    }

    /// Writes the CRC32c of the packet into its common header, least significant byte first.
    private static byte[] signed(byte[] packet) {
        // The CRC covers the packet with the checksum field zeroed, so the field is cleared first.
        Wire.writeU32(packet, 8, 0);
        var crc = new CRC32C();
        crc.update(packet);
        // Stored byte-reversed, giving the least-significant-first layout described above.
        Wire.writeU32(packet, 8, Integer.reverseBytes((int) crc.getValue()));
        return packet;
    }

    private static void rejects(Kind kind, String chunk) {
        // Parses only the chunk at offset 0 and passes the hex as the failure message, so a
        // failing case names itself.
        assertKind(kind, () -> Chunk.parse(RawChunk.fromBytes(hex(chunk), 0).chunk()), chunk);
    }

    private static void assertKind(Kind kind, Executable parse) {
        assertKind(kind, parse, null);
    }

    private static void assertKind(Kind kind, Executable parse, String message) {
        // Checks both that a ChunkParseException is thrown and that its kind matches.
        assertEquals(kind, assertThrows(ChunkParseException.class, parse, message).kind(), message);
    }

    private static PacketParseException assertPacketKind(PacketParseException.Kind kind, byte[] packet, SctpOptions options) {
        var exception = assertThrows(PacketParseException.class, () -> SctpPacket.fromBytes(packet, options));
        assertEquals(kind, exception.kind());
        // Returns the exception so that callers can check its cause.
        return exception;
    }

    /// Compares records field by field, byte arrays by content and lists element by element.
    private static void assertSameValue(Object expected, Object actual) throws ReflectiveOperationException {
        if (expected instanceof byte[] array) {
            assertArrayEquals(array, (byte[]) actual);
        } else if (expected instanceof Optional<?> optional) {
            // An Optional is compared as a list of zero or one element, so its content gets the
            // same deep comparison.
            assertSameValue(optional.stream().toList(), ((Optional<?>) actual).stream().toList());
        } else if (expected instanceof List<?> list) {
            var other = assertInstanceOf(List.class, actual);
            // Sizes are checked first so the loop can't index past the shorter list.
            assertEquals(list.size(), other.size(), list.toString());
            for (int i = 0; i < list.size(); i++) {
                assertSameValue(list.get(i), other.get(i));
            }
        } else if (expected != null && expected.getClass().isRecord()) {
            // The exact class is checked first, then each component through its accessor.
            // setAccessible allows calling the accessors of records that are not public outside
            // their package.
            assertEquals(expected.getClass(), actual.getClass());
            for (var component : expected.getClass().getRecordComponents()) {
                var accessor = component.getAccessor();
                accessor.setAccessible(true);
                assertSameValue(accessor.invoke(expected), accessor.invoke(actual));
            }
        } else {
            // Everything else, null included, falls back to equals.
            assertEquals(expected, actual);
        }
    }
}
