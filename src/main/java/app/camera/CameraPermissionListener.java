/*
 * Handles the answer to a permission request for one camera: on grant it opens the camera by id
 * and registers a new session under the camera hash in the manager's session map. A denial is only
 * logged, and a rationale prompt just lets the request continue.
 */
package app.camera;

import android.hardware.Camera;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taldalio.util.Log;

public class CameraPermissionListener implements PermissionListener {

    /**
     * Fixed at construction so the later callback knows which camera to open and which process
     * owns it.
     */
    public final CameraManager manager;
    public final int cameraId;
    public final int cameraHash;
    public final int process;

    public CameraPermissionListener(CameraManager aManager, int aCameraId, int aHash, int aProcess){
        manager = aManager;

        cameraId = aCameraId;
        cameraHash = aHash;

        process = aProcess;
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        Log.e("vdesk.CameraManager", "onPermissionDenied");
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        try {
            // Locking the manager serializes this open-and-register step with any other block
            // synchronized on the same manager.
            synchronized (manager) {
                Log.e("vdesk.CameraManager", "Camera.open: "+cameraId);
                Camera instance = Camera.open(cameraId);
                if (instance == null){
                    Log.e("vdesk.CameraManager", "Cannot create camera instance");
                    return;
                }

                // Inner-class creation ties the session to this manager instance.
                CameraManager.CameraSession session = manager.new CameraSession(
                        process,
                        instance,
                        cameraId,
                        cameraHash);
                manager.sessions.put(cameraHash, session);
                Log.e("vdesk.CameraManager", "createNewCamera. added! cameraHash: "+cameraHash);
            }
        } catch(Exception e){
            Log.e("vdesk.CameraManager", "createNewCamera Error. cameraHash: "+cameraHash+", cameraId: "+cameraId, e);
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        Log.e("vdesk.CameraManager", "onPermissionRationaleShouldBeShown");
        token.continuePermissionRequest();
    }
}
