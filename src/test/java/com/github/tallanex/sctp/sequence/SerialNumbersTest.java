/*
 * Pins down the wrap-around behaviour of the sequence number types. plus and minus wrap within
 * each type's width. compareTo counts a value up to 2^31 − 1 ahead as later for TSNs, and one less
 * than half the 16-bit space ahead for SSNs. distanceTo gives the same gap in either direction.
 * TSN, MID and FSN are 32-bit values, while SSN is 16-bit.
 */
package com.github.tallanex.sctp.sequence;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/// Serial-number arithmetic (RFC 1982) that TSNs, SSNs and MIDs rest on.
class SerialNumbersTest {

    @Test
    void thirtyTwoBitNumbersCompareAndCountAcrossTheWrap() {
        var last = new TransmissionSequenceNumber(0xFFFFFFFF);
        var first = last.plus(1);
        assertEquals(new TransmissionSequenceNumber(0), first);
        assertTrue(last.compareTo(first) < 0);
        assertTrue(first.compareTo(last) > 0);
        // The distance is the same in both directions across the wrap.
        assertEquals(2, last.distanceTo(last.plus(2)));
        assertEquals(2, last.plus(2).distanceTo(last));
        assertEquals(last, first.minus(1));
        // The largest forward step that still counts as "later".
        var before = new TransmissionSequenceNumber(0x7FFFFFF0);
        assertTrue(before.compareTo(before.plus(0x7FFFFFFF)) < 0);
        assertTrue(before.plus(0x7FFFFFFF).compareTo(before) > 0);
        // Going forward from 0x90000000 to 5 takes 0x70000005 steps, under 2^31, so 5 is later.
        assertTrue(new TransmissionSequenceNumber(5).compareTo(new TransmissionSequenceNumber(0x90000000)) > 0);

        // −1 is the top 32-bit value, one step before 0.
        assertTrue(new MessageId(-1).compareTo(new MessageId(0)) < 0);
        // −1 plus 3 wraps to 2, which is four steps past −2.
        assertTrue(new MessageId(-1).plus(3).compareTo(new MessageId(-2)) > 0);
        assertTrue(new FragmentSequenceNumber(-1).compareTo(new FragmentSequenceNumber(1)) < 0);
        assertEquals(2, new FragmentSequenceNumber(-1).distanceTo(new FragmentSequenceNumber(1)));
    }

    @Test
    void streamSequenceNumbersWrapAtSixteenBits() {
        var last = new StreamSequenceNumber(65535);
        assertEquals(new StreamSequenceNumber(0), last.plus(1));
        assertEquals(last, new StreamSequenceNumber(0).minus(1));
        // 0x10001 is reduced to its low 16 bits, giving 1.
        assertEquals(new StreamSequenceNumber(1), new StreamSequenceNumber(0x10001));
        assertTrue(last.compareTo(last.plus(1)) < 0);
        assertTrue(last.plus(1).compareTo(last) > 0);
        // 32000 is 31900 ahead of 100, under 32768, so it is later.
        assertTrue(new StreamSequenceNumber(100).compareTo(new StreamSequenceNumber(32000)) < 0);
        // Going forward from 40000 to 5 takes 25541 steps, so 5 is later.
        assertTrue(new StreamSequenceNumber(40000).compareTo(new StreamSequenceNumber(5)) < 0);
        assertTrue(new StreamSequenceNumber(5).compareTo(new StreamSequenceNumber(40000)) > 0);
        assertEquals(0, new StreamSequenceNumber(7).compareTo(new StreamSequenceNumber(7)));
    }
}
