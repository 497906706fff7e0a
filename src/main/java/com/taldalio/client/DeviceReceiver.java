/*
 * Turns broadcasts carrying the RECENT or HOME category into calls on the running
 * NuboClientActivity, and does nothing for either when that activity is not active.
 */
package com.taldalio.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldalio.util.Log;

public class DeviceReceiver extends BroadcastReceiver {
	private static final String TAG = "DeviceReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive: " + intent );
		if (intent != null) {
			boolean isRecent = intent.hasCategory("com.taldalio.category.RECENT");
			boolean isHome = intent.hasCategory("com.taldalio.category.HOME");
			Log.e(TAG, "onReceive. isRecent: " + isRecent + ", isHome: " + isHome + ", NuboClientActivity.isActive(): " + NuboClientActivity.isActive() );
			// The two checks are independent, so an intent with both categories shows the recent
			// apps and then the home screen.
			if (isRecent && (NuboClientActivity.isActive())) {
				NuboClientActivity.instance.showRecentApps();
			}
			if (isHome && (NuboClientActivity.isActive())) {
				NuboClientActivity.instance.showHomeScreen();
			}
		}
	}
}
