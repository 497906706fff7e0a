package com.taldalio.client;

import android.app.Activity;

/**
 * The session screen: draws the windows the platform streams and sends input back.
 */
public class NuboClientActivity extends Activity {

	/**
	 * Public: LoginController resumes the session through it.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
