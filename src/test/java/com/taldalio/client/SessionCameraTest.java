/*
 * Runs one session with a front camera added to ShadowCamera and follows the platform's camera
 * commands in turn. These cover advertising the camera, opening and previewing it so frames arrive
 * as JPEG, autofocus, pictures sent on the channel, and a capture through the phone's camera app
 * that is uploaded to the management server. Each step is checked by the line the platform or the
 * management server prints. Login tokens in the admin state are counted to tell uploads apart.
 */
package com.taldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.await;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;


/** The phone's cameras for the platform, in a session against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SessionCameraTest extends SessionStandIns {

    @Test
    public void camerasAdvertisedOpenedPreviewedPictureAndCaptureUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        // Camera 0 is front-facing with orientation 270, which appears first in the CAMERA_INFO
        // line as 1/270.
        ShadowCamera.addCameraInfo(0, info);
        mgmt.admin("cam@example.com", "platformVersion", "350");   // pictures on the channel
        NuboClientActivity session = session("cam@example.com");
        platform.awaitLine("RECEIVED 42 CAMERA_INFO count=3 cameras=1/270,-1000/-1000,-1000/-1000");

        platform.command("camera-open 0");
        // Polls until the camera session under key 71 exists and holds its Camera.
        Camera camera = await(() -> session.cameraManager.sessions.get(71) != null
                ? session.cameraManager.sessions.get(71).camera : null);
        ShadowCamera shadow = shadowOf(camera);
        await(shadow::isPreviewing);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One zeroed buffer of NV21 size, width times height times 3/2, is delivered as a preview
        // frame.
        shadow.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        platform.awaitLine("RECEIVED 62 CAMERA_FRAME pid=1001 hash=71 jpeg=");   // on the camera channel
        platform.command("camera-focus 1");
        await(shadow::hasRequestedAutoFocus);
        shadow.invokeAutoFocusCallback(true, camera);
        platform.awaitLine("RECEIVED 63 CAMERA_EVENT pid=1001 hash=71 subtype=4");
        platform.command("camera-picture");
        platform.awaitLine("RECEIVED 63 CAMERA_EVENT pid=1001 hash=71 subtype=6 size=0");   // the shadow's empty picture
        // the system clears the app's cache, where pictures are saved: one that cannot be saved is
        // not sent (nor uploaded: the capture's upload below, which comes after, is the only login)
        int logins = tokens();
        try (Stream<Path> cache = Files.walk(Paths.get(session.cameraManager.pictureDir))) {
            // Reverse order deletes files before the directories that hold them, so the whole
            // picture directory goes.
            cache.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        assertFalse(new File(session.cameraManager.pictureDir).exists());
        // With the directory gone this picture cannot be saved, so no line is awaited for it.
        platform.command("camera-picture");

        // the phone's camera app: its picture is uploaded for the capture's hash and process
        platform.command("camera-capture 0");
        // Only the result request with code 2000 is the capture; any other yields null, so polling
        // goes on.
        ShadowActivity.IntentForResult started = await(() -> {
            ShadowActivity.IntentForResult r = shadowOf(session).getNextStartedActivityForResult();
            return r != null && r.requestCode == 2000 ? r : null;
        });
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // Writes an 8 by 8 JPEG to the capture path, as the camera app would, before RESULT_OK is
        // returned.
        try (FileOutputStream out = new FileOutputStream(session.cameraManager.getCapturePath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(session).receiveResult(started.intent, Activity.RESULT_OK, null);
        mgmt.awaitLine("EVENT upload from cam@example.com: Camera/1001_72.jpg");
        // Exactly one more token: the capture's upload was the only login since the count.
        assertEquals(logins + 1, tokens());

        platform.command("camera-release");
        await(shadow::isReleased);
        // Release also removes the session from the manager's map.
        assertEquals(0, session.cameraManager.sessions.size());
    }

    private static int tokens() throws Exception {
        return new JSONObject(mgmt.get("/admin/state")).getJSONArray("tokens").length();
    }
}
