/*
 * Reuses FileUploadTask's upload body for camera captures. The login runs first on the same
 * background thread, and every notifier hook is switched off.
 */
package app.session;

import android.content.Context;

import com.taldalio.util.Log;

import org.json.JSONObject;

/**
 * Uploads a camera picture or video when it cannot go over the camera channel: gets a login token
 * from loginUrl (the management server's validate request), then FileUploadTask's upload posts the
 * file as "Camera/<process>_<hash>.jpg" (".mp4" for a video). No notification shows it.
 */
public class UploadTask extends FileUploadTask {
	private static final String TAG = "nubo.UploadTask";

	private final String loginUrl;
	private final String path;
	private final String name;

	public UploadTask(Context context, String loginUrl, String path, boolean isVideo, int cameraHash, int cameraProcess) {
		super(context);
		this.loginUrl = loginUrl;
		this.path = path;
		// The process comes first, then the hash, despite the constructor's argument order:
		// process 1234, hash 56 and a picture give "1234_56.jpg".
		name = cameraProcess + "_" + cameraHash + (isVideo ? ".mp4" : ".jpg");
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// A one-element array lets the anonymous callback store the token in a local variable it
		// cannot reassign.
		final String[] loginToken = new String[1];
		// run() on this task's thread: the reply has come when it returns
		new MgmtApiCall(false, loginUrl, null) {
			@Override
			public void callback(JSONObject reply) {
				if (reply != null && reply.optInt("status") == 1) {
					loginToken[0] = reply.optString("loginToken", null);
				} else {
					Log.e(TAG, "login failed: " + reply);
				}
			}
		}.run();
		// Without a token the upload is never attempted and the task ends false.
		return loginToken[0] != null && super.doInBackground(loginToken[0], path, "Camera", name);
	}

	/**
	 * Left empty, so the notifier never gets a manager or builder. The progress and result hooks
	 * are empty too, so updateNotification is never called on it.
	 */
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(Boolean success) {
	}
}
