/*
 * Builds an RTPpacket, writes it to a byte array, parses the bytes back, and checks the header
 * fields, the payload size and a byte-for-byte rewrite.
 */
package com.taldalio.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

/**
 * An RTP time past the signed int range reads back unsigned: the audio peer's payloader starts
 * its clock at a random offset, so the session's RTP test reaches that range only in some runs.
 */
public class RTPpacketTest {

    @Test
    public void packetRoundTripKeepsHeaderFieldsAndPayload() {
        byte[] opus = {1, 2, 3, 4, 5};
        // a timestamp past the signed int range, as the RTP clock reaches after 12 hours at 48 kHz
        RTPpacket sent = new RTPpacket(96, 70000, 0xF0000000, opus, 4);
        byte[] wire = new byte[10000];
        int length = sent.getpacket(wire);

        // The 12-byte fixed RTP header plus the 4 payload bytes.
        assertEquals(16, length);
        // 0x80 is RTP version 2 with no padding, no extension and no CSRCs.
        assertEquals((byte) 0x80, wire[0]);
        // The sequence number keeps only 16 bits, big-endian in bytes 2 and 3: 70000 & 0xffff =
        // 4464.
        assertEquals(70000 & 0xffff, ((wire[2] & 0xff) << 8) | (wire[3] & 0xff));

        RTPpacket received = new RTPpacket(wire, length);
        assertEquals(96, received.getpayloadtype());
        // 0xF0000000 is negative as an int; read back as a long it must be 4026531840.
        assertEquals(0xF0000000L, received.gettimestamp());
        assertEquals(4, received.payload_size);
        byte[] again = new byte[received.getlength()];
        received.getpacket(again);
        assertArrayEquals(Arrays.copyOf(wire, length), again);
    }
}
