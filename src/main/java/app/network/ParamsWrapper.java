/*
 * Pads strings to fixed lengths by appending the marker "#$#" and then '#' characters. This is
 * used for camera parameter strings, a session id and any given builder. getInstance lazily
 * creates one shared object, and its methods are synchronized on that object. wrapSessionId also
 * rebuilds the shared buffer field on each padding. Input already at the target length is left as
 * is, and input too long to fit the marker is logged and left unchanged.
 */
package app.network;

import android.text.TextUtils;

import com.taldalio.util.Log;

import app.camera.CameraManager;

public class ParamsWrapper {
    public static ParamsWrapper instance;
    public StringBuilder buffer;

    public ParamsWrapper() {
        buffer = new StringBuilder("");
    }

    public static ParamsWrapper getInstance() {
        // Created on the first call; later calls return the same object and its buffer.
        if (instance == null) instance = new ParamsWrapper();
        return instance;
    }

    // Copies up to three camera infos and pads each parameter string with "#$#" followed by '#' characters
    public synchronized CameraManager.CameraInfoHolder[] wrapCameraInfo(CameraManager cameraManager,
                                                                        CameraManager.CameraInfoHolder[] cameraInfos) {
        // A null manager is logged and cameraInfos is handed back untouched.
        if (cameraManager == null) {
            Log.e("nubo.GWParamsWrapper", "wrapCameraInfo. cameraManager is null");
            return cameraInfos;
        }
        // The result has three slots whatever the input length.
        int maxCameraNum = 3;
        CameraManager.CameraInfoHolder[] wrapped = new CameraManager.CameraInfoHolder[maxCameraNum];
        // CameraInfoHolder is an inner class, so each holder needs the enclosing cameraManager.
        for (int i = 0; i < maxCameraNum; i++) wrapped[i] = cameraManager.new CameraInfoHolder();
        // Entries of cameraInfos past the third are ignored.
        int validLen = cameraInfos.length > 0 ? cameraInfos.length : 0;
        for (int i = 0; i < maxCameraNum; i++) {
            StringBuilder sbData;
            if (i < validLen) {
                wrapped[i].info.facing = cameraInfos[i].info.facing;
                wrapped[i].info.orientation = cameraInfos[i].info.orientation;
                sbData = new StringBuilder();
                int paramsLen = 0;
                if (cameraInfos[i].parameters != null && cameraInfos[i].parameters.length() > 0) {
                    paramsLen = cameraInfos[i].parameters.length();
                    sbData.append(cameraInfos[i].parameters);
                }
                sbData.append("#$#");
                // A 100-character parameter string becomes 100 + 3 + 3397 = 3500 characters;
                // strings longer than 3497 get only the marker.
                for (int j = 0; j < 3497 - paramsLen; j++) sbData.append("#");
            }
            else {
                // Slots with no input camera get -1000 for facing and orientation and a parameters
                // value of 3500 padding characters.
                wrapped[i].info.facing = -1000;
                wrapped[i].info.orientation = -1000;
                sbData = new StringBuilder();
                sbData.append("#$#");
                for (int j = 0; j < 3497; j++) sbData.append("#");
            }
            wrapped[i].parameters = sbData.toString();
        }
        return wrapped;
    }

    // Pads the session id to a fixed length of 96 characters
    public synchronized void wrapSessionId(StringBuilder sb) {
        String data = sb.toString();
        // An empty id is logged and sb is left unchanged.
        if (TextUtils.isEmpty(data)) {
            Log.e("nubo.GWParamsWrapper", "wrapWSSessionId. Illegal session id: " + data);
        } else if (data.length() != 96) {
            // Ids longer than 93 characters, other than exactly 96, cannot fit the marker, so they
            // are logged and left unchanged.
            if (data.length() + 3 > 96) {
                Log.e("nubo.GWParamsWrapper", "wrapWSSessionId. Illegal session id: " + data);
            } else if (data.equals("")) {
                sb.append(buffer.toString());
            } else {
                // Rebuilt on each padding; a 40-character id gets "#$#" plus 53 '#' to reach 96.
                buffer = new StringBuilder("");
                buffer.append("#$#");
                for (int i = 0; i < 96 - data.length() - 3; i++) buffer.append("#");
                sb.append(buffer.toString());
            }
        }
    }

    // Pads the data to the given length with "#$#" followed by '#' characters
    public synchronized void wrapString(StringBuilder sbData, int targetLength) {
        // A target of zero or less is logged and sbData is not touched.
        if (targetLength <= 0)
            Log.e("nubo.GWParamsWrapper", "wrapString. Illegal input. sbData: " + sbData + ", size: " + targetLength);
        else {
            String data = sbData.toString();
            if (data == null) Log.e("nubo.GWParamsWrapper", "wrapString. data is null");
            else if (data.length() != targetLength) {
                if (data.length() + 3 > targetLength) {
                    Log.e("nubo.GWParamsWrapper", "wrapWSSessionId. Illegal data: " + data + ", size: " + targetLength);
                } else {
                    StringBuilder sb = new StringBuilder("");
                    sb.append("#$#");
                    // A 10-character value with target 20 gets "#$#" plus 7 '#', giving exactly
                    // 20.
                    for (int i = 0; i < targetLength - data.length() - 3; i++) sb.append("#");
                    sbData.append(sb.toString());
                }
            }
        }
    }
}
