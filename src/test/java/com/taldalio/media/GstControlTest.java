package com.taldalio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** libnubo_audio over the host's GStreamer, with the pipelines AudioManager builds. */
@RunWith(RobolectricTestRunner.class)
public class GstControlTest {

    @Test
    public void toneEncodedUpstreamDecodesFromRtpDownstream() throws Exception {
        // upstream (AudioManager.start): 8 kHz PCM through the appsrc -> Opus on the net pipe
        GstControl gstIn = new GstControl("GSTIn", RuntimeEnvironment.getApplication());
        gstIn.start("appsrc name=\"app_source\" format=2 ! "
                + "rawaudioparse use-sink-caps=false format=pcm pcm-format=s16le sample-rate=8000 num-channels=1 "
                + "!audioconvert ! audio/x-raw,channels=1,clock-rate=8000 ! "
                + "opusenc audio-type=voice frame-size=20 bitrate-type=cbr ! fdsink fd=" + gstIn.getNetFD()[1]);
        for (int i = 0; i < 200; i++) {
            ByteBuffer pcm = ByteBuffer.allocateDirect(80).order(ByteOrder.LITTLE_ENDIAN);
            for (int s = 0; s < 40; s++) {
                pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (i * 40 + s) / 8000.0)));
            }
            gstIn.addAppSrcBuffer(new MediaBuffer(pcm, 0));
        }
        byte[] opus = read(new FileInputStream(gstIn.getNetFDRead()), 40 * 160);
        gstIn.stop();

        // downstream (AudioManager.start, RTP and channel): RTP packets through the appsrc -> PCM
        GstControl gstOut = new GstControl("GSTOut", RuntimeEnvironment.getApplication());
        gstOut.start("appsrc name=\"app_source\" caps=\"application/x-rtp, media=(string)audio, "
                + "clock-rate=(int)48000, encoding-name=(string)OPUS, encoding-params=(string)2, "
                + "channels=(int)2, payload=(int)96\" format=3 ! rtpopusdepay ! opusdec ! "
                + "audio/x-raw,rate=48000,format=S16LE,channels=2 ! fdsink fd=" + gstOut.getAudioFD()[1]);
        for (int seq = 1; seq <= 40; seq++) {
            // each 160-byte read is one CBR frame, as AudioRTPConnection sends it
            RTPpacket rtp = new RTPpacket(96, seq, seq * 960, java.util.Arrays.copyOfRange(opus, (seq - 1) * 160, seq * 160), 160);
            byte[] bits = new byte[rtp.getlength()];
            ByteBuffer bb = ByteBuffer.allocateDirect(rtp.getpacket(bits));
            bb.put(bits);
            gstOut.addAppSrcBuffer(new MediaBuffer(bb, rtp.gettimestamp() * 1000));
        }
        byte[] pcm = read(new FileInputStream(gstOut.getAudioFDRead()), 30 * 3840);
        gstOut.stop();

        // left channel from 200 ms on: a 440 Hz tone crosses zero 880 times a second
        ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int crossings = 0;
        long energy = 0;
        int from = 9600, n = (samples.limit() / 2) - from;
        for (int i = from + 1; i < from + n; i++) {
            short a = samples.get(2 * (i - 1)), b = samples.get(2 * i);
            crossings += (a < 0) != (b < 0) ? 1 : 0;
            energy += (long) b * b;
        }
        double hz = crossings / 2.0 / (n / 48000.0);
        assertTrue("frequency " + hz, Math.abs(hz - 440) < 30);
        assertTrue("rms " + Math.sqrt(energy / n), Math.sqrt(energy / n) > 1000);
    }

    /** Reads size bytes from a pipe, giving up after 10 s. */
    private static byte[] read(InputStream in, int size) throws IOException, InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        long end = System.currentTimeMillis() + 10000;
        while (out.size() < size && System.currentTimeMillis() < end) {
            int n = Math.min(in.available(), Math.min(buf.length, size - out.size()));
            if (n > 0) {
                out.write(buf, 0, in.read(buf, 0, n));
            } else {
                Thread.sleep(10);
            }
        }
        assertEquals(size, out.size());
        return out.toByteArray();
    }
}
