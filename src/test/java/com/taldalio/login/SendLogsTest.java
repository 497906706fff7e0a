package com.taldalio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceFragmentCompat;

import app.session.NuboParams;

import com.taldalio.api.Track;
import com.taldalio.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.ActivatedApp;
import testutil.MgmtStandIn;

/** Settings' "send logs" posts the log files to the analytics endpoint; events post only when enabled. */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {
    private MgmtStandIn mgmt;

    @Before
    public void setUp() throws Exception {
        mgmt = new MgmtStandIn();
    }

    @After
    public void tearDown() throws Exception {
        mgmt.close();
    }

    @Test
    public void sendLogsPostsLogFilesAndEventsPostWhenEnabled() throws Exception {
        NuboParams params = ActivatedApp.start(mgmt);
        params.trackDataUrl = mgmt.url + "/trackAPI"; // as the validate reply names it
        // Written before the click so the sent log file holds a known line to look for in
        // fileBody.
        Log.e("SendLogsTest", "a line for the log file");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings);

        fragment.findPreference("send_logs").performClick();
        // sendTrackData is still false here, so this event must not be sent; the last assertion
        // checks that.
        Track.getInstance().trackSession("PingTest", 1, "tracking off");
        params.sendTrackData = true;
        Track.getInstance().trackSession("PingTest", 1, "tracking on");

        // Waiting for the later event lets the test read the state only after both posts. The logs
        // post, made first, is expected at index 0 of "track".
        mgmt.awaitLine("EVENT track PingTest status=1 message=tracking on");
        JSONArray track = new JSONObject(mgmt.get("/admin/state")).getJSONArray("track");
        JSONObject logs = track.getJSONObject(0).getJSONObject("eventData");
        assertEquals("clientLogs", logs.getString("type"));
        JSONObject file = logs.getJSONObject("other").getJSONArray("logFiles").getJSONObject(0);
        assertTrue(file.getString("fileName").endsWith(".log"));
        assertTrue(file.getString("fileBody").contains("a line for the log file"));
        // Searches the whole JSON text, so the disabled event must be absent from every entry, not
        // just the first.
        assertFalse(track.toString().contains("tracking off"));
    }
}
