/*
 * Holds a user name and password form. Pressing the sign-in button hides the form, shows the
 * progress bar, blocks touches on the window and dims the root view, then builds the sign-in URL
 * from the shared login token and the typed credentials and starts a SignInCallback with it. The
 * views and handler are public fields, set once in onCreate, and are null until it has run. Resume
 * and pause are reported to Track as session events.
 */
package com.taldalio.login;

import app.login.SignInCallback;
import app.network.GeneralUtils;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.taldalio.api.Track;
import com.taldalio.util.NuboActivity;

/**
 * Sign-in form shown when the management server requires authentication. SignInCallback gives
 * the form back on status 0 and continues the login process otherwise.
 */
public class SignIn extends NuboActivity {

	public Handler handler;
	public ProgressBar progressBar;
	public View formLayout;
	public View rootLayout;
	public EditText userName;
	public EditText password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);
		// A Handler made with no arguments binds to the looper of the thread that creates it, here
		// the main thread.
		handler = new Handler();
		rootLayout = findViewById(R.id.signInRootLayout);
		formLayout = findViewById(R.id.signInSecondLayout);
		progressBar = findViewById(R.id.signInProgressBar);
		userName = findViewById(R.id.signInUserName);
		password = findViewById(R.id.signInPassword);
		GeneralUtils.setViewBackground(rootLayout);
		findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	/**
	 * Locks the form while the request runs; SignInCallback unlocks it.
	 */
	public void signIn() {
		progressBar.setVisibility(View.VISIBLE);
		formLayout.setVisibility(View.GONE);
		// Without this flag a second tap could start another request while one is running; the
		// flag stays on the window until it is cleared.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		rootLayout.setAlpha(0.5f);
		// The token is read when the button is pressed, not when the screen opens, so it reflects
		// the shared params at that moment.
		String url = MgmtUrls.signInUrl(NuboParams.getInstance().loginToken,
				userName.getText().toString(), password.getText().toString());
		new SignInCallback(this, true, url, null).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		Track.getInstance().trackSession(Track.TrackEvent.SignInOnResume.toString(), 1, "SignIn OnResume screen");
	}

	@Override
	public void onPause() {
		super.onPause();
		Track.getInstance().trackSession(Track.TrackEvent.SignInOnPause.toString(), 1, "SignIn OnPause screen");
	}
}
