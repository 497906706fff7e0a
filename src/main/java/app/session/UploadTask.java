package app.session;

import android.content.Context;
import android.os.AsyncTask;

import com.taldalio.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads a camera picture or video when it cannot go over the camera channel: gets a login token
 * from loginUrl (the management server's validate request), then posts the file's bytes to the
 * same server's upload request as "Camera/<process>_<hash>.jpg" (".mp4" for a video).
 */
public class UploadTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "UploadTask";

    private final String loginUrl;
    private final String path;
    private final boolean isVideo;
    private final int cameraHash;
    private final int cameraProcess;

    public UploadTask(Context context, String loginUrl, String path, boolean isVideo, int cameraHash, int cameraProcess) {
        this.loginUrl = loginUrl;
        this.path = path;
        this.isVideo = isVideo;
        this.cameraHash = cameraHash;
        this.cameraProcess = cameraProcess;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            HttpURLConnection login = (HttpURLConnection) new URL(loginUrl).openConnection();
            JSONObject reply = new JSONObject(new String(readAll(login.getInputStream()), "UTF-8"));
            if (reply.optInt("status") != 1) {
                Log.e(TAG, "login failed: " + reply);
                return false;
            }
            String destPath = "Camera/" + cameraProcess + "_" + cameraHash + (isVideo ? ".mp4" : ".jpg");
            URL upload = new URL(new URL(loginUrl), "upload?loginToken=" + URLEncoder.encode(reply.getString("loginToken"), "UTF-8")
                    + "&destPath=" + URLEncoder.encode(destPath, "UTF-8"));
            HttpURLConnection post = (HttpURLConnection) upload.openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(path); OutputStream out = post.getOutputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            int code = post.getResponseCode();
            Log.d(TAG, "upload " + path + " -> " + destPath + ": " + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.e(TAG, "upload error. path: " + path, e);
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        in.close();
        return bos.toByteArray();
    }
}
