/*
 * Collects a phone number, prefilled with the dial code of the SIM's country, checks it with
 * libphonenumber and sends an activation request built from it. The country list is read once from
 * a resource and cached, and the selection listener keeps the dial code field in step with the
 * spinner. submitPhoneNumber disables Send while a request runs, and showPhoneError and onResume
 * enable it again. ActivationResponse calls back into showPhoneError or submitPhoneNumber
 * depending on the server's status.
 */
package com.taldalio.login;

import app.session.MgmtUrls;
import app.session.NuboParams;
import app.session.ConnectionState;
import app.network.GeneralUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.util.Locale;

public class SMSUserActivation extends NuboActivity {
	    public static final int ZERO = 0;
		public Button sendButton;
	    public EditText phoneNumberField, countryCodeField;
	    /**
	     * Created on the thread that builds the activity, the UI thread; ActivationRequest posts
	     * each server reply through it.
	     */
	    public Handler handler = new Handler();
	    public TextView errorText;
	    public Spinner countrySpinner;
	    public boolean partnerFlavor = false;
	    
	    /**
	     * One row of the CountryCodes resource: dial code, ISO country code and a country name in
	     * the device's current language.
	     */
	    public static class Country {
	    	public String dialCode;
	    	public String isoCode;
	    	public String displayName;
	    }
	    /**
	     * Filled by loadCountries on first use and then reused, so every later call returns this
	     * same array.
	     */
	    public Country[] countries = null;
	    
	    public View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int buttonId = v.getId();
				switch(buttonId) {
				case R.id.nbSendButton:
					submitPhoneNumber();
					break;
				default:
					break;
				}
			}
		};
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
		    partnerFlavor = NuboParams.getInstance().nuboClientFlavor.equals("privateFone");
		    
	        setContentView(R.layout.sms_user_activation);
	        setupUI(findViewById(R.id.nuboUserLayout));
	        // The shared background is applied only outside the privateFone flavor.
	        if (!partnerFlavor) {
	        	GeneralUtils.setViewBackground(findViewById(R.id.nuboUserLayout));
	        }

			if (ClientApp.isXlarge) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			
	        countryCodeField = this.findViewById(R.id.smsCountryCode);
	        phoneNumberField = this.findViewById(R.id.smsPhoneNumber);
	        countrySpinner = this.findViewById(R.id.spinnerCountry);
	        sendButton = findViewById(R.id.nbSendButton);
	        sendButton.setOnClickListener(clickListener);
	        errorText = this.findViewById(R.id.nbErrorTV);
	        
	        // The keyboard's Done action submits just as the Send button does; returning true
	        // marks the action handled.
	        phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        	
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            	
	            	if (actionId == EditorInfo.IME_ACTION_DONE) {
	            		hideKeyboard(SMSUserActivation.this);
	            		submitPhoneNumber();
	            		return true;
	            	}
	                return false;
	            }
	        });
	        // Any edit clears the red background and the message left by showPhoneError.
	        phoneNumberField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					phoneNumberField.setBackgroundResource(R.drawable.rounded);
					errorText.setVisibility(View.INVISIBLE);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
	        
	        // getSimCountryIso gives a lowercase ISO code, or an empty string with no SIM, so it
	        // is upper-cased to match the resource's codes; an empty code matches no entry and the
	        // dial code field is left unchanged.
	        final String simCountry = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase().trim();
	        Country foundCountry = null;
	        Country[] countries = loadCountries();
	        for (int i = 0; i < countries.length; i++) {
				if (countries[i].isoCode.equals(simCountry)) {
					foundCountry = countries[i];
					break;
				}
			}
	        
	        if (foundCountry != null) {
	        	countryCodeField.setText(foundCountry.dialCode);
			}
	        
	        // Returns the array cached by the call above, so spinner positions line up with the
	        // same Country objects.
	        final Country[] allCountries = loadCountries();
	        String[] countryNames = new String[allCountries.length];
	        int defaultCountryIndex = -1;
	        for (int i = 0; i < allCountries.length; i++) {
	        	countryNames[i] = allCountries[i].displayName;
	        	if (null != foundCountry && foundCountry.isoCode == allCountries[i].isoCode) {
					defaultCountryIndex = i;
				}
			}
	        
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.country_item, countryNames);
	        countrySpinner.setAdapter(adapter);
	        // Without a SIM match the spinner keeps its default selection.
	        if (defaultCountryIndex >= 0) {
	        	countrySpinner.setSelection(defaultCountryIndex);	
			}
	      
	        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        	
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// Guards against a position outside the list before copying its dial code into
					// the code field.
					if (position < allCountries.length && position >= 0) {
						countryCodeField.setText(allCountries[position].dialCode);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
	        
	        //open the keyboard directly
		    if (phoneNumberField.requestFocus()) {
		        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    }
	    }

		/**
		 * Re-enables Send, which submitPhoneNumber turned off, whenever the screen comes back, for
		 * example from ErrorActivity after a failed request.
		 */
		@Override
		public void onResume() {
			super.onResume();
			sendButton.setEnabled(true);
			if (NuboParams.getInstance().checkAntivirus)
				GeneralUtils.checkAntivirus();
			
			// ExistingUserOnResume - event after the user activation screen is showing
			Track.getInstance().trackSession(Track.TrackEvent.ExisitingUserOnResume.toString(),
					1, "ExistingUserActivation OnResume screen");
		}
		
		/**
		 * Parses each entry as a dial code, a comma and an ISO code. For "44,GB" the dial code is
		 * "44", the ISO code is "GB", and the name comes from Locale, such as "United Kingdom" in
		 * English. An entry without a comma throws ArrayIndexOutOfBoundsException.
		 */
		public final Country[] loadCountries() {
			if (null != countries) {
				return countries;
			}
			
			String[] allCountries = getResources().getStringArray(R.array.CountryCodes);
			countries = new Country[allCountries.length];
			for (int i = 0; i < allCountries.length; i++) {
				String [] countryCodeName = allCountries[i].split(",");
				String isoCode = countryCodeName[1].trim();
				Locale countryLocale = new Locale("", isoCode);
				String countryName = countryLocale.getDisplayCountry(Locale.getDefault());
				Country country = new Country();
				country.dialCode = countryCodeName[0];
				country.isoCode = countryCodeName[1];
				country.displayName = countryName;
				countries[i] = country;
			}
			return countries;
		}
		
		/**
		 * Used by the Send button, the Done key and ActivationResponse's redirect retry. The Wi-Fi
		 * check comes first and returns before Send is disabled, so nothing needs re-enabling on
		 * that path.
		 */
		@SuppressLint("InlinedApi")
		public final void submitPhoneNumber() {	
			NuboParams params = NuboParams.getInstance();
			// send the user to turn Wi-Fi off first when required
			if (params.wifiDisable && ConnectionState.getInstance().networkType != 2) {
				try {
					GeneralUtils.startActivityForClass(this, Class.forName("com.taldalio.login.WifiDisableActivity"));
				} catch (ClassNotFoundException e) {
					Log.e("sendActivationLink", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
					GeneralUtils.startActivityForClass(this, ErrorActivity.class);
				}
				return;
			}
			// Each early return below goes through showPhoneError, which enables Send again.
			sendButton.setEnabled(false);

			// 12 dp converted to pixels, for example 24 px at a density of 2.0; the value is only
			// passed along with the request.
			int fieldPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
			String phoneNumberStr = phoneNumberField.getText().toString();
			// Only one leading zero is dropped, so 0123456789 typed with code 44 gives fullNumber
			// 44123456789.
			if (phoneNumberStr.startsWith("0"))
				phoneNumberStr = phoneNumberStr.substring(1);

			String fullNumber = countryCodeField.getText().toString() + phoneNumberStr;
			boolean validNumber = false;
			// A field holding only spaces counts as empty and shows the empty-field message.
			if(phoneNumberField.getText().toString().trim().isEmpty()) {
				showPhoneError(true);
				return;
			}

			String internationalNumber = "+" + fullNumber;
			if (!TextUtils.isEmpty(internationalNumber)) {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				try {
					// With a null default region, parse relies on the leading plus to find the
					// country; any parse failure is caught and treated as an invalid number.
					validNumber = phoneUtil.isValidNumber(phoneUtil.parse(internationalNumber, null));
				} catch (Exception e) {
					Log.e("SMSUserActivation", "isValidMobileNumber Error", e);
					validNumber = false;
				}
			} else {
				validNumber = false;
			}
			if (!validNumber) {
				showPhoneError(false);
				return;
			}

			String mask = "Y";
			String phoneNumber = null;
			String finalUserId = fullNumber;
			// With maskedId, the id comes from MgmtUrls.sha1Hex, the plain number is
			// sent separately and mask is "N". Otherwise the number itself is the id, no number is
			// sent and mask is "Y". Both ids end in "@" plus defaultDomain.
			if (params.maskedId) {
				// For fullNumber 44123456789 the id is the sha1Hex of those digits, followed by
				// "@" and defaultDomain.
				finalUserId = MgmtUrls.sha1Hex(fullNumber) + "@" + NuboParams.getInstance().defaultDomain;
				phoneNumber = fullNumber;
				mask = "N";
			} else {
				finalUserId = fullNumber + "@" + NuboParams.getInstance().defaultDomain;
				phoneNumber = null;
				mask = "Y";
			}

			// Signs the request with a hash computed from the final id and the device id.
			String requestHash = GeneralUtils.computeHmacSha1(finalUserId, params.getDeviceId());
			String url = MgmtUrls.activateUrl(finalUserId, params.pushToken, params.getDeviceId(), params.subscriberId,
					requestHash, mask, ClientApp.versionName, GeneralUtils.getDeviceName(),
					params.hideNuboAppPackageName, phoneNumber);
			// On success, fullNumber is stored as phoneNumber with a "+" in front, and
			// finalUserId is stored as email.
			new ActivationRequest(this, true, url, null, params, fullNumber, finalUserId, fieldPadding).start();
		}
		
		/**
		 * Marks the number field red, shows the empty or invalid-number message and re-enables
		 * Send; ActivationResponse also calls it with false for statuses 1 and 3.
		 */
		public final void showPhoneError(boolean emptyError) {
			phoneNumberField.setBackgroundResource(R.drawable.red_rounded);
			if (emptyError) {
				errorText.setText(R.string.emptyField);
			} else {
				errorText.setText(R.string.invalidPhoneNumber);
			}
			errorText.setVisibility(View.VISIBLE);
			sendButton.setEnabled(true);
		}
	    
	    /**
	     * Logs each pause as a tracked session event, paired with the resume event.
	     */
	    @Override
		public void onPause() {
			super.onPause();
	
			// ExistingUserOnPause - event when the user activation screen is paused
			Track.getInstance().trackSession(Track.TrackEvent.ExisitingUserOnPause.toString(), 
					1, "ExistingUserActivation OnPause screen");
		}
	    
	    /**
	     * Walks the view tree depth-first. Every view that is not an EditText hides the keyboard
	     * when touched, and returning false lets the touch reach the view as usual.
	     */
	    public void setupUI(View view) {

		    // hide on touch for non-edit text views
		    if (!(view instanceof EditText)) {
		        view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						hideKeyboard(SMSUserActivation.this);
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
	     * Needs a focused view for its window token; with nothing focused the keyboard is left as
	     * it is.
	     */
	    public static void hideKeyboard(SMSUserActivation act) {
			if(act.getCurrentFocus()!= null) {
			    InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		        inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
			}
		}
	    
}
