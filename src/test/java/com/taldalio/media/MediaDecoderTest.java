/*
 * Runs MediaDecoder threads on a NuboClientActivity with a RemoteTextureView marked available. The
 * first test feeds one audio sample and waits for the decoder to bring the texture in front of its
 * sibling, idling the main looper while it waits. The second test starts a video decoder with no
 * surface and an audio decoder whose stream ends. Clearing the view's availability ends the audio
 * decoder, and uncaught-exception handlers record any throw on either thread.
 */
package com.taldalio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import app.panel.surface.RemoteTextureView;
import com.taldalio.client.NuboClientActivity;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaDecoderTest {

    @Test
    public void firstSampleBringsTheTextureToFront() throws Exception {
        NuboClientActivity activity = Robolectric.buildActivity(NuboClientActivity.class).create().get();
        FrameLayout parent = new FrameLayout(activity);
        RemoteTextureView texture = new RemoteTextureView(activity, 1234, 5L);
        parent.addView(texture);
        // The plain View is added last, so the texture starts at index 0 beneath it. The texture
        // reaching index 1, the last child, means it was moved to the front.
        parent.addView(new View(activity));
        texture.available = true;
        MediaDecoder decoder = new MediaDecoder();
        // In these tests the second argument is 0 for the audio decoders and 1 for video.
        decoder.init(1234, 0, MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), activity);
        assertTrue(decoder.startDecoder(texture, null));

        decoder.queueInputBuffer(new byte[16], 0, 16, 0, 0);
        // Polls at most 100 times, 20 ms apart, idling the main looper each time so work posted to
        // it runs. The loop stops early once the texture is in front.
        for (int i = 0; i < 100 && parent.getChildAt(1) != texture; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Closed before the assertion so the decoder is ended whether or not the assertion passes.
        decoder.close();

        assertSame(texture, parent.getChildAt(1));
    }

    /**
     * No decoder thread dies by a throw: a video decoder whose view has no surface yet does not
     * start; an audio decoder whose stream ended ends when its view goes away.
     */
    @Test
    public void decodersEndWithoutAThrow() throws Exception {
        NuboClientActivity activity = Robolectric.buildActivity(NuboClientActivity.class).create().get();
        RemoteTextureView texture = new RemoteTextureView(activity, 1234, 5L);
        texture.available = true;
        // The handlers run on the decoder threads, so the list must accept adds from other
        // threads.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();

        MediaDecoder video = new MediaDecoder();
        video.init(1234, 1, MediaFormat.createVideoFormat("video/avc", 320, 240), activity);
        video.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        // With no surface yet, the video decoder does not start and reports false.
        assertFalse(video.startDecoder(texture, null));

        MediaDecoder audio = new MediaDecoder();
        audio.init(1234, 0, MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), activity);
        audio.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        assertTrue(audio.startDecoder(texture, null));
        // the codec gives each output one sample later: the end of stream comes out with the next
        audio.queueInputBuffer(new byte[16], 0, 16, 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        audio.queueInputBuffer(new byte[16], 0, 16, 2000, 0);
        // Waits until the sample at 2000 µs is seen, which means the end-of-stream output has come
        // out.
        for (int i = 0; i < 100 && audio.syncPresentationTimeUs != 2000; i++) {
            Thread.sleep(20);
        }
        // Clearing available is what lets the audio decoder end after its stream ended.
        texture.available = false;
        audio.join(5000);
        // join on a thread that was never started returns at once, so the video join does not
        // wait.
        video.join(5000);

        // Comparing against an empty list puts any recorded throw into the failure message.
        assertEquals(List.of(), thrown);
    }
}
