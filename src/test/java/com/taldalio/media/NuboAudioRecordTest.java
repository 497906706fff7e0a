/*
 * Records from a shadowed microphone through NuboAudioRecord and captures what it sends through a
 * replaced OutStreamManager. The fake source returns 100 bytes per read, and each captured sendCmd
 * lands in the queue sent. The test thread polls that queue while the recording thread fills it.
 * tearDown undoes both static overrides.
 */
package com.taldalio.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import app.stream.OutStreamManager;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class NuboAudioRecordTest {

    /**
     * Filled by the overridden sendCmd on the recording thread; poll blocks the test until a send
     * arrives or 5 s pass.
     */
    private final LinkedBlockingQueue<Object[]> sent = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // Both overrides are static, so they are reset after each test to keep them from reaching
        // other tests.
        OutStreamManager.instance = null;
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void eachReadIsSentWithTheBytesItRead() throws Exception {
        OutStreamManager.instance = new OutStreamManager() {
            @Override
            public void sendCmd(byte cmd, int trace, Object... args) {
                sent.add(new Object[]{cmd, trace, args});
            }
        };
        // the microphone gives 100 bytes of 7s per read
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + 100, (byte) 7);
                // Always returns 100, whatever size is asked for. That is fewer than the 1024-byte
                // buffer, so the test can tell the read length from the buffer size.
                return 100;
            }
        });
        NuboAudioRecord record = new NuboAudioRecord(55, 1234, MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024);

        record.startRecording();
        Object[] first = sent.poll(5, TimeUnit.SECONDS);
        record.stop();

        assertNotNull(first);
        // Expected header: command 32, and trace 1234 from the second constructor argument. The
        // args are 55 from the first argument, the bytes, and their count.
        assertEquals((byte) 32, first[0]);
        assertEquals(1234, first[1]);
        Object[] args = (Object[]) first[2];
        assertEquals(55, args[0]);
        byte[] seven = new byte[100];
        Arrays.fill(seven, (byte) 7);
        // Exactly the 100 bytes read are sent, not the whole 1024-byte buffer.
        assertArrayEquals(seven, (byte[]) args[1]);
        assertEquals(100, args[2]);
    }

    /** Stopped and started again, the record reads and sends again. */
    @Test
    public void aRestartedRecordSendsAgain() throws Exception {
        OutStreamManager.instance = new OutStreamManager() {
            @Override
            public void sendCmd(byte cmd, int trace, Object... args) {
                sent.add(args);
            }
        };
        // A one-element array lets the anonymous source, which can only capture effectively final
        // variables, read a value the test changes later.
        byte[] fill = {7};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + 100, fill[0]);
                return 100;
            }
        });
        NuboAudioRecord record = new NuboAudioRecord(55, 1234, MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024);
        record.startRecording();
        assertNotNull(sent.poll(5, TimeUnit.SECONDS));
        record.stop();
        // Gives the recording thread time to stop before the record starts again.
        Thread.sleep(100);

        // what the microphone gives after the restart is sent
        fill[0] = 9;
        record.startRecording();
        Object[] args;
        do {
            args = sent.poll(5, TimeUnit.SECONDS);
            assertNotNull(args);
        } while (((byte[]) args[1])[0] != 9);
        record.stop();
    }
}
