package app.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taldalio.login.R;
import com.taldalio.util.Log;

/**
 * @brief Responsible for representing a Notification as it is received from client
 * 
 *        The action is one of ADD, CANCEL or CANCEL_ALL. For ADD the package
 *        name of the notifying application selects the icon shown.
 * 
 */
public class PlatformNotification {


	/**
	 * An action string other than these three leaves action at 0, so neither switch branch runs
	 * and only the field defaults remain.
	 */
	private static final String TAG = "nubo.PlatformNotif";

	public static final int TYPE_ADD = 1;
	public static final int TYPE_CANCEL = 2;
	public static final int TYPE_CANCEL_ALL = 3;

	public String packageName;
	public String title, text;
	public Bitmap icon = null;
	public int action;
	public int notificationId;
	public String label;

	/**
	 * @brief
	 * 
	 * @param[in] action: action as received via rpc frame , this can be
	 *            ADD, CANCEL or CANCEL_ALL
	 * @param[in] title: message title
	 * @param[in] text: message text
	 * @param[in] packageName: package name of the notifying application, or
	 *            "null"
	 * @param[in] context: the caller running context
	 */
	public PlatformNotification(String action, String title, String text,
			String packageName, Context context) {

		if (action.equals("CANCEL")) {
			this.action = TYPE_CANCEL;
		} else if (action.equals("CANCEL_ALL")) {
			this.action = TYPE_CANCEL_ALL;
		} else if (action.equals("ADD")) {
			this.action = TYPE_ADD;
		}
		switch (this.action) {
		case TYPE_CANCEL_ALL:
		case TYPE_CANCEL:
			// packageName must not be null. An absent package arrives as the text "null", which leaves
			// notificationId at 0.
			if (!packageName.equals("null")) {
				try {
					notificationId = packageName.hashCode();
				} catch (NumberFormatException e) {
					Log.e(TAG, "recieved incorrect id value", e);
				}
			}
			this.packageName = packageName;
			break;
		case TYPE_ADD:
			try {
				if (!packageName.equals("null")) {
					try {
						notificationId = packageName.hashCode();
					} catch (NumberFormatException e) {
						Log.e(TAG, "recieved incorrect id value", e);
					}
				}
				this.packageName = packageName;
				this.title = title;
				this.text = text;
				Resources resources;
				int iconId;
				// Only these three packages get their own icon. Every other package, including
				// "null", gets R.drawable.b.
				if (packageName.equals("com.android.email")) {
					resources = context.getResources();
					iconId = R.drawable.email;
				} else if (packageName.equals("com.android.calendar")) {
					resources = context.getResources();
					iconId = R.drawable.calendar;
				} else if (packageName.equals("com.taldalio.messenger")) {
					resources = context.getResources();
					iconId = R.drawable.whatsaapnubo;
				} else {
					resources = context.getResources();
					iconId = R.drawable.b;
				}
				icon = BitmapFactory.decodeResource(resources, iconId);
			} catch (ArrayIndexOutOfBoundsException e) {
				this.text = "null";
			}
			break;

		}

	}

	// truncate the string to a smaller size before showing in the custom
	// notification bar layout
	public final String truncate(String s) {
		// Strings longer than 69 characters become the first 69 plus "...". A 100-character title
		// comes back as 72 characters.
		if (s.length() > 69)
			s = s.subSequence(0, 69) + "...";
		return s;
	}
}
