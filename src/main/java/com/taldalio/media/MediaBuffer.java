/*
 * Pairs a byte buffer with a timestamp. The constructor stores both references exactly as given
 * and does not copy or check either one.
 */
package com.taldalio.media;

import java.nio.ByteBuffer;

/**
 * One buffer for a GStreamer appsrc (GstControl's FIFO). bb is a direct buffer whose capacity is
 * exactly the data; libnubo_audio reads the fields by name when it pulls the buffer.
 */
public class MediaBuffer {

    public ByteBuffer bb;
    // RTP timestamp x 1000 for RTP packets, 0 for raw PCM
    public long timestamp;

    public MediaBuffer(ByteBuffer bb, long timestamp) {
        this.bb = bb;
        this.timestamp = timestamp;
    }
}
