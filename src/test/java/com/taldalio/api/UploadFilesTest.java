/*
 * Exercises the share path against the management server run by MgmtStandIn.
 * ClientApp.uploadIntent starts the UploadFiles activity with the share, and UploadFiles uploads
 * the files and reports progress in notification 0. notificationTitle reads that notification's
 * title, and the tests poll it while idling the main looper. SHA-256 hashes in the admin state
 * confirm that every byte arrived. A missing activation key sends the user to WelcomeScreen
 * instead.
 */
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
import app.session.NuboParams;

import com.taldalio.login.WelcomeScreen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;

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

/** Sharing files into the app uploads them to the management stand-in, with the progress notification. */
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
        // Only notification id 0 is read; it is null before anything is posted, so the polls
        // simply retry.
        Notification n = shadowOf(nm).getNotification(0);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void sharedFilesAreUploadedWithProgressNotification() throws Exception {
        ActivatedApp.activate(mgmt, "share@example.com");
        ArrayList<Uri> shared = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = File.createTempFile("report", ".txt");
            Files.write(file.toPath(), ("shared content " + i).getBytes(StandardCharsets.UTF_8));
            shared.add(Uri.fromFile(file));
        }
        // Each file holds "shared content " plus one digit, which is 16 bytes: the size awaited in
        // the management log below.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);

        ClientApp.instance.uploadIntent(send);
        // uploadIntent starts an activity rather than uploading; the intent it started is replayed
        // into UploadFiles below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // the share may start a new process of the app, where ClientApp has not started
        ClientApp.instance = null;
        NuboParams.instance = null;
        // With both singletons cleared, UploadFiles has to bring up the app state from the intent
        // on its own.
        Robolectric.buildActivity(UploadFiles.class, started).create();

        // the login token comes back on the main looper, the upload's end too
        for (int i = 0; i < 200 && !"Upload Completed".equals(notificationTitle()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Upload Completed", notificationTitle());
        for (Uri uri : shared) {
            // A file named report123.txt, for example, must appear as "report123.txt (16 bytes)".
            mgmt.awaitLine(new File(uri.getPath()).getName() + " (16 bytes)");
        }
        // every file arrives byte for byte
        String state = mgmt.get("/admin/state");
        for (Uri uri : shared) {
            // The lowercase hex SHA-256 of each local file must appear in the admin state, which
            // shows the content arrived unchanged.
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(uri.getPath())));
            assertTrue(state.contains(HexFormat.of().formatHex(sha)));
        }
    }

    /** A share that could not be copied gives a null path: the upload ends as failed. */
    @Test
    public void nullLocalPathEndsAsUploadFailed() throws Exception {
        ActivatedApp.start(mgmt);

        new FileUploadTask(RuntimeEnvironment.getApplication()).execute("token", null);

        // Half the bound of the share test: 100 rounds of 50 ms.
        for (int i = 0; i < 100 && !"Upload Failed".equals(notificationTitle()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Upload Failed", notificationTitle());
    }

    @Test
    public void notActivatedShowsToastAndWelcomeScreen() throws Exception {
        // An empty activation key counts as not activated.
        ActivatedApp.start(mgmt).setActivationKey("");

        // Creating UploadFiles with a bare ACTION_SEND is enough to trigger both the toast and the
        // redirect.
        Robolectric.buildActivity(UploadFiles.class, new Intent(Intent.ACTION_SEND)).create();

        assertEquals("Not Validated yet", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeScreen.class.getName(), next.getComponent().getClassName());
    }
}
