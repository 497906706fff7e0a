/*
 * Adds an audio decoder and a video decoder of the same process (1234) to the MediaManager
 * singleton and checks that they become linked to each other.
 */
package com.taldalio.media;

import static org.junit.Assert.assertSame;

import android.media.MediaFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {

    @Test
    public void audioAndVideoDecodersOfOneProcessWaitOnEachOther() {
        MediaDecoder audio = new MediaDecoder();
        audio.init(1234, 0, MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), RuntimeEnvironment.getApplication());
        MediaDecoder video = new MediaDecoder();
        video.init(1234, 1, MediaFormat.createVideoFormat("video/avc", 640, 480), RuntimeEnvironment.getApplication());

        MediaManager.getInstance().addMediaDecoder(audio.hashCode(), audio, 1234);
        // Adding a second decoder for process 1234 returns the decoder already registered for it,
        // the audio one.
        assertSame(audio, MediaManager.getInstance().addMediaDecoder(video.hashCode(), video, 1234));

        // The one add call links both ways: each decoder's syncDecoder points at the other.
        assertSame(video, audio.syncDecoder);
        assertSame(audio, video.syncDecoder);
    }
}
