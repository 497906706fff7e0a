/*
 * Error screen that shows a code taken from the ERROR_MESSAGE extra, or 900 without one, and
 * offers a retry that reruns LoginController's validation. Long presses on the cloud image and on
 * the code text open the Mgmt and NetworkTest screens. The cloud image gets its listener only when
 * NuboParams.withService is false. onPause and onResume send tracking events when online and
 * otherwise append them to the track history in NuboParams.
 */
package com.taldalio.login;

import app.client.handlers.ConnectivityReceiver;
import app.network.GeneralUtils;
import app.session.NuboParams;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldalio.api.Track;
import com.taldalio.client.Mgmt;
import com.taldalio.util.NuboActivity;

public class ErrorActivity extends NuboActivity {

	public ProgressBar progressBar;

	public Button tryAgainButton;

	/**
	 * Returns false, so the long press is not reported as consumed.
	 */
	public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.errorCloudIV:
				GeneralUtils.startActivityForClass(ErrorActivity.this, Mgmt.class);
				break;
				
			case R.id.errorNumberTV:
				GeneralUtils.startActivityForClass(ErrorActivity.this, NetworkTest.class);
				break;

			default:
				break;
			}

			return false;
		}
	};

	public View.OnClickListener retryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button is disabled and the progress bar shown while validation runs; onResume
			// hides the progress bar and enables the button again.
			tryAgainButton.setClickable(false);
			progressBar.setVisibility(View.VISIBLE);

			LoginController.getInstance().checkValidation(ErrorActivity.this, false, null);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.error_activity_layout);

		GeneralUtils.setViewBackground(this.findViewById(R.id.errorMainRL));

		tryAgainButton = findViewById(R.id.errorTryAgainBtn);
		tryAgainButton.setOnClickListener(retryListener);

		progressBar = findViewById(R.id.errorProgressBar);

		ImageView cloudIV = findViewById(R.id.errorCloudIV);
		// The Mgmt shortcut is attached only when withService is false, while the code text always
		// gets the listener.
		if (!NuboParams.withService)
			cloudIV.setOnLongClickListener(longClickListener);
		
		TextView numberTV = findViewById(R.id.errorNumberTV);
		numberTV.setOnLongClickListener(longClickListener);

		// Shown when the extras are missing or ERROR_MESSAGE is null or empty.
		String errorMessage = String.valueOf(900);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String message = extras.getString("ERROR_MESSAGE");
			if (message != null && !message.isEmpty())
				errorMessage = message;
		}

		numberTV.setText(errorMessage);
	}

	@Override
	public void onPause() {
		super.onPause();

		String traceEvent = Track.TrackEvent.ErrorOnPause.toString();
		// When offline, the event is appended to the track history instead of being sent.
		if (ConnectivityReceiver.isOnline(getApplicationContext())) {
			Track.getInstance().trackSession(traceEvent, 1, "Error OnPause screen");
		} else {
			NuboParams.getInstance().appendTrackHistory(traceEvent + "Error OnPause screen");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		progressBar.setVisibility(View.INVISIBLE);
		tryAgainButton.setClickable(true);

		String traceEvent = Track.TrackEvent.ErrorOnResume.toString();
		// The same online check as in onPause decides between sending the event and storing it.
		if (ConnectivityReceiver.isOnline(getApplicationContext())) {
			Track.getInstance().trackSession(traceEvent, 1, "Error OnResume screen");
		} else {
			NuboParams.getInstance().appendTrackHistory(traceEvent + "Error OnResume screen");
		}
	}
}
