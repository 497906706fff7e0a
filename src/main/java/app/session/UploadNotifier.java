/*
 * Shows upload progress in a single notification with id 0, which each update replaces. Callers
 * must assign notificationManager and notificationBuilder before calling updateNotification, which
 * switches on progress: -1 marks the writing phase, 100 finishes with success or failure, and any
 * other value shows a percentage bar.
 */
package app.session;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.taldalio.login.WelcomeScreen;

public class UploadNotifier {
	public NotificationManager notificationManager;
	public NotificationCompat.Builder notificationBuilder;
	public Context context;

	public UploadNotifier(Context context) {
		this.context = context;
	}

	/**
	 * For example, progress 40 shows "40% completed" with the bar at 40 of 100.
	 */
	public void updateNotification(int progress, boolean success) {
		 if(progress==-1)
		     notificationBuilder.setContentTitle("Writing file...");
		 else if (progress == 100) {
			if (success) {
				notificationBuilder.setContentTitle("Upload Completed");
				notificationBuilder.setContentText("Click here to lunch Orbis");
				notificationBuilder.setProgress(0, 0, false);
				notificationManager.notify(0, notificationBuilder.build());

				// Opens the welcome screen when the notification is clicked
				Intent intent = new Intent(context, WelcomeScreen.class);
				// FLAG_IMMUTABLE meets the rule on newer Android versions that a PendingIntent
				// must declare its mutability; FLAG_UPDATE_CURRENT reuses a matching existing
				// intent and updates its extras.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				notificationBuilder.setContentIntent(resultPendingIntent);
				notificationBuilder.setAutoCancel(true);
			} else {
				notificationBuilder.setContentTitle("Upload Failed");
				notificationBuilder.setContentText("");
				// A max and progress of zero with indeterminate false removes the progress bar.
				notificationBuilder.setProgress(0, 0, false);
			}

		} else {
			String content = progress + "% completed";
			notificationBuilder.setContentText(content);
			notificationBuilder.setProgress(100, progress, false);
		}
		// Every branch ends here; on success, this second post is the one that carries the click
		// intent and auto-cancel.
		notificationManager.notify(0, notificationBuilder.build());
	}
}
