/*
 * Streams one local file as the raw body of an HTTP POST and reports its progress through
 * UploadNotifier. onPreExecute runs on the UI thread and gives the notifier its manager, channel
 * and builder. doInBackground then builds the URL, copies the file in 64 KB chunks and publishes
 * whole percents. onProgressUpdate and onPostExecute pass those values to the notifier, and the
 * final call always carries 100 and the result. Every failure, from a missing path to an
 * unexpected reply, ends as false rather than as an exception.
 */
package app.session;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.taldalio.login.R;
import com.taldalio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Uploads one local file to the management server: execute(loginToken, localPath[, platformFolder[, name]]).
 * The file's bytes are the body of a POST to /upload; destPath is where the session finds it, the
 * platform folder and the name (the file's own unless given), or the name alone. UploadNotifier
 * shows the progress.
 * A null local path (a share that could not be copied) ends as "Upload Failed".
 */
public class FileUploadTask extends AsyncTask<String, Integer, Boolean> {
	private static final String TAG = "nubo.FileUploadTask";
	private static final String CHANNEL_ID = "upload";

	public Context context;
	public UploadNotifier notifier;

	public FileUploadTask(Context context) {
		this.context = context;
		notifier = new UploadNotifier(context);
	}

	@Override
	protected void onPreExecute() {
		// The manager and the builder must be set before the first updateNotification below, so a
		// subclass that skips this method must also skip every notifier call.
		notifier.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android 8 a notification needs an existing channel, so the channel is created
		// before the builder that names CHANNEL_ID is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notifier.notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.upload_channel), NotificationManager.IMPORTANCE_LOW));
		}
		notifier.notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(context.getString(R.string.upload_title))
				.setOnlyAlertOnce(true);
		notifier.updateNotification(0, false);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String loginToken = params[0];
		// Only the login token is required. A missing path is treated like a null one and fails
		// without touching the network.
		String localPath = params.length > 1 ? params[1] : null;
		String platformFolder = params.length > 2 ? params[2] : null;
		if (localPath == null) {
			Log.e(TAG, "no local file to upload");
			return false;
		}
		File file = new File(localPath);
		String name = params.length > 3 ? params[3] : file.getName();
		// For example, folder "Documents" and name "a.pdf" give "Documents/a.pdf", and a null or
		// empty folder gives "a.pdf". Both query values are encoded below, so the slash travels as
		// %2F.
		String destPath = (platformFolder == null || platformFolder.isEmpty()) ? name
				: platformFolder + "/" + name;
		String url = NuboParams.getInstance().getMgmtUrl() + "/upload?loginToken=" + MgmtUrls.encode(loginToken)
				+ "&destPath=" + MgmtUrls.encode(destPath);
		HttpURLConnection con = null;
		try (InputStream in = new FileInputStream(file)) {
			con = (HttpURLConnection) new URL(url).openConnection();
			if (con instanceof HttpsURLConnection && NuboParams.getInstance().sslSocketFactory != null) {
				((HttpsURLConnection) con).setSSLSocketFactory(NuboParams.getInstance().sslSocketFactory);
			}
			con.setConnectTimeout(MgmtApiCall.DEFAULT_TIMEOUT);
			con.setReadTimeout(MgmtApiCall.DEFAULT_TIMEOUT);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			long size = file.length();
			// Fixed-length mode streams the body without buffering it, so the loop must write
			// exactly size bytes. A file that changes length while it is read makes the request
			// fail, and the task returns false.
			con.setFixedLengthStreamingMode(size);
			publishProgress(-1);
			OutputStream out = con.getOutputStream();
			byte[] buf = new byte[64 * 1024];
			long sent = 0;
			int shown = 0;
			// read returns -1 at end of file, which ends the loop. An empty file therefore writes
			// nothing and never reaches the division by size.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				sent += n;
				// 100 stays for the end, where success chooses the text
				int percent = (int) Math.min(99, sent * 100 / size);
				// For example, a 204800-byte file gives 32, 64 and 96, then 99 after the last
				// chunk. A percent is published only when it changes, so many small chunks of a
				// big file do not flood the UI thread.
				if (percent != shown) {
					shown = percent;
					publishProgress(percent);
				}
			}
			out.close();
			int status = con.getResponseCode();
			// Any status other than 200 fails before the reply body is read.
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "upload failed. http status: " + status + ", destPath: " + destPath);
				return false;
			}
			// the server answers like its other calls: status 1 when the file was stored
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			InputStream is = con.getInputStream();
			for (int n; (n = is.read(buf)) > 0; ) {
				reply.write(buf, 0, n);
			}
			is.close();
			String body = reply.toString("UTF-8").trim();
			// An empty body, or a reply without a status, counts as stored. A body that is not
			// JSON throws and is caught below as a failure.
			boolean stored = body.isEmpty() || new JSONObject(body).optInt("status", 1) == 1;
			Log.i(TAG, "upload of " + destPath + ": " + body);
			return stored;
		} catch (Exception e) {
			Log.e(TAG, "upload error. file: " + localPath, e);
			return false;
		} finally {
			if (con != null) {
				// Runs on success, failure and exception alike; the file's input stream is closed
				// by the try-with-resources.
				con.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		notifier.updateNotification(progress[0], false);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The last update always shows 100 together with the result; before it, progress never
		// goes above 99.
		notifier.updateNotification(100, success);
	}
}
