package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import app.stream.OutStreamManager;
import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** A camera opened for platform process 1234 under hash 77 sends on that process's camera channel. */
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

    static final List<Object[]> sent = new ArrayList<>();

    /** The session's channels: only process 1234 has a camera channel (type 3) for camera 0. */
    public static class Session extends NuboClientActivity {
        @Override
        public Channel findChannel(int process, int type, int id) {
            if (process != 1234 || type != 3 || id != 0) {
                return null;
            }
            Channel channel = new Channel();
            channel.outStream = new OutStreamManager() {
                @Override
                public void sendCmd(byte cmd, int trace, Object... args) {
                    sent.add(new Object[]{cmd, trace, args});
                }
            };
            return channel;
        }
    }

    private CameraManager manager;
    private Camera camera;

    @Before
    public void openCamera() throws Exception {
        sent.clear();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        File dir = Files.createTempDirectory("camera").toFile();
        manager = new CameraManager(dir.getPath() + "/", new Session());

        new CameraPermissionListener(manager, 0, 77, 1234).onPermissionGranted(null);
        camera = manager.sessions.get(77).camera;
    }

    @Test
    public void previewFrameIsSentAsJpegToTheProcess() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewSize(16, 16);
        camera.setParameters(parameters);

        manager.callbacks.onPreviewFrame(new byte[16 * 16 * 3 / 2], camera);

        assertEquals(1, sent.size());
        assertEquals((byte) 62, sent.get(0)[0]);
        assertEquals(1234, sent.get(0)[1]);
        assertEquals(77, ((Object[]) sent.get(0)[2])[0]);
    }

    @Test
    public void pictureTakenIsSentOnTheCameraChannel() {
        ClientApp.pendingCount = 350;
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 9, 9, (byte) 0xFF, (byte) 0xD9};

        new PictureSaver(manager, RuntimeEnvironment.getApplication(), 77, 0).onPictureTaken(jpeg, camera);

        assertEquals(1, sent.size());
        assertEquals((byte) 63, sent.get(0)[0]);
        assertEquals(1234, sent.get(0)[1]);
        Object[] args = (Object[]) sent.get(0)[2];
        assertEquals(Arrays.asList(77, 6), Arrays.asList(args[0], args[1]));
        assertArrayEquals(jpeg, (byte[]) args[2]);
    }
}
