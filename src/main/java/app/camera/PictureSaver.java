package app.camera;

import android.content.Context;
import android.hardware.Camera;

import com.taldalio.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.common.text.util.TextBuilder;

/**
 * Camera callback that writes the captured picture to disk and hands its path to the manager for
 * upload.
 */
public class PictureSaver implements Camera.PictureCallback {

    public final int cameraHash;
    public final int cameraId;
    public final CameraManager manager;
    public final Context context;

    public PictureSaver(CameraManager aManager, Context aContext, int hash, int id){
        manager = aManager;
        context = aContext;
        cameraHash = hash;
        cameraId = id;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        // Every capture writes to the same file under pictureDir, so each new picture overwrites
        // the previous one.
        String pathToFile = manager.pictureDir + "tmp.jpg";
        TextBuilder.logValue(TextBuilder.concat("takePicture. pathToFile: ", pathToFile, " data size: "), data.length, "vdesk.CameraManager");
        try {
            FileOutputStream fos = new FileOutputStream(pathToFile);
            // The bytes from the camera are written unchanged.
            fos.write(data);
            fos.close();
        } catch (FileNotFoundException e) {
            // Nothing is sent when the picture could not be saved: the file is missing, partial
            // or an earlier picture.
            Log.e("vdesk.CameraManager", "takePicture. Error saving file", e);
            return;
        } catch (IOException e) {
            Log.e("vdesk.CameraManager", "takePicture. Error saving file", e);
            return;
        }

        // The process that owns the camera, as its session was registered by CameraPermissionListener
        CameraManager.CameraSession session = manager.sessions.get(cameraHash);
        manager.uploadPicture(context, false, cameraHash, session != null ? session.process : -1, pathToFile);
    }
}
