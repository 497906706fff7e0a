/*
 * Runs the passcode keypad screen. Digit taps build up the passcode in passcodeField and redraw a
 * dot image for its length, and OK hands the text to checkPasscode, which sends it with the login
 * token to the management server. The reply's status picks the next screen and stores values in
 * the shared NuboParams singleton, which later screens such as DisableUserDevice read. From
 * onResume until onPause, a 500 ms timer polls for a pending incoming call and switches between
 * the avatar and a call layout with looping ringtone and vibration. Holding the avatar for 4
 * seconds opens Mgmt instead.
 */
package com.taldalio.login;

import app.common.text.util.TextBuilder;
import app.session.ConnectionState;
import app.session.MgmtApiCall;
import app.session.MgmtUrls;
import app.session.NuboParams;
import app.login.ParamValidator;
import app.image.WallpaperManager;
import app.network.GeneralUtils;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.client.Mgmt;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keypad passcode screen. Digits are collected up to 8 and sent for checking on OK, and the server
 * status decides the next screen. While an incoming call is pending, the screen also shows an
 * incoming-call layout with ringtone and vibration.
 */
public class EnterPasscode extends NuboActivity {
	public EditText passcodeField;
	public Resources resources;
	public Button okButton;
	public RelativeLayout wrongPasscodeLayout;
	/**
	 * Left padding in pixels for 17dp, applied only when the field shows no dots; onCreate sets it
	 * and a rejected passcode recomputes it.
	 */
	public float paddingPx = 0; 
	public View avatarView;
	public RelativeLayout callLayout;
	/**
	 * Created when a pending call appears and set back to null once stopped, so a new player is
	 * made for each call.
	 */
	public MediaPlayer ringtonePlayer = null;
	/**
	 * Made on every onResume and cancelled in onPause, so only one poller runs while the screen is
	 * visible.
	 */
	public Timer resumeTimer = null;
	public Vibrator vibrator = null;
	/**
	 * True when the client flavor is "privateFone". It then picks the greeting view instead of the
	 * avatar, skips the wallpaper background and opens a class loaded by name for forgotten
	 * passcodes.
	 */
	public boolean isPrivateFone = false;
	/**
	 * Last call state applied to the UI; the poller compares against it so the UI only changes on
	 * a transition.
	 */
	public boolean voiceCallActive = false;
	/**
	 * Used as the initial delay in the vibration pattern, so vibration starts at once.
	 */
	public static final int ZERO_VALUE;

	static {
		ZERO_VALUE = 0;
	}

	/**
	 * A new timer is made on each press of the avatar and cancelled on release.
	 */
	public CountDownTimer holdTimer;
	// holding the avatar for 4 seconds opens the management screen
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// Runs 4000 ms with 1000 ms ticks, but onTick does nothing, so only a press held
				// the full 4 seconds reaches onFinish.
				holdTimer = new CountDownTimer(4000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						return;	
					}
					@Override
					public void onFinish() {	
						GeneralUtils.startActivityForClass(EnterPasscode.this, Mgmt.class);
					}
				};
				holdTimer.start();
				break;
			}

			case MotionEvent.ACTION_UP: {
				holdTimer.cancel();
				holdTimer = null;
				break;
			}
			}
			// Returning true consumes the press, which lets this listener also receive the
			// matching ACTION_UP that cancels the timer.
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (NuboParams.getInstance().nuboClientFlavor.equals("privateFone")) {
			isPrivateFone = true;
		}

		this.setContentView(R.layout.enter_passcode);

		if (ClientApp.isXlarge) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		final Resources res = this.resources = this.getResources();
		// Converts 17dp to pixels for the current density; on a density of 2.0 this gives 34 px.
		paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, res
				.getDisplayMetrics());
		if (!isPrivateFone){
			GeneralUtils.setViewBackground(this.findViewById(R.id.epMainLayout));
		}

		this.wrongPasscodeLayout = this.findViewById(R.id.epSecondLayout);
		this.passcodeField = this.findViewById(R.id.passCodeValue);

		this.okButton = this.findViewById(R.id.epPasscodeOK);

		this.avatarView = findViewById(!isPrivateFone ? R.id.epImageView : R.id.spGreetings) ;
		this.callLayout = this.findViewById(R.id.epCallLayout);

		this.avatarView.setOnTouchListener(touchListener);
		this.vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

		// FLAG_SECURE keeps the window out of screenshots unless the settings allow screen
		// capture.
		if(!NuboParams.getInstance().enableScreenCapture){
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);  
		}

		// A non-empty fixedPasscode resource skips the keypad and sends that value for checking as
		// soon as the screen is created.
		String fixedPasscode = NuboParams.getInstance().context.getResources().getString(R.string.fixedPasscode);
		if (fixedPasscode != null && fixedPasscode.length() > 0){
			Log.i("EnterPasscode", "Using a fixed passcode");
			checkPasscode(fixedPasscode);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();

		if (NuboParams.getInstance().checkAntivirus){
			GeneralUtils.checkAntivirus();
		}

		if(this.passcodeField!=null){
			// Redraws the dots for whatever the field still holds when the screen comes back.
			updateDotIndicator(this.passcodeField.length(), paddingPx);
		}

		if (!isPrivateFone){
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Rescales the wallpaper to the current display metrics on every resume, so a changed
			// screen size gets a fitting background.
			BitmapDrawable backgroundWhenResume = new BitmapDrawable(getResources(), WallpaperManager.getInstance(getApplicationContext()).fitToScreen(dm));
			this.findViewById(R.id.epMainLayout).setBackground(backgroundWhenResume);
		}

		String eventName = Track.TrackEvent.EnterPasscodeOnResume.toString();
		Track.getInstance().trackSession(eventName, 1, "EnterPasscode On Resume screen");

		// force makes the UI match the current call state even when voiceCallActive already equals
		// it, since onPause stopped the ringtone and vibration.
		updateVoiceCallUi(true);

		// poll the voice call state while the screen is shown
		this.resumeTimer = new Timer();
		// First run after 500 ms, then every 500 ms. The task runs on the Timer's own thread, so
		// the view changes are posted to the UI thread.
		this.resumeTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				EnterPasscode.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateVoiceCallUi(false);
					}
				});
			}
		}, 500, 500);

		LoginController.getInstance().reCheckValidation(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		String eventName = Track.TrackEvent.EnterPasscodeOnPause.toString();
		Track.getInstance().trackSession(eventName, 1, "EnterPasscode OnPause screen");

		// The ringtone is stopped only if it is playing; a player that is not playing is left
		// referenced.
		if(this.ringtonePlayer != null && this.ringtonePlayer.isPlaying()) {
			this.ringtonePlayer.stop();
			this.ringtonePlayer = null;
		}

		if(this.resumeTimer != null) {
			this.resumeTimer.cancel();
			this.resumeTimer = null;
		}

		// Vibration is cancelled here as well, so it does not continue after the screen leaves.
		if (this.vibrator.hasVibrator()) {
			this.vibrator.cancel();
		}

	}

	/**
	 * Shared click handler for the keypad. Digits append only while the text is shorter than 8, so
	 * a ninth digit is ignored. The digit branches fall through to hide the wrong-passcode message
	 * at the end, while every other branch returns first.
	 */
	public void myClickHandler(View v) {
		int id = v.getId();

		if (id == R.id.passcode0) {
			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() < 8){
				this.passcodeField.setText( this.passcodeField.getText()+"0");

				this.passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}
		}
		else if (id == R.id.passcode1) {
			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() < 8){
				this.passcodeField.setText( this.passcodeField.getText()+"1");

				this.passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}
		}
		else if (id == R.id.passcode2) {
			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() < 8){
				this.passcodeField.setText( this.passcodeField.getText()+"2");

				this.passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}
		}
		else if (id == R.id.passcode3) {
			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() < 8){
				this.passcodeField.setText( this.passcodeField.getText()+"3");

				this.passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}
		}
		else if (id == R.id.passcode4) {
			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() < 8){
				this.passcodeField.setText( this.passcodeField.getText()+"4");

				this.passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}
		}
		else if (id == R.id.passcode5) {
			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() < 8){
				this.passcodeField.setText( this.passcodeField.getText()+"5");

				this.passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}
		}
		else if (id == R.id.passcode6) {
			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() < 8){
				this.passcodeField.setText(this.passcodeField.getText()+"6");

				this.passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}
		}
		else if (id == R.id.passcode7) {
			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() < 8){
				this.passcodeField.setText( this.passcodeField.getText()+"7");

				this.passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}
		}
		else if (id == R.id.passcode8) {
			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() < 8){
				this.passcodeField.setText( this.passcodeField.getText()+"8");

				this.passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}
		}
		else if (id == R.id.passcode9) {
			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() < 8){
				this.passcodeField.setText( this.passcodeField.getText()+"9");

				this.passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}
		}
		else if (id == R.id.epPasscodeOK) {

			// OK stays unclickable during the check to stop repeat submissions; checkPasscode
			// turns it back on for an empty or too-short code and after a reply is handled.
			this.okButton.setClickable(false);
			final String passcode = this.passcodeField.getText().toString();
			checkPasscode(passcode);
			return;
		}
		else if (id == R.id.passcode_del) {
			// Delete hides the wrong-passcode message and drops the last character; on an empty
			// field only the message is hidden.
			this.wrongPasscodeLayout.setVisibility(View.INVISIBLE);

			String oldText = this.passcodeField.getText().toString();

			if(oldText!=null && oldText.length() > 0){
				String newStr = oldText.substring(0,oldText.length() - 1);
				this.passcodeField.setText(newStr);

				updateDotIndicator(this.passcodeField.length(), paddingPx);
			}

			return;
		}
		else if( id  == R.id.forgetPassCode) {
			if (!isPrivateFone) {
				Log.e("EnterPasscode", "ResetPasswordCustomURL: " + NuboParams.getInstance().resetPasswordCustomUrl);
				// An empty custom URL opens the in-app ForgotPasscode flow after clearing the
				// biometric and OTP reset flags; otherwise the URL opens in a browser.
				if (NuboParams.getInstance().resetPasswordCustomUrl.length() == 0) {
					NuboParams.getInstance().resetBiometric = false;
					NuboParams.getInstance().resetOtp = false;
					GeneralUtils.startActivityForClass(this, ForgotPasscode.class);
				}
				else{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(NuboParams.getInstance().resetPasswordCustomUrl));
					startActivity(browserIntent);
				}
			} else {
				Class<?> cl = null;
				try {
					// The class is looked up by name; when it is absent, cl stays null and the tap
					// does nothing.
					cl =  Class.forName("com.taldalio.app.PrivateFoneForgotPasscode");
				} catch (ClassNotFoundException e) {
				}

				if(cl != null){
					Intent intent = new Intent(EnterPasscode.this, cl);
					startActivity(intent);
				}

			}
			return;
		}
		else {
			return;
		}


		// Reached only from the digit branches, so typing a new digit hides a previous
		// wrong-passcode message.
		this.wrongPasscodeLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Maps the digit count to a dot image. For example, 3 shows dots_3 with zero padding. 0
	 * removes the image and restores the left padding in paddingPx, and counts outside 0 to 8
	 * leave the field unchanged.
	 */
	public final void updateDotIndicator(int dots, final float paddingPx){

		switch(dots) {
		case 0:
			this.passcodeField.setPadding((int) paddingPx, 0, 0, 0);
			this.passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			break;
		case 1:
			this.passcodeField.setPadding(0,0,0,0);
			this.passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_1), null , null, null);
			break;
		case 2:
			this.passcodeField.setPadding(0,0,0,0);
			this.passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_2), null , null, null);
			break;
		case 3:
			this.passcodeField.setPadding(0,0,0,0);
			this.passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_3), null , null, null);
			break;
		case 4:
			this.passcodeField.setPadding(0,0,0,0);
			this.passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_4), null , null, null);
			break;
		case 5:
			this.passcodeField.setPadding(0,0,0,0);
			this.passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_5), null , null, null);
			break;
		case 6:
			this.passcodeField.setPadding(0,0,0,0);
			this.passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_6), null , null, null);
			break;
		case 7:
			this.passcodeField.setPadding(0,0,0,0);
			this.passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_7), null , null, null);
			break;
		case 8:
			this.passcodeField.setPadding(0,0,0,0);
			this.passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_8), null , null, null);
			break;
		default:
			return;
		}

		return;
	}

	/**
	 * The checks run in order: the network rule first, then an empty code (just re-enable OK),
	 * then a code shorter than 6 (shown as wrong), and only then the server request. For example,
	 * "12345" is cleared and marked wrong without any request, while 6 to 8 digits are sent.
	 */
	public final void checkPasscode(final String passcode) {
		final NuboParams settings = NuboParams.getInstance();
		
		// With wifiDisable set and any networkType other than 2, no request is sent.
		// WifiDisableActivity opens, or ErrorActivity if that class cannot be loaded.
		if (settings.wifiDisable && ConnectionState.getInstance().networkType != 2){
			Class<?> cl = null;
			try {
				cl =  Class.forName("com.taldalio.login.WifiDisableActivity");
			} catch (ClassNotFoundException e) {
				Log.e("checkPasscode", TextBuilder.start("WifiDisableActivity. Class Not Found Exception").append(e.getMessage()).toString());
			}

			if(cl != null){
				GeneralUtils.startActivityForClass(EnterPasscode.this, cl);
			}else{
				GeneralUtils.startActivityForClass(this, ErrorActivity.class);
			}
			
			return;
		}

		if (TextUtils.isEmpty(passcode)) {
			this.okButton.setClickable(true);
			return;
		}
		else if (passcode.length() < 6) {
			wrongPasscodeLayout.setVisibility(View.VISIBLE);
			passcodeField.setText("");
			this.passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			// Resetting here to the same 17dp value as onCreate stores it in paddingPx, so a later
			// updateDotIndicator(0) pads the empty field the same way.
			float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());
			passcodeField.setPadding((int) padding, 0, 0, 0);
			this.paddingPx = padding;
			okButton.setClickable(true);
			return;
		}

		// The request URL carries both the login token and the entered passcode.
		final String url = MgmtUrls.checkPasscodeUrl(settings.loginToken, passcode);
		// Created on the calling UI thread; the reply is posted to it so the views are changed on
		// that thread.
		final Handler handler = new Handler();

		new MgmtApiCall(true, url, null) {
			@Override
			public void callback(final JSONObject json) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null reply is treated as a failure: OK is re-enabled and ErrorActivity
						// opens.
						if (json == null){
							okButton.setClickable(true);
							GeneralUtils.startActivityForClass(EnterPasscode.this, ErrorActivity.class);
							return;
						}
						else{
							try {
								// getInt and getString throw JSONException when status or message
								// is missing, which the catch below turns into ErrorActivity; trId
								// defaults to an empty string.
								int status = json.getInt("status");
								String message = json.getString("message");
								String trId = json.optString("trId");

								String eventName = Track.TrackEvent.EnterPasscode.toString();
								Track.getInstance().trackSession(eventName, status, message);

								// Any status the validator rejects goes to the error screen before
								// the switch is reached.
								boolean isParamsValid = ParamValidator.checkStatus(status);

								if (!isParamsValid){
									GeneralUtils.showErrorActivity(EnterPasscode.this, "status param is not valid");
									return;
								}

								NuboParams settings = NuboParams.getInstance();
								Class<?> cl = null;

								switch(status) { 
								// Status 0 with the message "Invalid passCode" (any case) clears
								// the field and shows the wrong-passcode message; any other or
								// empty message opens ErrorActivity.
								case 0:
									if(!TextUtils.isEmpty(message)){
										if (message.equalsIgnoreCase("Invalid passCode")){
											wrongPasscodeLayout.setVisibility(View.VISIBLE);
											passcodeField.setText("");
											passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
											float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());
											passcodeField.setPadding((int) padding, 0, 0, 0);
											paddingPx = padding;
										}
										else{
											cl = ErrorActivity.class;
										}
									}
									else{
										cl = ErrorActivity.class;
									}

									if (cl != null){
										GeneralUtils.startActivityForClass(EnterPasscode.this, cl);
									}

									break;
								// Status 1 marks the password as validated. A secondFactorAuthType
								// of "none" continues to the login process; any other value starts
								// second-factor auth with that type and the reply's trId.
								case 1:
									NuboParams.getInstance().disconnect = false;
									settings.passwordValidated = true;

									String gateway = settings.secondFactorAuthType;
									if (gateway.equals("none")) {
										LoginController.getInstance().nuboAuthProcess(EnterPasscode.this);
									}
									else{
										GeneralUtils.secondFactorAuth(EnterPasscode.this, gateway, trId);
									}

									break;
								// Status 2 only logs; the screen stays and OK is re-enabled below.
								case 2:
									Log.e("nubo.Debugger", "EnterPasscode::STATUS_EXPIRED_LOGIN_TOKEN");
									break;
								// Status 4 opens PasswordLock.
								case 4: 
									cl = PasswordLock.class;
									GeneralUtils.startActivityForClass(EnterPasscode.this, cl);
									break;
								case 5:
									// The status stored in disableStatus makes DisableUserDevice
									// choose between the device and user messages. Only status 6
									// also fills orgName.
									settings.disableStatus = status;
									settings.adminName = json.optString("adminName");
									settings.adminEmail = json.optString("adminEmail");
									cl = DisableUserDevice.class;
									GeneralUtils.startActivityForClass(EnterPasscode.this, cl);
									break;
								case 6:
									settings.disableStatus = status;
									settings.adminName = json.optString("adminName");
									settings.adminEmail = json.optString("adminEmail");
									settings.orgName = json.optString("orgName");
									cl = DisableUserDevice.class;
									GeneralUtils.startActivityForClass(EnterPasscode.this, cl);
									break;
								case 7:
									Bundle extras = new Bundle();
									extras.putString("old_passcode", passcode);
									// With passcodeType 1, a password screen opens with
									// expired_passcode 7; it is the virtual-keyboard one when
									// virtualKeyboardTransKey is set. Otherwise SelectPasscode opens. Both
									// get the entered passcode as old_passcode.
									if (settings.passcodeType==1){
										extras.putInt("expired_passcode", 7);

										if(!TextUtils.isEmpty(NuboParams.getInstance().virtualKeyboardTransKey)) {
											Class<?> virtualKeyboardClass = null;

											try {
												virtualKeyboardClass = Class.forName("com.taldalio.login.EnterPasswordVirtualKeyboard");
												GeneralUtils.startActivityByName(EnterPasscode.this, virtualKeyboardClass, extras, true);
											} catch (ClassNotFoundException ex) {
												ex.printStackTrace();
												cl = ErrorActivity.class;
												GeneralUtils.startActivityForClass(EnterPasscode.this, cl);
											} 
										} 
										else{
											cl = EnterPassword.class;
											GeneralUtils.startActivityByName(EnterPasscode.this, cl, extras, true);
										}
									}
									else{
										cl = SelectPasscode.class;
										GeneralUtils.startActivityByName(EnterPasscode.this, cl, extras, true);
									}
									break;
								// Any other status the validator accepted opens ErrorActivity.
								default:
									cl = ErrorActivity.class;
									GeneralUtils.startActivityForClass(EnterPasscode.this, cl);
									break;
								} 
							} catch (JSONException e) {
								// A reply missing required keys ends here and opens ErrorActivity;
								// OK is still re-enabled after the catch.
								Log.e("nubo.Debugger", "checkPasscode: you should never got here!", e);
								GeneralUtils.startActivityForClass(EnterPasscode.this, ErrorActivity.class);
							}
						}
						// Re-enables OK after every handled reply, including a JSONException. A
						// null reply re-enables it before returning.
						okButton.setClickable(true);
					}
				});
			}
		}.start();
	}

	/**
	 * Without force, the method returns unless the pending-call state changed, so the ringtone and
	 * vibration start once per transition rather than on every poll. A change from false to true
	 * hides the avatar, shows the call layout, loops the ringtone and vibrates; true to false
	 * reverses this.
	 */
	public final void updateVoiceCallUi(boolean force) {
		boolean currentVoiceCall = NuboParams.getInstance().isIncomingCallPending();
		if (!force && currentVoiceCall == this.voiceCallActive) {
			return;
		}

		this.voiceCallActive = currentVoiceCall;

		if (this.voiceCallActive) {
			Log.i("EnterPasscode", TextBuilder.start("onResume. onVoiceCall: ").append(this.voiceCallActive).toString());
			this.avatarView.setVisibility(View.INVISIBLE);
			this.callLayout.setVisibility(View.VISIBLE);
			KeyguardManager myKM = (KeyguardManager) this.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
			if( myKM != null && myKM.isKeyguardLocked()) {
				// The window is shown over the lock screen only while the keyguard is locked.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}

			this.ringtonePlayer = MediaPlayer.create(EnterPasscode.this, R.raw.pyxis);
			this.ringtonePlayer.setLooping(true);
			this.ringtonePlayer.start();

			// The pattern is 0 ms off, 1000 ms on, 1000 ms off, repeated from index 1, so it
			// alternates 1 s on and 1 s off until cancelled.
			vibrator.vibrate(new long[]{ZERO_VALUE, 1000, 1000}, 1);
		}
		else {
			this.avatarView.setVisibility(View.VISIBLE);
			this.callLayout.setVisibility(View.INVISIBLE);
			// The show-when-locked flag is cleared whether or not it was added.
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

			if(this.ringtonePlayer != null && this.ringtonePlayer.isPlaying()) {
				this.ringtonePlayer.stop();
				this.ringtonePlayer = null;
			}

			if (this.vibrator.hasVibrator()) {
				this.vibrator.cancel();
			}
		}
	}
}
