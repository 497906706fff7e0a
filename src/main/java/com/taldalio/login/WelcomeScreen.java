/*
 * Shows a blank view painted with the app background, full screen when the shared params ask for
 * it. Each time it comes to the foreground it reports the resume, then, if the root check is
 * enabled and an su binary exists at one of the fixed paths, opens the fatal error screen and
 * finishes. Otherwise it passes itself to LoginController's validation, which decides where to go
 * next.
 */
package com.taldalio.login;

import app.network.GeneralUtils;
import app.session.NuboParams;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.io.File;

/**
 * Splash screen the app starts at when no session is held. It checks that the device is not
 * rooted, then starts the validation that chooses the next screen.
 */
public class WelcomeScreen extends NuboActivity {

	/**
	 * Places where a rooted device keeps its su binary.
	 */
	public static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (NuboParams.getInstance().fullScreenSplash) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		View splash = new View(this);
		setContentView(splash);
		GeneralUtils.setViewBackground(splash);
	}

	@Override
	public void onResume() {
		super.onResume();
		Track.getInstance().trackSession(Track.TrackEvent.WelcomeScreenOnResume.toString(), 1,
				"WelcomeScreen OnResume screen");
		// Running on every resume rather than once in onCreate means the check repeats whenever
		// this screen returns.
		if (NuboParams.getInstance().rootCheckEnabled && isRooted()) {
			Log.e("nubo.WelcomeScreen", "Device is rooted");
			GeneralUtils.startActivityForClass(this, FatalErrorActivity.class);
			finish();
			// Returning here keeps checkValidation from running for an activity that is already
			// finishing.
			return;
		}
		LoginController.getInstance().checkValidation(this, false, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		Track.getInstance().trackSession(Track.TrackEvent.WelcomeScreenOnPause.toString(), 1,
				"WelcomeScreen OnPause screen");
	}

	/**
	 * @return true when an su binary is found on the device
	 */
	public static boolean isRooted() {
		// Only existence is tested, and the first path found ends the search.
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
