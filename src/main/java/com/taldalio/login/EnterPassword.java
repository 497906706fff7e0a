/*
 * Screen where the user either types an existing passcode to have it checked or, in new-passcode
 * mode, chooses a passcode by typing it twice. onCreate picks the mode from the intent extras or
 * from NuboParams, then sets the title, hint and visible layouts to match. The enter button's
 * click handler validates the input locally and hands a URL built by MgmtUrls to a
 * SetPasswordCallback or EnterPasswordCallback thread, passing this activity and a Handler. The
 * fields entryStep, firstEntry and secondEntry carry the two-entry state between clicks, and
 * showError undoes a failed attempt by clearing the field and re-enabling the button.
 */
package com.taldalio.login;

import app.image.WallpaperManager;
import app.login.EnterPasswordCallback;
import app.login.SetPasswordCallback;
import app.network.GeneralUtils;
import app.session.ConnectionState;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.client.Mgmt;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.util.regex.Pattern;

public class EnterPassword extends NuboActivity {
    /**
     * Read on every enter-button press; cleared by showError and between the two entries of a new
     * passcode.
     */
    public EditText passwordField;
    
    /**
     * Heading that switches between the select, re-enter and enter prompts as the mode and
     * entryStep change.
     */
    public EditText titleField;

    /**
     * Made unclickable at the start of each press. Every local-error path, and the successful
     * first entry, make it clickable again; the request paths leave it unclickable.
     */
    public Button enterButton;
    
    public Button forgetButton;
    
    /**
     * Shown only in new-passcode mode.
     */
    public LinearLayout requiredLayout;
    
    /**
     * Hidden at creation and shown only when the extras carry expired_passcode 7. The text watcher
     * hides it again once the field holds text.
     */
    public LinearLayout expiredLayout;

    /**
     * Made visible by showError and hidden again by the text watcher on any edit.
     */
    public TextView errorText;

    public TextView requiredText;

    /**
     * Replaced on each ACTION_DOWN on the image view and cleared on release; both cases run in the
     * touch listener.
     */
    public CountDownTimer countDownTimer;
    
    public Resources resources;

    /**
     * Set in onCreate from the intent extras or from passcodeActivationRequired; it selects which
     * branch the enter button runs.
     */
    public boolean newPasscodeMode = false;
    
    /**
     * Comes from the old_passcode extra and is sent with the new passcode in setPasscodeUrl; it is
     * reset to empty before the extras are read.
     */
    public String oldPasscode = "";

    /**
     * 0 while the first entry of a new passcode is awaited and 1 while the confirmation is
     * awaited; a mismatch resets it to 0.
     */
    public int entryStep = 0;

    /**
     * First accepted entry, compared with secondEntry on the confirmation step.
     */
    public String firstEntry = "";

    public String secondEntry = "";
    
    public View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.enterPasswordButton:
                    enterButton.setClickable(false);
                    

                    // In new-passcode mode, step 0 validates and stores the first entry and then
                    // returns. Step 1 compares the two entries, and only a matching confirmation
                    // falls through to the request code below.
                    if (newPasscodeMode) {
                        String msg = "";
                        
                        if (entryStep == 0) {
                            String valueToCheck = passwordField.getText().toString();
                            // passcodeMinChars is used here as the minimum length. The maximum is 1.5
                            // times that, truncated, so 8 gives 12 and 7 gives 10.
                            Integer expectedLength = NuboParams.getInstance().passcodeMinChars;
                            Integer maxLength = (int) (expectedLength * 1.5);
                            
                            // The checks run in order and the first failure sets msg. With
                            // passcodeMinChars 8, "abc" reports only the length error, and
                            // "Abcdefgh" passes the length checks and reports the missing digit.
                            if (TextUtils.isEmpty(valueToCheck) || valueToCheck.length() < expectedLength) {
                                // The placeholder N1 in the message is replaced by the limit.
                                msg = getString(R.string.passwordErr0).replace("N1", expectedLength.toString());
                            } else if (valueToCheck.length() > maxLength) {
                                msg = getString(R.string.passwordErr1).replace("N1", maxLength.toString());
                            } else if (!valueToCheck.matches(".*\\d+.*")) {
                                msg = getString(R.string.passwordErr2);
                            } else if (!valueToCheck.matches(".*[A-Z].*")) {
                                msg = getString(R.string.passwordErr3);
                            } else if (!valueToCheck.matches(".*[a-z].*")) {
                                msg = getString(R.string.passwordErr4);
                            } else if (!Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*_~{}()%!-]").matcher(valueToCheck).find()) {
                                msg = getString(R.string.passwordErr5);
                            }                            
                            // An empty msg means every check passed.
                            if (msg.length() > 0) {
                                showError(EnterPassword.this, msg);
                            } else {
                                // Success moves to the confirmation step, keeps the first entry
                                // and clears the field so the user can retype it.
                                entryStep++;
                                firstEntry = passwordField.getText().toString();
                                passwordField.setText("");
                                passwordField.setHint(R.string.reEnterPassword);
                                titleField.setText(R.string.reEnterPassword);
                                enterButton.setClickable(true);
                            }                            
                            // Returns in both cases, so the first entry never sends a request.
                            return;
                        } else if (entryStep == 1) {
                            secondEntry = passwordField.getText().toString();
                            
                            // A mismatch restarts the whole two-entry sequence from step 0.
                            if (!firstEntry.equals(secondEntry)) {
                                showError(EnterPassword.this, getString(R.string.noMatchPassword));
                                passwordField.setHint(R.string.selectPassword);
                                titleField.setText(R.string.selectPassword);
                                entryStep = 0;
                                secondEntry = "";
                                firstEntry = "";
                                return;
                                
                            }
                        }
                    
                        // In new-passcode mode the field now holds a confirmation equal to
                        // firstEntry.
                        final String passwordValue = passwordField.getText().toString();
                        // hide keypad, if open...
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                        		
                        Handler handler = new Handler();
                        // Stays null on the WifiDisable path, where no request is sent.
                        String url = null;
                        NuboParams params = NuboParams.getInstance();

                        // When wifiDisable is set and networkType is not 2, the
                        // WifiDisableActivity screen is opened by name instead of sending the
                        // request. If that class cannot be loaded, ErrorActivity is shown.
                        if (params.wifiDisable && (ConnectionState.getInstance().networkType != 2)) {
                            try {
                                Class<?> cls = Class.forName("com.taldalio.login.WifiDisableActivity");
                                GeneralUtils.startActivityForClass(EnterPassword.this, cls);
                            } catch (ClassNotFoundException e) {
                                Log.e("EnterPassword", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                                GeneralUtils.startActivityForClass(EnterPassword.this, ErrorActivity.class);
                            }            
                        } else {
                            // The URL built from loginToken, the new password and oldPasscode
                            // is handed to the request thread.
                            url = MgmtUrls.setPasscodeUrl(params.loginToken, passwordValue, oldPasscode);
                            
                            // The request runs on its own thread, off the UI thread. The Handler,
                            // created here on the UI thread, is passed along with it.
                            Thread passwordRequestThread = new SetPasswordCallback(EnterPassword.this, false, url, null, handler, params);
                            passwordRequestThread.start();
                        }
                    } else {
                        String passwordValue = passwordField.getText().toString();
                        
                        // An empty entry in check mode is ignored without an error: the button is
                        // re-enabled and nothing is sent.
                        if (TextUtils.isEmpty(passwordValue)) {
                            enterButton.setClickable(true);
                            return;
                        }
                        
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                        		
                        NuboParams params = NuboParams.getInstance();
    
                        if (params.wifiDisable && (ConnectionState.getInstance().networkType != 2)) {
                            try {
                                Class<?> cls = Class.forName("com.taldalio.login.WifiDisableActivity");
                                GeneralUtils.startActivityForClass(EnterPassword.this, cls);
                            } catch (ClassNotFoundException e) {
                                Log.e("EnterPassword", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                                GeneralUtils.startActivityForClass(EnterPassword.this, ErrorActivity.class);
                            }            
                        } else {
                            // Built from loginToken and the typed password; passwordValue is also
                            // passed to the callback on its own.
                            String url = MgmtUrls.checkPasscodeUrl(NuboParams.getInstance().loginToken, passwordValue);
                            
                            Handler handler = new Handler();
                            Thread passwordRequestThread = new EnterPasswordCallback(EnterPassword.this, true, url, null, handler, passwordValue);
                            passwordRequestThread.start();
                        }
                    }                                        
                   break;

                case R.id.forgetPassword:
                	Intent intent;
                	// An empty custom URL selects the built-in reset screen after clearing
                	// resetBiometric and resetOtp. Otherwise the URL is opened with
                	// ACTION_VIEW by whichever app handles it.
                	if (NuboParams.getInstance().resetPasswordCustomUrl.length() == 0) {
                		// The user forgot his passcode, display the proper activity
	                    NuboParams.getInstance().resetBiometric = false;
	                    NuboParams.getInstance().resetOtp = false;
	                    intent = new Intent(EnterPassword.this, ForgotPasscode.class);
                	} else {
                		// We have to go to the specified URL to reset his password
                		intent = new Intent(Intent.ACTION_VIEW);
                		intent.setData(Uri.parse(NuboParams.getInstance().resetPasswordCustomUrl));
                	}
                    // This activity is not finished, so it stays beneath the reset screen or URL
                    // viewer.
                    startActivity(intent);
                    break;                   
            }            
        }        
    };
    
    /**
     * Clears the field, shows msg in errorText and makes the enter button clickable again. It is
     * static and takes the activity, so any code holding an EnterPassword can call it.
     */
    public static void showError(EnterPassword enterPassword, String msg) {
        enterPassword.passwordField.setText("");
        enterPassword.errorText.setVisibility(View.VISIBLE);
        enterPassword.errorText.setText(msg);
        enterPassword.enterButton.setClickable(true);        
    }

    // Holding the image for four seconds opens the management screen
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Returns true for every event, so the view consumes the whole gesture.
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    // A new timer is created for each press. onFinish runs after 4000 ms unless
                    // ACTION_UP or ACTION_CANCEL cancels it first; the 1000 ms ticks are ignored.
                    countDownTimer = new CountDownTimer(4000, 1000) {

                        public void onTick(long millisUntilFinished) {

                            // not used
                        }

                        public void onFinish() {
                            GeneralUtils.startActivityForClass(EnterPassword.this, Mgmt.class);
                        }                        
                    };                    
                    countDownTimer.start();
                    
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Release or a cancelled gesture cancels the pending timer, except for the
                    // listed view ids.
                    if (view.getId() != R.id.editText && view.getId() != R.id.keylayout && view.getId() != R.id.keyscroll) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    break;
                }

                default:
                    break;
            }
            return true;
        }        
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.enter_password);
        
        // On extra-large screens the orientation is left to the system.
        if (ClientApp.isXlarge) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

        resources = getResources();
        
        GeneralUtils.setViewBackground(this.findViewById(R.id.enterPasswordLayout));
        // Only the image view gets the hold-timer listener.
        this.findViewById(R.id.enterPasswordImageView).setOnTouchListener(touchListener);

        titleField = findViewById(R.id.passwordTitle);
        
        requiredLayout = findViewById(R.id.passwordRequired);
        requiredText = findViewById(R.id.passwordRequired4);
        // The hint shows the same minimum length, from passcodeMinChars, that the check on the enter
        // button uses.
        String requiredText4Hint = resources.getString(R.string.passwordRequired4).replace("N1", String.valueOf(NuboParams.getInstance().passcodeMinChars));
        requiredText.setText(requiredText4Hint);
        
        expiredLayout = findViewById(R.id.passwordExpired);
        expiredLayout.setVisibility(View.INVISIBLE);
        
        errorText = findViewById(R.id.passwordError);
        
        passwordField = findViewById(R.id.passwordValue);
        // Any edit hides the error text; text that is not empty also hides the expired notice.
        passwordField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                errorText.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(s)) {
                    expiredLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        enterButton = findViewById(R.id.enterPasswordButton);
        enterButton.setOnClickListener(clickListener);

        forgetButton = findViewById(R.id.forgetPassword);
        forgetButton.setOnClickListener(clickListener);

        // The two-entry state is reset on each creation, before the extras are read.
        entryStep = 0;
        firstEntry = "";
        secondEntry =  "";
        oldPasscode = "";
        // Any extras at all switch on new-passcode mode, whether or not old_passcode or
        // expired_passcode are present.
        if (getIntent().getExtras() != null) {
            oldPasscode = getIntent().getExtras().getString("old_passcode");
            int passCodeExpired = getIntent().getExtras().getInt("expired_passcode");
            // A missing expired_passcode key reads as 0, so only an explicit 7 shows the notice.
            if (passCodeExpired == 7) {                
                expiredLayout.setVisibility(View.VISIBLE);
            }            
            newPasscodeMode = true;
        } else {
            // Without extras, passcodeActivationRequired alone decides the mode.
            newPasscodeMode = NuboParams.getInstance().passcodeActivationRequired;
        }

        // New-passcode mode shows the rules and hides the forget button; check mode does the
        // reverse and uses the enter prompt.
        if (newPasscodeMode) {
            requiredLayout.setVisibility(View.VISIBLE);
            forgetButton.setVisibility(View.INVISIBLE);
            passwordField.setHint(R.string.selectPassword);
            titleField.setText(R.string.selectPassword);
            
        } else {
            requiredLayout.setVisibility(View.INVISIBLE);
            forgetButton.setVisibility(View.VISIBLE);
            passwordField.setHint(R.string.enterPassword);
            titleField.setText(R.string.enterPassword);
        }
        
        // Safe-Flags Implementation
        if(!NuboParams.getInstance().enableScreenCapture){
        	// FLAG_SECURE keeps the window out of screenshots unless enableScreenCapture is set.
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
    
    
    @SuppressLint("NewApi")
	@Override
    public void onResume() {    	
    	super.onResume();
    	
    	if(NuboParams.getInstance().checkAntivirus)
			GeneralUtils.checkAntivirus();
    	
        // Background Fit To Screen Implementation
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // On every resume the background is replaced by the wallpaper that fitToScreen scales to
        // the current display metrics.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        WallpaperManager mgr = WallpaperManager.getInstance(getApplicationContext());
        Bitmap wallpaperBitmap = mgr.fitToScreen(displaymetrics);
        BitmapDrawable walpaperBD = new BitmapDrawable(this.getResources(), wallpaperBitmap);
        findViewById(R.id.enterPasswordLayout).setBackground(walpaperBD);
        
    	// Focus goes to the password field and the keyboard is forced open on each resume.
    	passwordField.requestFocus();
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    	
    	String traceEvent = Track.TrackEvent.EnterPasswordOnResume.toString();
        Track.getInstance().trackSession(traceEvent, 1, "EnterPassword On Resume screen");
    	LoginController.getInstance().reCheckValidation(EnterPassword.this);
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Hides the keyboard that onResume forced open.
    	imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    	
    	String traceEvent = Track.TrackEvent.EnterPasswordOnPause.toString();
        Track.getInstance().trackSession(traceEvent, 1, "EnterPassword OnPause screen");
    }
}
