package com.taldalio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x509.GeneralName;

import app.session.NuboParams;
import testutil.ActivatedApp;
import testutil.MgmtStandIn;
import testutil.PlatformStandIn;
import testutil.StandIn;
import testutil.TrustedCertificate;

/** The network test screen against the management and platform stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTestTest {

    /**
     * controller holds the last NetworkTest opened, so that tearDown can pause it; null means
     * there is nothing left to pause.
     */
    private MgmtStandIn mgmt;
    private ActivityController<NetworkTest> controller;

    @Before
    public void setUp() throws Exception {
        mgmt = new MgmtStandIn();
        ActivatedApp.start(mgmt);
    }

    @After
    public void tearDown() throws Exception {
        try {
            if (controller != null)
                controller.pause();
        } finally {
            mgmt.close();
        }
    }

    private String host() {
        return mgmt.url.substring("http://".length());
    }

    /** Opens the test as the user does: a long press on the error screen's number. */
    private NetworkTest open() {
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        // The long press must start an intent for the test screen, which is then built from that
        // same intent instead of a new one.
        error.findViewById(R.id.errorNumberTV).performLongClick();
        Intent next = shadowOf(error).getNextStartedActivity();
        controller = Robolectric.buildActivity(NetworkTest.class, next).setup();
        return controller.get();
    }

    /** Clicks Run and waits for the runner to end. */
    private void run(NetworkTest test) throws InterruptedException {
        // Waits up to 60 s, idling the main looper every 50 ms so the results the worker posts are
        // shown; the do-while idles at least once even if the thread has already ended.
        test.runButton.performClick();
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            assertTrue("the runner did not end", System.currentTimeMillis() < end);
        } while (test.testThread.isAlive());
        // A last idle runs whatever the worker posted just before it ended; Run must be enabled
        // again afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(test.runButton.isEnabled());
    }

    @Test
    public void pingShowsFiveTimesAndAnUnreachableHostsFailure() throws Exception {
        // the external ping pointed at an address ping refuses to send to
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("network_test_ext_host", "255.255.255.255").commit();
        NetworkTest test = open();
        test.pingCheck.setChecked(true);
        test.pingExtCheck.setChecked(true);
        run(test);
        // Five replies from the management host, each a time with two decimals on its own line;
        // the summary text holds a literal backslash, as in 5\5.
        assertEquals("hostname: " + host(), test.pingServerView.getText().toString());
        assertTrue(test.pingView.getText().toString().matches("( \\d+\\.\\d\\d ms\n){5}"));
        assertEquals("5\\5 packets received", test.summaryView.getText().toString());
        assertEquals("0\\5 packets received", test.summaryExtView.getText().toString());
    }

    @Test
    public void bandwidthShowsDownloadAndUploadRates() throws Exception {
        ActivatedApp.activate(mgmt, "nettest@example.com");
        NetworkTest test = open();
        test.bandwidthCheck.setChecked(true);
        run(test);
        assertTrue(test.downloadView.getText() + " / " + test.bandwidthServerView.getText(),
                test.downloadView.getText().toString().matches("Downloaded at \\d+ kbps"));
        assertTrue(test.uploadView.getText().toString().matches("Uploaded at \\d+ kbps"));
        assertEquals("hostname: " + host(), test.bandwidthServerView.getText().toString());
        assertEquals(View.VISIBLE, test.bandwidthSpeedView.getVisibility());
        // the circle shows 100%
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        test.bandwidthSpeedView.draw(canvas);
        assertEquals("100%", shadowOf(canvas).getDrawnTextEvent(0).text);
        mgmt.awaitLine("REQUEST GET /html/player/10MB.dat");
        mgmt.awaitLine("REQUEST POST /file/uploadDummyFile");
    }

    @Test
    public void externalBandwidthGoesWhereTheSettingPoints() throws Exception {
        ActivatedApp.activate(mgmt, "nettest@example.com");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("network_test_ext_host", host()).commit();
        NetworkTest test = open();
        test.bandwidthExtCheck.setChecked(true);
        run(test);
        assertTrue(test.extDownloadView.getText().toString().matches("Downloaded at \\d+ kbps"));
        assertTrue(test.extUploadView.getText().toString().matches("Uploaded at \\d+ kbps"));
        mgmt.awaitLine("REQUEST GET /fichiers/1Mo.dat");
    }

    @Test
    public void socketTestShowsTheGatewaysReturnTimes() throws Exception {
        ActivatedApp.activate(mgmt, "nettest@example.com");
        try (PlatformStandIn platform = new PlatformStandIn(mgmt.url)) {
            NuboParams.getInstance().setGatewayIp("127.0.0.1");
            NuboParams.getInstance().setGatewayPort(platform.port);
            NetworkTest test = open();
            test.socketCheck.setChecked(true);
            run(test);
            // Five round trips, each on a line numbered by one digit; unlike the ping summary,
            // this summary ends with a space.
            assertEquals("5\\5 packets received ", test.socketSummaryView.getText().toString());
            assertEquals("hostname: 127.0.0.1", test.socketServerView.getText().toString());
            assertTrue(test.gatewayReturnView.getText().toString(),
                    test.gatewayReturnView.getText().toString().matches("(\n\\d returned time is: \\d+ ms){5}"));
            // The platform must log the fifth network-test packet.
            platform.awaitLine("RECEIVED 35 NETWORK_TEST packet=5");
        }
    }

    @Test
    public void emptyRunDoesNothingAndAFailedLoginEndsTheTestEachTime() throws Exception {
        NetworkTest test = open();
        // With nothing checked, the run ends at once and no result section is shown.
        run(test);
        assertEquals(View.GONE, test.pingLayout.getVisibility());
        assertEquals(View.GONE, test.bandwidthLayout.getVisibility());
        assertEquals(View.GONE, test.socketLayout.getVisibility());
        // no activated device: the login gets no token
        test.bandwidthCheck.setChecked(true);
        run(test);
        assertEquals("login not valid", test.bandwidthServerView.getText().toString());
        // a pause clears the results; the next run waits for its test again
        controller.pause().resume();
        run(test);
        assertEquals("login not valid", test.bandwidthServerView.getText().toString());
    }

    @Test
    public void pauseDuringTheFirstTestStartsNoOther() throws Exception {
        NetworkTest test = open();
        test.pingCheck.setChecked(true);
        test.bandwidthCheck.setChecked(true);
        test.runButton.performClick();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the ping section to appear, which shows the first test is running,
        // then pauses in the middle of it.
        while (test.pingLayout.getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            assertTrue("the ping did not start", System.currentTimeMillis() < end);
        }
        controller.pause();
        // The worker gets 5 s to stop; bandwidth, the second checked test, must never have shown,
        // and Run must be enabled again.
        test.testThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, test.bandwidthLayout.getVisibility());
        assertTrue(test.runButton.isEnabled());
        // Resumed so that tearDown's pause acts on a resumed screen.
        controller.resume();
    }

    @Test
    public void socketTestOverTlsTakesOnlyACertificateForTheGateway() throws Exception {
        ActivatedApp.activate(mgmt, "nettest@example.com");
        // PREF_GW_SSL makes the socket test connect over TLS.
        NuboParams.getInstance().prefs.edit().putBoolean("PREF_GW_SSL", true).commit();
        // The default SSL context is saved and restored in finally, so the trust added here does
        // not reach later tests.
        SSLContext before = SSLContext.getDefault();
        try {
            assertEquals("5\\5 packets received ", tlsSocketTest(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
            // trusted, but for another host
            assertEquals("0\\5 packets received ", tlsSocketTest(new GeneralName(GeneralName.dNSName, "gateway.example")));
        } finally {
            SSLContext.setDefault(before);
        }
    }

    /** The socket test against a TLS platform whose certificate, for name, the device trusts. */
    private String tlsSocketTest(GeneralName name) throws Exception {
        // Each call makes and trusts a new certificate for name; the platform serves it from a
        // temporary PEM file, which finally deletes.
        TrustedCertificate cert = new TrustedCertificate(name);
        cert.trust();
        File pem = File.createTempFile("gateway", ".pem");
        Files.writeString(pem.toPath(), cert.pem());
        // Port 0 lets the platform pick a free port, which is read back from platform.port.
        try (StandIn platform = new StandIn("stubs/platform/platform.py", "--port", "0", "--mgmt", mgmt.url,
                "--tls-cert", pem.getPath())) {
            NuboParams.getInstance().setGatewayIp("127.0.0.1");
            NuboParams.getInstance().setGatewayPort(platform.port);
            NetworkTest test = open();
            test.socketCheck.setChecked(true);
            run(test);
            String summary = test.socketSummaryView.getText().toString();
            // The screen is paused and controller cleared here, so the second call opens a fresh
            // screen and tearDown does not pause this one again.
            controller.pause();
            controller = null;
            return summary;
        } finally {
            pem.delete();
        }
    }
}
