/*
 * Joins the fields with colons and wraps their UTF-8 bytes as the payload of an RTPpacket whose
 * sequence number and timestamp are both 0.
 */
package com.taldalio.media;

import java.nio.charset.StandardCharsets;

/**
 * Authentication a client sends first on each audio connection: the token
 * "sessionID:email" (TLS), and on UDP an RTP packet whose payload type names the direction and
 * whose payload is "sessionID:email:audioToken" in UTF-8.
 */
public class RTPAuth {

    public static String getAuthToken(String sessionID, String email) {
        return sessionID + ":" + email;
    }

    /**
     * Returns null without a session id.
     */
    public static RTPpacket getRTPAuthPacket(int payloadType, String sessionID, String email, String audioToken) {
        if (sessionID == null) {
            return null;
        }
        // For sessionID "s1", email "user" and audioToken "t", the payload is the 9 bytes of
        // "s1:user:t".
        byte[] token = (getAuthToken(sessionID, email) + ":" + audioToken).getBytes(StandardCharsets.UTF_8);
        return new RTPpacket(payloadType, 0, 0, token, token.length);
    }
}
