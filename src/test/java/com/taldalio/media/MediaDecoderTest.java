package com.taldalio.media;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import app.panel.surface.RemoteTextureView;
import com.taldalio.client.NuboClientActivity;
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
        parent.addView(new View(activity));
        texture.available = true;
        MediaDecoder decoder = new MediaDecoder();
        decoder.init(1234, 0, MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), activity);
        assertTrue(decoder.startDecoder(texture, null));

        decoder.queueInputBuffer(new byte[16], 0, 16, 0, 0);
        for (int i = 0; i < 100 && parent.getChildAt(1) != texture; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        decoder.close();

        assertSame(texture, parent.getChildAt(1));
    }
}
