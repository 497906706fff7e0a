/*
 * Holds per-app push details in one shared instance, created on the first getInstance call; its
 * packageName is what NcmReceiverService matches against incoming appID extras.
 */
package app.push;

import app.network.Marker;

import android.content.Context;

public class PushAppInfo {
	public static PushAppInfo instance;
	public Context context;
	public String packageName;
	public String regId = null;
	public String serviceClass = null;
	public Marker smsCodeListener = null;

	// Constructor
	public PushAppInfo(Context ctx) {
		context = ctx;
		packageName = context.getPackageName();
	}

	/**
	 * Get instance of Push App Info implementation
	 * 
	 * @param ctx
	 *            Application context
	 * 
	 * @return Instance of Push App info
	 */
	public static PushAppInfo getInstance(Context ctx) {
		// Later calls return the first instance and ignore their ctx argument.
		if (instance == null)
			instance = new PushAppInfo(ctx);
		return instance;
	}
}
