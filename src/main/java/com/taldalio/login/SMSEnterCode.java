package com.taldalio.login;

import app.session.MgmtUrls;
import app.session.NuboParams;
import app.session.ConnectionState;
import app.login.SmsResetCallback;
import app.login.PasscodeKeyListener;
import app.login.PasscodeDigitWatcher;
import app.login.SmsCodeCallback;
import app.push.PushAppInfo;
import app.network.Marker;
import app.network.GeneralUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

/**
 * Screen for the code sent by SMS, typed across five fields. The second button either changes the
 * phone number or cancels a passcode reset, depending on NuboParams.resetPasscodePending.
 */
public class SMSEnterCode extends NuboActivity {
	/**
	 * What this screen leaves in PushAppInfo.smsCodeListener while it waits: NCMBroadcastReceiver
	 * hands the code of an SMS the NCM companion app received to verifyCode of this screen.
	 */
	public static class SmsCodeListener implements Marker {
		public final SMSEnterCode screen;

		public SmsCodeListener(SMSEnterCode screen) {
			this.screen = screen;
		}
	}

	public static final int ZERO = 0;
	public Button sendButton, changePhoneButton;
	/**
	 * The code is read from these fields in order. Each field's listeners get its index, 0 to 4.
	 */
	public EditText[] digitFields = new EditText[5];
	public TextView errorText, phoneNumberText;
	public Handler uiHandler = new Handler();
	public boolean partnerFlavor = false;
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int buttonId = v.getId();
			switch(buttonId) {
			case R.id.nbSendButton:
				verifyCode(SMSEnterCode.this, getEnteredCode(SMSEnterCode.this));
				break;
			case R.id.nbCreatePlayer:
				// While a reset is pending, the button shows the cancelResetPasscode text (see
				// onCreate), so a click cancels the reset instead of changing the phone.
				if(NuboParams.getInstance().resetPasscodePending) {
					// Blocks repeat cancel requests until the screen resumes.
					changePhoneButton.setClickable(false);
					String url = MgmtUrls.cancelResetPasscodeUrl(NuboParams.getInstance().activationKey);
					// send the user to turn Wi-Fi off first when required
					if (NuboParams.getInstance().wifiDisable && ConnectionState.getInstance().networkType != 2) {
						try {
							GeneralUtils.startActivityForClass(SMSEnterCode.this, Class.forName("com.taldalio.login.WifiDisableActivity"));
						} catch (ClassNotFoundException e) {
							Log.e("resetPasscodeCall", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
							GeneralUtils.startActivityForClass(SMSEnterCode.this, ErrorActivity.class);
						}
					} else {
						new SmsResetCallback(SMSEnterCode.this, false, url, null, new Handler()).start();
					}
				} else {
					// Changing the phone clears and saves the stored activation key and email
					// before returning to number entry. finish() removes this screen, so Back does
					// not return to the old code.
					NuboParams.getInstance().setActivationKey("");
					NuboParams.getInstance().email = "";
					NuboParams.getInstance().saveSettings();
					Intent intent = new Intent(SMSEnterCode.this, SMSUserActivation.class);
					startActivity(intent);
					finish();
				}
			default:
				break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The partner flavor skips the shared layout style. With the NCM feature on, it also
		// installs push settings, and onDestroy checks the same condition to clear them.
		partnerFlavor = NuboParams.getInstance().nuboClientFlavor.equals("privateFone");
		
		setContentView(R.layout.sms_enter_code);
		setupUI(findViewById(R.id.nuboUserLayout));
		if (!partnerFlavor) {
			GeneralUtils.setViewBackground(findViewById(R.id.nuboUserLayout));
		}

		if (ClientApp.isXlarge) {
			// Lets the system choose the orientation on extra-large screens.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		digitFields[0] = findViewById(R.id.smsDigit1);
		digitFields[1] = findViewById(R.id.smsDigit2);
		digitFields[2] = findViewById(R.id.smsDigit3);
		digitFields[3] = findViewById(R.id.smsDigit4);
		digitFields[4] = findViewById(R.id.smsDigit5);
		sendButton = findViewById(R.id.nbSendButton);
		sendButton.setOnClickListener(clickListener);
		changePhoneButton = findViewById(R.id.nbCreatePlayer);
		changePhoneButton.setOnClickListener(clickListener);
		changePhoneButton.setText(NuboParams.getInstance().resetPasscodePending ? getResources().getString(R.string.cancelResetPasscode) : getResources().getString(R.string.changePhone));
		errorText = findViewById(R.id.nbErrorTV);
		phoneNumberText = findViewById(R.id.nbPhoneNumber);
	    
		// Each field gets its own text watcher and key listener, both carrying the field's index.
		for (int i = 0; i < digitFields.length; i++) {
			EditText digit = digitFields[i];
			digit.addTextChangedListener(new PasscodeDigitWatcher(this, i));
			digit.setOnKeyListener(new PasscodeKeyListener(this, i));
		}
		
		//open the keyboard directly
	    if (digitFields[0].requestFocus()) {
	        // The keyboard is forced open only when the first field actually took focus.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    }
	    
	    if (partnerFlavor && NuboParams.getInstance().isServiceType(NuboParams.NotificationServiceType.NCM)) {
	    	// Set here and set back to null in onDestroy under the same condition, so keep both
	    	// checks in step.
	    	PushAppInfo.getInstance(this).smsCodeListener = new SmsCodeListener(this);
		}
	    String phoneNumber = NuboParams.getInstance().phoneNumber;
	    // With no stored number, the number comes from the user id when the id has exactly one
	    // "@": "15551234567@domain" shows "+15551234567". Any other shape leaves the text as the
	    // layout set it.
	    if(phoneNumber.isEmpty()) {
	    	String id = NuboParams.getInstance().getVaId();
	    	String[] idArr = id.split("@");
	    	if(idArr.length == 2)
	    		phoneNumberText.setText("+" + idArr[0]);
	    } else
	    	phoneNumberText.setText(phoneNumber);
	}

	@Override
	public void onResume() {
		super.onResume();
		// verifyCode disables Send and a reset's cancel disables the second button while a request
		// runs, so both are re-enabled whenever the screen comes back.
		sendButton.setEnabled(true);
		changePhoneButton.setClickable(true);
		
		if(NuboParams.getInstance().checkAntivirus)
			GeneralUtils.checkAntivirus();
		// ExistingUserOnResume - event after the user activation screen is showing
		Track.getInstance().trackSession(Track.TrackEvent.ExisitingUserOnResume.toString(),
				1, "ExistingUserActivation OnResume screen");
	}

	@Override
	public void onDestroy() {
		if (partnerFlavor && NuboParams.getInstance().isServiceType(NuboParams.NotificationServiceType.NCM)) {
			PushAppInfo.getInstance(this).smsCodeListener = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// ExistingUserOnPause - event when the user activation screen is paused
		Track.getInstance().trackSession(Track.TrackEvent.ExisitingUserOnPause.toString(), 
				1, "ExistingUserActivation OnPause screen");
	}

	/**
	 * Gives every non-EditText view in the tree, ViewGroups included, a touch listener that hides
	 * the keyboard, then recurses into the children.
	 */
	public void setupUI(View view) {
	    // hide on touch for non-edit text views
	    if (!(view instanceof EditText)) {
	        view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Activity act = SMSEnterCode.this;
					if(act.getCurrentFocus()!= null) {
					    InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
				        inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
					}
					// Returning false leaves the touch unconsumed, so the view still handles it as
					// usual.
					return false;
				}
	        });
	    }
	    //If a layout container, iterate over children seed recursion.
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            View innerView = ((ViewGroup) view).getChildAt(i);
	            setupUI(innerView);
	        }
	    }
	}	
	
	/**
	 * Joins the fields in order without any checks. Empty fields add nothing, so the result can be
	 * shorter than five characters or empty.
	 */
	public static String getEnteredCode(SMSEnterCode smsEnterCode) {
		StringBuffer enteredCode = new StringBuffer();
		for (int i = 0; i < smsEnterCode.digitFields.length; i++) {
			String digit = smsEnterCode.digitFields[i].getText().toString();
			enteredCode.append(digit);
		}
		return enteredCode.toString();
	}
	/**
	 * When emptyError is true, shows the emptyField text, otherwise invalidPhoneNumber. Either way
	 * it clears every field, puts focus back on the first one and re-enables Send for another try.
	 */
	public final void showError(boolean emptyError) {
		if (emptyError) {
			errorText.setText(R.string.emptyField);
		} else {
			errorText.setText(R.string.invalidPhoneNumber);
		}
		errorText.setVisibility(View.VISIBLE);
		for (int i = 0; i < digitFields.length; i++) {
			digitFields[i].setText("");
		}
		
		//open the keyboard directly
	    if (digitFields[0].requestFocus()) {
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    }
		sendButton.setEnabled(true);
	}


	/**
	 * When Wi-Fi must be off and networkType is not 2, the user is sent to WifiDisableActivity
	 * and no request is made. That class is looked up by name, and ErrorActivity opens if it is
	 * absent.
	 */
	public static void verifyCode(SMSEnterCode smsEnterCode, String enteredCode) {
		Log.e("SMSEnterCode", "Verify code");
		NuboParams params = NuboParams.getInstance();
		// send the user to turn Wi-Fi off first when required
		if (params.wifiDisable && ConnectionState.getInstance().networkType != 2) {
			try {
				GeneralUtils.startActivityForClass(smsEnterCode, Class.forName("com.taldalio.login.WifiDisableActivity"));
			} catch (ClassNotFoundException e) {
				Log.e("sendActivationLink", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
				GeneralUtils.startActivityForClass(smsEnterCode, ErrorActivity.class);
			}
		} else {
			// Stays disabled until showError or onResume enables it, which blocks double submits.
			smsEnterCode.sendButton.setEnabled(false);
			// 12dp in pixels, truncated to an int: 18 at density 1.5, 24 at density 2.0.
			int fieldPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, smsEnterCode.getResources().getDisplayMetrics());
			String vaId = params.getVaId();
			// Sends the user id as email and the entered code as token to the current management
			// URL.
			String url = NuboParams.getInstance().getMgmtUrl() + "/activationLink?smsActivation=true&email=" + MgmtUrls.encode(vaId)
					+ "&token=" + MgmtUrls.encode(enteredCode);
			new SmsCodeCallback(smsEnterCode, true, url, null, params, fieldPadding).start();
		}
	}
}
