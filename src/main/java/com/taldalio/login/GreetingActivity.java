package com.taldalio.login;

import app.session.NuboParams;
import app.network.GeneralUtils;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.client.Mgmt;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

/**
 * This is the activity from where we start our Nubo login process. On this
 * screen user has choice to select either "existing user" or "create user". On
 * selecting one, application launches the matching activation screen.
 * 
 * 
 */

public class GreetingActivity extends NuboActivity {

	/**
	 * To differentiate between FullFeature and PrivateFone
	 */
	public boolean isPrivateFlavor = false;
	
	/**
	 * This is set false when the long press opens Mgmt and set true again in onResume. In this
	 * class it is only logged in onPause.
	 */
	public boolean shouldFinishActivity = true;
	
	static {
		new Handler();
	}

	/**
	 * If the user presses the logo for 4 seconds then launch the
	 * Mgmt screen
	 */
	public CountDownTimer countDownTimer;

	/**
	 * onclick listener
	 */
	public View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent nuboUserActivationIntent = null;
			boolean startSelectedActivity = false;
			
			
			// Other view ids leave startSelectedActivity false, so nothing starts.
			switch (view.getId()) {
			case R.id.createPlayerBtn:
				nuboUserActivationIntent = new Intent(GreetingActivity.this,
						CreatePlayer.class);
				startSelectedActivity = true;
				break;

			case R.id.existingUserBtn:
				// When smsActivation is set, existing users go to the SMS screen instead of the
				// standard activation screen.
				if(NuboParams.getInstance().smsActivation){
					nuboUserActivationIntent = new Intent(GreetingActivity.this,
							SMSUserActivation.class);
					startSelectedActivity = true;
					
				}else{
					nuboUserActivationIntent = new Intent(GreetingActivity.this,
							ExistingUserActivation.class);
					startSelectedActivity = true;
				}
				break;
			}

			if (startSelectedActivity) {
				startActivity(nuboUserActivationIntent);
				// The greeting screen is finished so Back from the activation screen does not
				// return here.
				finish();
			}
		}
	};

	/**
	 * OnTouchListener
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Mgmt opens only if the finger stays down for the full 4000 ms. The 1000 ms ticks
				// do nothing, and lifting earlier or a cancelled gesture cancels the timer.
				countDownTimer = new CountDownTimer(4000, 1000) {
					public void onFinish() {
						shouldFinishActivity = false;
						GeneralUtils.startActivityForClass(
                                GreetingActivity.this,Mgmt.class);
					}

					public void onTick(long millisUntilFinished) {
					}
				}.start();
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				countDownTimer.cancel();
				countDownTimer = null;
				break;
			default:
				break;
			}

			// return true as we handled this by itself.
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Log.i("GreetingActivity", "Flavor: " + NuboParams.getInstance().nuboClientFlavor);
		if (NuboParams.getInstance().nuboClientFlavor.equals("privateFone")) {
			isPrivateFlavor = true;
		}

		// Unless screen capture is enabled, FLAG_SECURE blocks screenshots and recent-apps
		// previews of this window.
		if (!NuboParams.getInstance().enableScreenCapture) {
	         getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.greeting);

		if (ClientApp.isXlarge) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		if (!isPrivateFlavor) {
			// set the background
			View view = findViewById(R.id.greetingRL);
			GeneralUtils.setViewBackground(view);
		}
                
		// add on click listeners to all the buttons
		View createUserButton = findViewById(R.id.createPlayerBtn);
		// The create button may be missing from the layout, so it is null-checked here and again
		// below.
		if(createUserButton!=null){
			createUserButton.setOnClickListener(buttonClickListener);
		}
		
		findViewById(R.id.existingUserBtn)
				.setOnClickListener(buttonClickListener);

		// set touch listener to logo image
		findViewById(R.id.greetingIV).setOnTouchListener(touchListener);

		// customize the text greeting
		if (!isPrivateFlavor) {
			Typeface tf = Typeface.createFromAsset(getAssets(),
					"fonts/greetings.ttf");
			TextView welcomeMessage = findViewById(R.id.spGreetings);
			welcomeMessage.setTypeface(tf);
		}
		
		
		// INVISIBLE hides the button but keeps its space in the layout.
		if(getResources().getBoolean(R.bool.createuserdisable)){
			
			if(createUserButton!=null){
				createUserButton.setVisibility(View.INVISIBLE);	
			}	
		}

	}

	@Override
    public void onResume() {
        super.onResume();

        shouldFinishActivity = true;
        
        // This may be used when the app wants to indicate on
        // an intrusive Antivirus present in the
        // device.
        if (NuboParams.getInstance().checkAntivirus)
            GeneralUtils.checkAntivirus();
    }

	/**
	 * Back ends the whole process instead of finishing only this activity.
	 */
	@Override
	public void onBackPressed() {
		// It terminates the current process with PID pid
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i("GreetingActivity", "onPause. mShouldFinishActivity: " + shouldFinishActivity);
	}

	
	
}
