/*
 * Runs audio sessions through SessionStandIns with a Python audio peer that is started once per
 * class. Playback is measured by counting the non-zero PCM bytes that any ShadowAudioTrack writes.
 * playsAndRecords turns audio on in NuboParams with one connection type and waits for enough tone.
 * It then has the platform record and waits for the microphone line at the sink that type uses:
 * the peer for TLS and RTP, the platform itself for CHANNEL. The TLS test goes on to follow a call
 * through reconnection, paused playback, the call's end and the volume dialog.
 */
package com.taldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.await;

import android.Manifest;
import android.app.Application;

import app.session.NuboParams;

import com.taldalio.api.ClientApp;

import java.util.concurrent.atomic.AtomicLong;

import android.view.KeyEvent;
import app.input.InputPanel;
import app.panel.DialogPanel;
import com.taldalio.login.R;
import org.robolectric.shadows.ShadowDialog;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import testutil.AudioRecordStandIn;
import testutil.StandIn;

/** The session's audio against the audio peer or the platform's audio channel. */
@RunWith(RobolectricTestRunner.class)
public class SessionAudioTest extends SessionStandIns {
    /**
     * Static because BeforeClass starts it once for all tests; its management URL comes from the
     * inherited mgmt.
     */
    static StandIn peer;
    /** Non-zero bytes of PCM written to any AudioTrack. */
    final AtomicLong played = new AtomicLong();
    final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> {
        for (byte b : pcm) {
            // Only non-zero bytes are counted, so silence does not count as played tone.
            played.addAndGet(b != 0 ? 1 : 0);
        }
    };

    @BeforeClass
    public static void startAudioPeer() throws Exception {
        peer = new StandIn("stubs/audio/audio_peer.py", "--mgmt", mgmt.url);
    }

    @AfterClass
    public static void stopAudioPeer() throws Exception {
        peer.close();
    }

    @Before
    public void listen() {
        // The listener is registered through a static ShadowAudioTrack method, so the After
        // removes it again to keep one test's tracks out of the next test's count.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /**
     * A session with audio by connectionType: the platform's tone is played, and once the
     * platform records (a call) the microphone's audio reaches micSink, which prints micLine.
     */
    NuboClientActivity playsAndRecords(String email, String connectionType, StandIn micSink, String micLine)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecordStandIn.install();
        ClientApp.init(app);
        // Both values are set on the singleton before session(email), so the new session picks
        // them up.
        NuboParams.getInstance().audioSupport = true;
        NuboParams.getInstance().audioConnectionType = connectionType;
        NuboClientActivity session = session(email);
        // More than 48000 non-zero bytes must have played before recording is requested.
        await(() -> played.get() > 48000);

        platform.command("audio 1 0 1");
        micSink.awaitLine(micLine);
        return session;
    }

    /**
     * Dropped connections are made again; a call keeps its stream when playback stops,
     * and ends with the platform's recording, letting go of the audio focus; a volume key shows
     * the volume dialog.
     */
    @Test
    public void tlsPlaysAndRecordsThenTheCallEnds() throws Exception {
        NuboClientActivity session = playsAndRecords("tia@example.com", "TLS", peer, "microphone tcp");
        android.media.AudioManager system = session.getSystemService(android.media.AudioManager.class);
        // The platform's recording switches the system audio mode to MODE_IN_COMMUNICATION, the
        // sign that a call is on.
        await(() -> system.getMode() == android.media.AudioManager.MODE_IN_COMMUNICATION);
        // the peer drops the connections: they are made again and the tone plays on
        peer.command("drop");
        peer.awaitLine("dropped");
        // Zeroing the counter makes the next wait prove fresh playback after the reconnection,
        // this time more than 192000 non-zero bytes.
        played.set(0);
        await(() -> played.get() > 192000);
        // playback stops during the call: the call keeps the voice-call stream
        platform.command("audio 0 0 1");
        await(() -> !session.audioManager.audioParams.playbackStarted);
        assertEquals(android.media.AudioManager.STREAM_VOICE_CALL, session.audioManager.audioParams.playbackStreamType);
        platform.command("audio 1 0 0");
        await(() -> system.getMode() == android.media.AudioManager.MODE_NORMAL);
        // the call's focus request is the one given up
        assertSame(shadowOf(system).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(system).getLastAbandonedAudioFocusRequest());

        // The volume key goes to the input view of the session's window.
        DialogPanel window = (DialogPanel) await(ShadowDialog::getLatestDialog);
        ((InputPanel) window.getInputView()).onKeyPreIme(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The volume dialog is recognised by its volumeText view.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.volumeText) != null);
    }

    @Test
    public void rtpPlaysAndRecordsWithTheAudioToken() throws Exception {
        playsAndRecords("rob@example.com", "RTP", peer, "microphone rtp");
    }

    @Test
    public void channelPlaysAndRecordsFromLevel330() throws Exception {
        // Setting this user's platform level to 330 is what the CHANNEL type needs; the microphone
        // then reaches the platform as AUDIO_CHANNEL opus data.
        mgmt.admin("cam@example.com", "platformVersion", "330");
        playsAndRecords("cam@example.com", "CHANNEL", platform, "RECEIVED 38 AUDIO_CHANNEL opus bytes=");
    }
}
