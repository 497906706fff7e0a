package com.taldalio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.await;

import app.panel.surface.RemoteSurfaceView;
import app.panel.surface.SurfaceManager;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.taldalio.media.NuboMediaRecorder;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** The platform's media commands in a session against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SessionMediaTest extends SessionStandIns {
    /**
     * ShadowAudioRecord and ShadowMediaCodec hold their sources statically, so a microphone source
     * or decoder registered by one test would otherwise still be in place in the next.
     */
    @After
    public void clearSources() {
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
    }

    /** A platform media player plays the management server's stream; its events reach the platform. */
    @Test
    public void platformPlayerPlaysTheManagementStream() throws Exception {
        session("mona@example.com");
        String url = MgmtUrls.getStreamFileUrl(NuboParams.getInstance().loginToken, "tone.wav", true);
        // The stream URL must serve a WAV body (starting with RIFF) before the shadow player is
        // told what that URL holds.
        assertTrue(mgmt.get(url).startsWith("RIFF"));
        // Robolectric's MediaInfo takes duration then preparation delay, so this 1500 ms clip ends
        // after the 0 and 1000 progress reports awaited below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1500, 200));

        platform.command("player tone.wav live");

        // it starts once prepared, reports its progress and ends
        platform.awaitLine("RECEIVED 30 MEDIA_PROGRESS pid=1001 hash=201 position=0");
        platform.awaitLine("RECEIVED 30 MEDIA_PROGRESS pid=1001 hash=201 position=1000");
        platform.awaitLine("RECEIVED 26 MEDIA_COMPLETED pid=1001 hash=201");
    }

    /**
     * A platform decoder gets samples and reports its state; the AudioRecord proxy sends
     * what the microphone gives; the MediaRecorder proxy's recording is uploaded.
     */
    @Test
    public void platformDecoderRecordAndRecorder() throws Exception {
        NuboClientActivity session = session("dora@example.com");
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        // The codec callback copies each input buffer's remaining bytes into decoded, so the test
        // can count and inspect every sample the client queued to the decoder.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            byte[] sample = new byte[in.remaining()];
            in.get(sample);
            decoded.add(sample);
        }));
        platform.command("surface");
        // Polls until the surface with id 7 is registered for 1001, then calls surfaceCreated with
        // the view's own holder so the view counts as created before the decoder starts.
        RemoteSurfaceView surface = await(() -> SurfaceManager.getInstance().getSurfaceMap(1001).get(7L));
        surface.surfaceCreated(surface.holder);

        platform.command("decoder audio/mp4a-latm 2");
        platform.awaitLine("RECEIVED 41 DECODER_STATE track=5 state=1 stream=1");
        await(() -> decoded.size() == 2);
        // Only the second sample's first four bytes are checked, so the samples must arrive in
        // order.
        assertArrayEquals(new byte[] {2, 2, 2, 2}, Arrays.copyOf(decoded.get(1), 4));
        assertEquals(5, session.getActiveTrackId());
        platform.command("decoder-release");
        // Releasing the decoder has to clear the active track back to -1; await keeps polling
        // until it does.
        await(() -> session.getActiveTrackId() == -1);

        // the microphone gives 1024 bytes of 7s per read, every 20 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // The 20 ms sleep paces reads; if interrupted, the read returns 0 bytes and
                    // leaves the buffer untouched.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Each read fills exactly the requested range and reports it all read, which is
                // why the awaited line expects bytes=1024 read=1024.
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        platform.command("record");
        platform.awaitLine("RECEIVED 32 AUDIO_RECORD_DATA pid=1001 hash=401 bytes=1024 read=1024");
        platform.command("record-stop");

        platform.command("recorder /sdcard/Movies/clip.mp4");
        // what the recorder would have written (ShadowMediaRecorder writes nothing)
        Files.write(new File(session.getCacheDir(), "clip.mp4").toPath(), new byte[300]);
        platform.command("recorder-stop");
        mgmt.awaitLine("EVENT upload from dora@example.com: /sdcard/Movies/clip.mp4 (300 bytes)");
    }

    /** A MediaRecorder stopped while its start still runs in the background is stopped. */
    @Test
    public void recorderStoppedRightAfterItsStartStops() throws Exception {
        session("rita@example.com");
        // The start below queues its work in the background, and stop is called at once, before
        // that work has run.
        NuboMediaRecorder recorder = new NuboMediaRecorder(502, MediaRecorder.OutputFormat.MPEG_4,
                "/sdcard/Movies/short.mp4", -1, -1, 1001, -1, 0, 0, 0, null);
        recorder.startRecording();
        recorder.stop();
        // the start's background task is done once a task queued after it has run
        FutureTask<Void> after = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so when after completes, every task
        // queued before it has finished; a TimeoutException after 5 seconds fails the test.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(5, TimeUnit.SECONDS);
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(recorder).getState());
    }
}
