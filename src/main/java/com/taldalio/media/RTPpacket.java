/*
 * Builds packets to send and parses received ones. The sending constructor writes the header
 * fields big-endian and copies the data, while the parsing constructor splits the header from the
 * payload and reads back the type and timestamp. Sequence number and SSRC live only in the header
 * bytes. getpacket copies into a buffer sized by getlength.
 */
package com.taldalio.media;

/**
 * RTP packet with the RFC 3550 fixed header only (12 bytes: V=2, no padding, extension or CSRC,
 * marker 0), followed by the payload.
 */
public class RTPpacket {

    public static final int HEADER_SIZE = 12;
    private static final int SSRC = 1337;

    private byte[] header = new byte[HEADER_SIZE];
    private byte[] payload;
    public int payload_size;

    private int payloadType;
    private long timeStamp;

    public RTPpacket(int PType, int Framenb, int Time, byte[] data, int data_length) {
        // The 7-bit mask keeps the marker bit in header[1] at 0, so type 200 becomes 72.
        payloadType = PType & 0x7f;
        // The mask makes the value unsigned, so Time -1 becomes 4294967295.
        timeStamp = Time & 0xffffffffL;

        header[0] = (byte) 0x80;
        header[1] = (byte) payloadType;
        // Only the low 16 bits of Framenb are written, high byte first.
        header[2] = (byte) (Framenb >> 8);
        header[3] = (byte) Framenb;
        for (int i = 0; i < 4; i++) {
            // For i=0 the shift takes bits 24-31 and for i=3 bits 0-7, so 0x01020304 is stored as
            // 01 02 03 04.
            header[4 + i] = (byte) (timeStamp >> (24 - 8 * i));
            header[8 + i] = (byte) (SSRC >> (24 - 8 * i));
        }

        payload_size = data_length;
        payload = new byte[data_length];
        System.arraycopy(data, 0, payload, 0, data_length);
    }

    /**
     * Parses a received packet; shorter than the fixed header leaves an empty packet.
     */
    public RTPpacket(byte[] packet, int packet_size) {
        if (packet_size >= HEADER_SIZE) {
            System.arraycopy(packet, 0, header, 0, HEADER_SIZE);
            payload_size = packet_size - HEADER_SIZE;
            payload = new byte[payload_size];
            System.arraycopy(packet, HEADER_SIZE, payload, 0, payload_size);

            payloadType = header[1] & 0x7f;
            timeStamp = 0;
            for (int i = 4; i < 8; i++) {
                timeStamp = (timeStamp << 8) | (header[i] & 0xff);
            }
        } else {
            // payload_size stays 0, so getlength returns 12 and getpacket writes a header of
            // zeros.
            payload = new byte[0];
        }
    }

    public int getlength() {
        return HEADER_SIZE + payload_size;
    }

    /**
     * Writes header and payload to packet, which must hold getlength() bytes.
     */
    public int getpacket(byte[] packet) {
        System.arraycopy(header, 0, packet, 0, HEADER_SIZE);
        System.arraycopy(payload, 0, packet, HEADER_SIZE, payload_size);
        return HEADER_SIZE + payload_size;
    }

    public int getpayloadtype() {
        return payloadType;
    }

    // unsigned 32-bit RTP time
    public long gettimestamp() {
        return timeStamp;
    }
}
