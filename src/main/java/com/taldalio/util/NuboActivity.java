package com.taldalio.util;

import android.app.Activity;

import com.taldalio.api.NuboLifecycleListener;

/**
 * Base class of the login screens. It counts the client's started screens, so the listener set
 * through ClientApp.setLifecycleListener hears onNuboStart when the first one starts and
 * onNuboStop when the last one stops. Screens that cannot extend this class (SettingsActivity,
 * BiometricLogin) call activityStart and activityStop from their own onStart and onStop.
 */
public class NuboActivity extends Activity {
	private static final String TAG = "nubo.NuboActivity";

	public static NuboLifecycleListener nuboLifecycleListener;

	// Screens between onStart and onStop.
	private static int startedCount = 0;
	// Set when the last screen stopped only to be recreated for a configuration change (e.g. a
	// rotation); the start of its new instance then does not count as the client starting again.
	private static boolean restartPending = false;

	@Override
	public void onStart() {
		super.onStart();
		activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		activityStop(this);
	}

	public static void activityStart(Activity activity) {
		NuboLifecycleListener listener = null;
		synchronized (NuboActivity.class) {
			startedCount++;
			if (startedCount == 1) {
				if (restartPending) {
					restartPending = false;
				} else {
					listener = nuboLifecycleListener;
				}
			}
		}
		Log.d(TAG, "activityStart: " + activity.getClass().getSimpleName() + ", started: " + startedCount);
		// Called outside the lock, so the listener may start or stop screens itself.
		if (listener != null) {
			listener.onNuboStart();
		}
	}

	public static void activityStop(Activity activity) {
		NuboLifecycleListener listener = null;
		synchronized (NuboActivity.class) {
			// A stop without a matching start (a screen that never reported its start) is ignored.
			if (startedCount > 0) {
				startedCount--;
				if (startedCount == 0) {
					if (activity.isChangingConfigurations()) {
						restartPending = true;
					} else {
						listener = nuboLifecycleListener;
					}
				}
			}
		}
		Log.d(TAG, "activityStop: " + activity.getClass().getSimpleName() + ", started: " + startedCount);
		if (listener != null) {
			listener.onNuboStop();
		}
	}
}
