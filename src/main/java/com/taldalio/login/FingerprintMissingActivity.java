/*
 * Builds its screen in code rather than from a layout: a vertical column with the message above an
 * OK button. Pressing the button opens the system security settings and finishes this activity, so
 * coming back from settings does not return to this screen.
 */
package com.taldalio.login;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldalio.util.NuboActivity;

/**
 * Shown when the fingerprint gateway needs a fingerprint and none is enrolled: tells the user to
 * enrol one and opens the security settings.
 */
public class FingerprintMissingActivity extends NuboActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views appear in the order they are added, which puts the message above the button.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(this);
		message.setText(R.string.fingerConfMessage);
		Button settings = new Button(this);
		settings.setText(android.R.string.ok);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
				finish();
			}
		});
		layout.addView(message);
		layout.addView(settings);
		setContentView(layout);
	}
}
