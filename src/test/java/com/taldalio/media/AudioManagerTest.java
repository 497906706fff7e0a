/*
 * Drives the app's AudioManager in two steps. First, audio params set before start() are applied
 * on a timer. Second, a volume step past the stream maximum opens the volume dialog. setUp builds
 * a fresh NuboParams and a NuboClientActivity and creates the AudioManager on it. The test then
 * watches the system STREAM_MUSIC volume and the dialog's views.
 */
package com.taldalio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.ui.GoalProgressBar;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import testutil.ActivatedApp;

/**
 * What the session audio tests leave out: audio params given before start() are applied on the
 * timer, and a volume past the device's maximum is loudness, shown in the volume dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {

    private NuboClientActivity activity;
    private AudioManager audio;

    @Before
    public void createAudio() throws Exception {
        ActivatedApp.start("http://127.0.0.1:9");
        // Set before the activity is created.
        ClientApp.audioPermissionRequested = true;
        activity = Robolectric.buildActivity(NuboClientActivity.class).create().get();
        audio = new AudioManager(InetAddress.getByName("127.0.0.1"), false, activity, "S1", "a@b.c", "T0");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 50 times, 50 ms apart (2.5 s), and returns quietly on timeout, so the
        // assertion that follows is what reports the failure.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void audioParamsBeforeStartThenVolumeKeyShowsTheDialog() throws Exception {
        android.media.AudioManager system = activity.getSystemService(android.media.AudioManager.class);
        int max = system.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        // Starting from 0 makes reaching max proof that the params were applied, not a leftover
        // volume.
        system.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 0, 0);

        // playback on the speaker, before start(): applied on the timer 200 ms later
        audio.setAudioParams(true, android.media.AudioManager.STREAM_MUSIC, false, 0, true, true);
        waitFor(() -> system.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == max);
        assertEquals(max, system.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

        // volume up past the device maximum: the rest is loudness, the dialog shows both
        audio.adjustStreamVolume(1);
        // Idling runs the main-looper work that shows the dialog before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Worked example: with max 15, one step past the maximum shows "16 (15)", and the bar
        // below has max 30 and progress 16.
        assertEquals((max + 1) + " (" + max + ")", ((TextView) dialog.findViewById(R.id.volumeText)).getText().toString());
        GoalProgressBar bar = dialog.findViewById(R.id.progressBar);
        assertEquals(2 * max, bar.getMax());
        assertEquals(max + 1, bar.getProgress());
    }
}
