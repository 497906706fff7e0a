package com.taldalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.session.FileUploadTask;

import com.taldalio.login.WelcomeScreen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testutil.ActivatedApp;
import testutil.MgmtStandIn;

/** Sharing a file into the app uploads it to the management stand-in, with the progress notification. */
@RunWith(RobolectricTestRunner.class)
public class UploadFilesTest {
    private MgmtStandIn mgmt;

    @Before
    public void setUp() throws Exception {
        mgmt = new MgmtStandIn();
    }

    @After
    public void tearDown() throws Exception {
        mgmt.close();
    }

    private static String notificationTitle() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void sharedFileIsUploadedWithProgressNotification() throws Exception {
        ActivatedApp.activate(mgmt, "share@example.com");
        File shared = File.createTempFile("report", ".txt");
        Files.write(shared.toPath(), "shared content".getBytes(StandardCharsets.UTF_8));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));

        ClientApp.instance.uploadIntent(send);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(UploadFiles.class, started).create();

        // the login token comes back on the main looper, the upload's end too
        for (int i = 0; i < 200 && !"Upload Completed".equals(notificationTitle()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Upload Completed", notificationTitle());
        String line = mgmt.awaitLine("EVENT upload from share@example.com");
        assertTrue(line, line.contains(shared.getName() + " (14 bytes)"));
    }

    /** A share that could not be copied gives a null path: the upload ends as failed. */
    @Test
    public void nullLocalPathEndsAsUploadFailed() throws Exception {
        ActivatedApp.start(mgmt);

        new FileUploadTask(RuntimeEnvironment.getApplication()).execute("token", null);

        for (int i = 0; i < 100 && !"Upload Failed".equals(notificationTitle()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Upload Failed", notificationTitle());
    }

    @Test
    public void notActivatedShowsToastAndWelcomeScreen() throws Exception {
        ActivatedApp.start(mgmt).setActivationKey("");

        Robolectric.buildActivity(UploadFiles.class, new Intent(Intent.ACTION_SEND)).create();

        assertEquals("Not Validated yet", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeScreen.class.getName(), next.getComponent().getClassName());
    }
}
