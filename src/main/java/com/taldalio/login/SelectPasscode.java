/*
 * Drives a two-step passcode setup screen built from keypad buttons. myClickHandler routes each
 * press: digits go through addDigit, delete trims the last character, and OK either validates a
 * first entry or compares a second entry against the one held in firstPasscode. A first entry is
 * valid when it has at least six characters, four distinct digits, and is not one strictly
 * ascending run. A matching second entry is sent to the management server through
 * SetPasscodeCallback, with the old_passcode intent extra, unless wifi is disabled for the current
 * network type. The field's text is shown as dot images that updateDots picks from its length.
 */
package com.taldalio.login;

import app.login.SetPasscodeCallback;
import app.network.GeneralUtils;
import app.session.ConnectionState;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

public class SelectPasscode extends NuboActivity {
	public static final int defaultIndex = 0;
	public EditText passcodeField;
	/**
	 * Left padding in pixels used only while the field is empty; onCreate sets it from 17dp.
	 */
	public float dotPadding = 0;
	public RelativeLayout wrongPasscodeLayout;
	public RelativeLayout passcodeEntryLayout;
	public TextView wrongPasscodeText;
	public TextView enterPasscodeText;
	public LinearLayout passcodeExpiredLayout;
	public Resources resources;

	/**
	 * Holds the first valid entry while the screen waits for confirmation; null means the next OK
	 * press is treated as a first entry. It is reset to null on both a match and a mismatch.
	 */
	public String firstPasscode = null;
	public boolean isPrivateFone = false;

	/**
	 * Empty by default. When the intent has extras, it is replaced by the old_passcode extra,
	 * which is null if that key is absent.
	 */
	public String oldPasscode = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (NuboParams.getInstance().nuboClientFlavor.equals("privateFone"))
			isPrivateFone = true;

		setContentView(R.layout.select_passcode);
		// The privateFone flavor keeps the layout's own background; every other flavor gets the
		// shared background from GeneralUtils.
		if (!isPrivateFone)
			GeneralUtils.setViewBackground(findViewById(R.id.spMainLayout));
		if (ClientApp.isXlarge)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		resources = this.getResources();
		// 17dp converted to pixels for the current screen density, e.g. 34 px at a density factor
		// of 2.0.
		dotPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, resources.getDisplayMetrics());

		enterPasscodeText = findViewById(R.id.spEnterPasscode);
		passcodeEntryLayout = findViewById(R.id.spSecondLayout);
		wrongPasscodeLayout = findViewById(R.id.spSecondLayout1);
		wrongPasscodeText = findViewById(R.id.spWrongPasscode1);
		passcodeField = findViewById(R.id.spPassCodeValue);
		passcodeExpiredLayout = findViewById(R.id.spPasscodeExpired);

		Intent intent = getIntent();
		if (intent.getExtras() != null)
			oldPasscode = intent.getExtras().getString("old_passcode");

		// A non-empty old passcode shows the expired-passcode notice; myClickHandler hides it
		// again on the first button press.
		if (oldPasscode != null && !oldPasscode.isEmpty())
			passcodeExpiredLayout.setVisibility(View.VISIBLE);
		else
			passcodeExpiredLayout.setVisibility(View.GONE);
	}


	@Override
	public void onResume() {
		super.onResume();
		if (NuboParams.getInstance().checkAntivirus)
			GeneralUtils.checkAntivirus();
		// Redraws the dots for whatever text the field still holds after a pause.
		if (passcodeField != null)
			updateDots(passcodeField.length(), dotPadding);
		String eventName = Track.TrackEvent.SelectPasscodeOnResume.toString();
		Track.getInstance().trackSession(eventName, 1, "SelectPasscode On Resume screen");
		LoginController.getInstance().reCheckValidation(this);
	}




	@Override
	public void onPause() {
		super.onPause();
		String eventName = Track.TrackEvent.SelectPasscodeOnPause.toString();
		Track.getInstance().trackSession(eventName, 1, "SelectPasscode OnPuse screen");
	}

	/**
	 * Outcome of validating a first entry; each non-OK value selects its own error string in
	 * myClickHandler.
	 */
	public enum PasscodeResult {
		OK,
		CONSECUTIVE,
		MISSING_FOUR_DIFFERENT_DIGITS,
		SHORT
	}

	/**
	 * One click handler for every keypad button, and the view id decides the action. Any press
	 * hides the expired notice.
	 */
	public void myClickHandler(View v)  {
		String digit = null;
		passcodeExpiredLayout.setVisibility(View.GONE);

		int viewId = v.getId();
		if (viewId == R.id.selectPasscode0) {
			digit = "0";
		}
		else if (viewId == R.id.selectPasscode1) {
			digit = "1";
		}
		else if (viewId == R.id.selectPasscode2) {
			digit = "2";
		}
		else if (viewId == R.id.selectPasscode3) {
			digit = "3";
		}
		else if (viewId == R.id.selectPasscode4) {
			digit = "4";
		}
		else if (viewId == R.id.selectPasscode5) {
			digit = "5";
		}
		else if (viewId == R.id.selectPasscode6) {
			digit = "6";
		}
		else if (viewId == R.id.selectPasscode7) {
			digit = "7";
		}
		else if (viewId == R.id.selectPasscode8) {
			digit = "8";
		}
		else if (viewId == R.id.selectPasscode9) {
			digit = "9";
		}
		else if (viewId == R.id.selectPasscode_del) {
			// Delete on an empty field changes nothing, but it still returns before the digit
			// step.
			String passcode = passcodeField.getText().toString();
			if ((passcode != null) && (passcode.length() > 0)) {
				passcode = passcode.substring(0, passcode.length() - 1);
				wrongPasscodeLayout.setVisibility(View.INVISIBLE);
				passcodeEntryLayout.setVisibility(View.INVISIBLE);
				passcodeField.setText(passcode);
				updateDots(passcodeField.length(), dotPadding);
			}
			return;
		}
		else if (viewId == R.id.spPasscodeOK) {
			String passcode = passcodeField.getText().toString();
			Button okButton = findViewById(R.id.spPasscodeOK);
			okButton.setClickable(false);
			if (passcode == null)
				return;

			if (firstPasscode != null) { // user has previously entered passcode
				// Match: leave confirmation mode and clear the field before the passcode is sent
				// or the wifi screen opens.
				if (firstPasscode.equals(passcode)) {
					firstPasscode = null;
					okButton.setText(R.string.ok);
					clearPasscodeInput();

					Handler handler = new Handler();
					NuboParams params = NuboParams.getInstance();
					// When wifiDisable is set and networkType is not 2, WifiDisableActivity is
					// opened instead of sending the passcode. It is looked up by name, and
					// ErrorActivity is opened if the class cannot be loaded.
					if (params.wifiDisable && ConnectionState.getInstance().networkType != 2) {
						try {
							Class wifiDisableActivity = Class.forName("com.taldalio.login.WifiDisableActivity");
							GeneralUtils.startActivityForClass(this, wifiDisableActivity);
						} catch (ClassNotFoundException e) {
							Log.e("SelectPasscode", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
							GeneralUtils.startActivityForClass(this, ErrorActivity.class);
						}
					}
					else {
						// The URL carries loginToken, the new passcode and oldPasscode, which
						// may be empty or null.
						String url = MgmtUrls.setPasscodeUrl(params.loginToken, passcode, oldPasscode);
						SetPasscodeCallback setPasscodeCallback = new SetPasscodeCallback(this, false, url, null, handler, params);
						setPasscodeCallback.start();
					}
				}
				else {
					// Mismatch: no error text is shown. The prompt returns to its first-step
					// wording, and the user starts over with a new first entry.
					wrongPasscodeLayout.setVisibility(View.INVISIBLE);
					passcodeEntryLayout.setVisibility(View.VISIBLE);
					clearPasscodeInput();
					enterPasscodeText.setText(R.string.selectPasscode);
					firstPasscode = null;
				}
			}
			else { // user did not previously select passcode
				PasscodeResult result;
				// Checks run in order: length, then distinct digits, then ascending run. The first
				// check that fails decides the result.
				if (passcode.length() >= 6) {
					boolean hasFourDigits;
					// Collects distinct digits, seeded with the first one; the loop stops once
					// four are found, so at most four slots are filled. Example: 112233 yields 1,
					// 2, 3, which ends with numDigits at 3 and gives
					// MISSING_FOUR_DIFFERENT_DIGITS.
					char[] digits = new char[8];
					int numDigits = 1;
					digits[0] = passcode.toCharArray()[0];
					for (int i = 0; i < passcode.toCharArray().length; i++) {
						boolean foundDigit = false;
						for (int j = 0; j < numDigits; j++) {
							if (digits[j] == passcode.toCharArray()[i]) {
								foundDigit = true;
								break;
							}
						}
						if (!foundDigit) {
							digits[numDigits] = passcode.toCharArray()[i];
							numDigits++;
						}
						if (numDigits >= 4)
						    break;
					}
					hasFourDigits = numDigits >= 4;
					if (!hasFourDigits)
						result = PasscodeResult.MISSING_FOUR_DIFFERENT_DIGITS;
					else {
						// Flags only a passcode in which every digit is exactly one more than the
						// one before it. 123456 is CONSECUTIVE, while 654321 and 123457 are OK.
						// parseInt only sees single keypad digits, because addDigit appends
						// nothing else.
						boolean hasConsecutiveDigits = true;
						for (int i = 0; i < passcode.toCharArray().length - 1; i++) {
							if (Integer.parseInt(passcode.substring(i, i+1)) + 1 != Integer.parseInt(passcode.substring(i+1, i+2))) {
								hasConsecutiveDigits = false;
								break;
							}
						}

						if (hasConsecutiveDigits) {
							result = PasscodeResult.CONSECUTIVE;
						} else
							result = PasscodeResult.OK;
					}
				}
				else
					result = PasscodeResult.SHORT;

				switch (result) {
					case SHORT:
						showError(getResources().getString(R.string.noMatchPasscode3));
						break;
					case MISSING_FOUR_DIFFERENT_DIGITS:
						showError(getResources().getString(R.string.noMatchPasscode4));
						break;
					case CONSECUTIVE:
						showError(getResources().getString(R.string.noMatchPasscode5));
						break;
					case OK:
						// Stores the valid entry and asks for it again, so the next OK press takes
						// the confirmation branch.
						firstPasscode = passcode;
						enterPasscodeText.setText(R.string.reEnterPasscode);
						clearPasscodeInput();
						break;
					default:
						break;
				}
			}
			// Re-enables OK after every branch that reaches this point.
			okButton.setClickable(true);
			return;
		}

		if (digit != null) {
			addDigit(digit);
		}
	}

	/**
	 * Appends a digit unless the field already holds eight, the most dots updateDots can draw. It
	 * also hides the error and prompt layouts and redraws the dots.
	 */
	public final void addDigit(String digit) {
		String passcode = passcodeField.getText().toString();
		if ((passcode != null) && (passcode.length() < 8)) {
			// User has entered another digit of passcode.  Any previous errors are cleared.
			wrongPasscodeLayout.setVisibility(View.INVISIBLE);
			passcodeEntryLayout.setVisibility(View.INVISIBLE);
			passcodeField.setText(passcodeField.getText() + digit);
			passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
			updateDots(passcodeField.length(), dotPadding);
		}
	}

	/**
	 * Empties the field and removes its dot image; the padding is left as it was.
	 */
	public final void clearPasscodeInput() {
		passcodeField.setText("");
		passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	/**
	 * Swaps the prompt for the error layout and discards the current entry, so the user retypes
	 * from scratch.
	 */
	public final void showError(String error) {
		passcodeEntryLayout.setVisibility(View.INVISIBLE);
		wrongPasscodeLayout.setVisibility(View.VISIBLE);
		wrongPasscodeText.setText(error);
		clearPasscodeInput();
	}

	/**
	 * Maps a length from 0 to 8 to one compound drawable on the field's left; any other size
	 * changes nothing. Size 0 restores the dotPadding indent and size 1 removes it, so sizes 2 to
	 * 8 keep zero padding.
	 */
	public void updateDots(int size, float dotPadding) {
		switch(size) {
			case 0:
				passcodeField.setPadding((int)dotPadding, 0, 0, 0);
				passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				break;
			case 1:
				passcodeField.setPadding(0, 0, 0, 0);
				passcodeField.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.dot_1), null, null, null);
				break;
			case 2:
				passcodeField.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.dots_2), null, null, null);
				break;
			case 3:
				passcodeField.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.dots_3), null, null, null);
				break;
			case 4:
				passcodeField.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.dots_4), null, null, null);
				break;
			case 5:
				passcodeField.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.dots_5), null, null, null);
				break;
			case 6:
				passcodeField.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.dots_6), null, null, null);
				break;
			case 7:
				passcodeField.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.dots_7), null, null, null);
				break;
			case 8:
				passcodeField.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.dots_8), null, null, null);
				break;
		}
	}
}
