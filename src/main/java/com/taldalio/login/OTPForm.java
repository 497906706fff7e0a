/*
 * Drives the one-time-code step of login. onCreate reads otpType and otpTimeout from the shared
 * NuboParams, wires the buttons and ends by calling requestOtp, which either builds a local TOTP
 * secret for TotpSetupCallback or asks the management API to send a code. A status 1 reply starts
 * countdownTask, which reposts itself each second on the shared handler and calls
 * showSecurityDialog once the clock-based remaining time reaches zero. Submitting a code passes it
 * to OtpAuthCallback, and showError restores the form for another try. onPause stops the tick
 * chain, and onResume restarts it while timerRunning is still true.
 */
package com.taldalio.login;

import app.image.WallpaperManager;
import app.login.OtpAuthCallback;
import app.login.OtpConfirmListener;
import app.login.OtpDismissListener;
import app.login.ParamValidator;
import app.login.TotpSetupCallback;
import app.network.GeneralUtils;
import app.session.ConnectionState;
import app.session.MgmtApiCall;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.io.BaseEncoding;
import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a one-time code. An otpType of 0 means a TOTP secret is generated locally, the
 * reset button is shown and no countdown runs. Any other value requests a code from the management
 * API and counts down otpTimeout, after which the security dialog replaces input.
 */
public class OTPForm extends NuboActivity {

    public Resources resources;
    public Dialog dialog = null;
    public EditText otpValue;
    public TextView errorText;
    public TextView timeOutText;
    public Button otpButton;
    public ProgressBar progressBar;
    public Button cancelButton;
    public Button resetButton;
    /**
     * The countdown is posted and removed only through this one handler: in countdownTask, the
     * status 1 path, onResume, onPause and showSecurityDialog. Because of that, one
     * removeCallbacks call here cancels any pending tick.
     */
    public Handler handler = new Handler();
    /**
     * Wall-clock millis when the current countdown began. It is not reset on pause, so time spent
     * paused still counts against the timeout.
     */
    public long startTime;
    public static final int STATUS_OK = 0;
    /**
     * Number of codes submitted since the last successful resend. It goes up before each
     * OtpAuthCallback and is set back to 0 when a new code is issued.
     */
    public int attemptCount = 0;
    /**
     * Overwritten in onCreate by NuboParams.otpTimeout before any countdown reads it.
     */
    public int timeoutSeconds = 90;
    /**
     * Counts ticks of countdownTask. The displayed time is computed from startTime, not from this
     * counter.
     */
    public int elapsedSeconds = 0;
    /**
     * Set by a status 1 reply and cleared at timeout. onPause leaves it set so onResume knows to
     * resume ticking.
     */
    public boolean timerRunning;
    /**
     * False for otpType 0. In that case updateCountdownText hides the timer text and a status 1
     * reply starts no countdown.
     */
    public boolean timerEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_form);

        // On extra-large screens the orientation is left for the system to choose rather than
        // fixed.
        if (ClientApp.isXlarge) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        resources = getResources();

        GeneralUtils.setViewBackground(findViewById(R.id.otpLayout));

        // Must run before the updateCountdownText call below, which reads timerEnabled to decide
        // whether to show the timer at all.
        if (NuboParams.getInstance().otpType == 0) {
            timerEnabled = false;
        }

        errorText = findViewById(R.id.otpError);
        errorText.setVisibility(View.INVISIBLE);

        timeoutSeconds = NuboParams.getInstance().otpTimeout;
        timeOutText = findViewById(R.id.otpTimeOutMsg);
        // Shows the full timeout before any request, e.g. 60 when otpTimeout is 60. With otpType 0
        // the text is blanked and hidden instead.
        updateCountdownText(timeoutSeconds);

        otpButton = findViewById(R.id.otpButton);
        otpButton.setOnClickListener(clickListener);
        otpValue = findViewById(R.id.otpValue);

        progressBar = findViewById(R.id.checkProgress);

        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(clickListener);

        // The reset button is wired only in the otpType 0 case. The null check lets a
        // layout without resetOTP pass.
        if (NuboParams.getInstance().otpType == 0) {
            resetButton = findViewById(R.id.resetOTP);
            if (resetButton != null) {
                resetButton.setVisibility(View.VISIBLE);
                resetButton.setOnClickListener(clickListener);
            }
        }

        if (!NuboParams.getInstance().enableScreenCapture) {
            // disable screenshot in recent apps
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // set fields visible
        otpValue.setVisibility(View.VISIBLE);
        // inputlayout01 is removed from the layout, leaving otpValue as the visible entry field.
        RelativeLayout inputlayout01 = findViewById(R.id.inputlayout01);
        inputlayout01.setVisibility(View.GONE);

        otpValue.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hide error message when the user enter something in the value field.
                if (!TextUtils.isEmpty(s)) {
                    errorText.setVisibility(View.INVISIBLE);
                }
            }
        });

        // request OTP
        requestOtp();
    }

    /**
     * When wifiDisable is set and the connection state is anything but 2, no request is sent.
     * WifiDisableActivity is loaded by name, and ErrorActivity is the fallback if that class
     * cannot be found. With otpType 0 and canSetOtpToken false, nothing is requested.
     */
    public final void requestOtp() {
        final NuboParams parameters = NuboParams.getInstance();

        if (parameters.wifiDisable && ConnectionState.getInstance().networkType != 2){
            try {
                GeneralUtils.startActivityForClass(this, Class.forName("com.taldalio.login.WifiDisableActivity"));
            } catch (ClassNotFoundException e) {
                Log.e("OTPForm", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                GeneralUtils.startActivityForClass(this, ErrorActivity.class);
            }
            return;
        } else {
            String url;

            if (parameters.otpType == 0) {

                if (parameters.canSetOtpToken) {
                    // generate a TOTP secret
                    SecureRandom secureRandom = GeneralUtils.getSecurityProvider().getSecureRandom();

                    // 32 random bytes make a 256-bit secret. Guava's padded base32 turns it into
                    // 52 characters plus 4 '=' pads, 56 in all.
                    byte[] randomBytes = new byte[32];
                    secureRandom.nextBytes(randomBytes);
                    String secret = BaseEncoding.base32().encode(randomBytes);

                    // The secret is sent in the checkOtpAuthUrl form together with loginToken.
                    // TotpSetupCallback also receives the raw secret alongside the URL.
                    url = MgmtUrls.checkOtpAuthUrl(NuboParams.getInstance().loginToken,secret);
                    Handler handler = new Handler();
                    (new TotpSetupCallback(this, true, url, null, handler,secret)).start();
                }

            } else {
                // For any otpType other than 0, the server is asked to issue a fresh code tied to
                // loginToken.
                url = MgmtUrls.resendOtpCodeUrl(parameters.loginToken);
                // Created on the thread running requestOtp, the UI thread when called from
                // onCreate. The reply's view updates are posted here instead of running on the
                // thread that delivers callback.
                final Handler responseHandler = new Handler();
                (new MgmtApiCall(true, url, null) {

                    @Override
                    public void callback(final JSONObject jsonResponse) {
                        responseHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The pending flag is cleared and submit re-enabled before any
                                // branch runs, so every outcome, including the error redirects,
                                // leaves them reset.
                                NuboParams.getInstance().otpRequestPending = false;
                                OTPForm.this.otpButton.setClickable(true);
                                if (jsonResponse == null) {
                                    GeneralUtils.startActivityForClass(OTPForm.this, ErrorActivity.class);
                                    return;
                                }

                                try {
                                    // Both fields are required. A reply missing either one throws
                                    // JSONException and lands in ErrorActivity, even when status
                                    // is 1.
                                    int status = jsonResponse.getInt("status");
                                    String message = jsonResponse.getString("message");

                                    // Validate params before using it
                                    if (!ParamValidator.checkStatus(status)) {
                                        GeneralUtils.showErrorActivity(OTPForm.this, "status param is not valid");
                                        return;
                                    }

                                    // Status 0 shows the server's own message and hides the timer
                                    // text; showError also empties the input.
                                    if (status == 0) {
                                        showError(OTPForm.this, message);
                                        OTPForm.this.timeOutText.setVisibility(View.INVISIBLE);
                                    } else if (status == 1) {
                                        // A new code resets both counters. For example, after
                                        // three wrong tries attemptCount returns to 0.
                                        OTPForm.this.elapsedSeconds = 0;
                                        OTPForm.this.attemptCount = 0;
                                        if (OTPForm.this.timerEnabled) {
                                            // (Re)start the countdown
                                            OTPForm.this.handler.removeCallbacks(OTPForm.this.countdownTask);
                                            // Removing the pending tick first keeps a single tick
                                            // chain when a resend arrives mid-countdown. The first
                                            // new tick fires one second after the fresh startTime.
                                            OTPForm.this.timerRunning = true;
                                            OTPForm.this.startTime = System.currentTimeMillis();
                                            OTPForm.this.handler.postDelayed(OTPForm.this.countdownTask, 1000);
                                            OTPForm.this.timeOutText.setVisibility(View.VISIBLE);
                                        }
                                        // Shows the full timeout at once (e.g. 90), or blanks the
                                        // text when timerEnabled is false.
                                        OTPForm.this.updateCountdownText(OTPForm.this.timeoutSeconds);
                                        // The keyboard is forced open so the new code can be typed
                                        // right away.
                                        InputMethodManager imm = (InputMethodManager) OTPForm.this.getSystemService(INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                    } else if (status == 10) {
                                        // Status 10 shows the invalidPhoneNumber string instead of
                                        // the server message. Valid statuses other than 0, 1 and
                                        // 10 change nothing beyond the re-enabled button.
                                        showError(OTPForm.this, OTPForm.this.getResources().getString(R.string.invalidPhoneNumber));
                                        OTPForm.this.timeOutText.setVisibility(View.INVISIBLE);
                                    }
                                } catch (JSONException e) {
                                    Log.e("nubo.Debugger", "otpAuth: you should never got here!", e);
                                    GeneralUtils.startActivityForClass(OTPForm.this, ErrorActivity.class);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Remaining time is timeoutSeconds minus whole seconds since startTime, so a late tick doesn't
     * stretch the countdown. For example, a 90 s timeout with 30,500 ms elapsed gives 30 by
     * integer division, so 60 is shown. At zero or below, the text is cleared, the flag dropped
     * and the security dialog shown. The chain then ends because no further post is made.
     */
    public Runnable countdownTask = new Runnable() {

        @Override
        public void run() {

            // Stops a tick that was still queued after timerRunning was cleared.
            if (!timerRunning) {
                return;
            }

            elapsedSeconds++;
            long remainingSeconds = timeoutSeconds - ((System.currentTimeMillis() - startTime) / 1000);

            if (remainingSeconds > 0) {
                updateCountdownText((int) remainingSeconds);
                handler.postDelayed(countdownTask, 1000);
            } else {
                timeOutText.setText("");
                timerRunning = false;
                showSecurityDialog(OTPForm.this);
            }
        }
    };

    /**
     * Replaces the &1 token in otpTimeOut with the seconds and renders the result as HTML; for
     * example, 45 puts "45" where &1 was. With timerEnabled false, it blanks and hides the view
     * whatever seconds is.
     */
    public final void updateCountdownText(int seconds) {
        if (!timerEnabled) {
            timeOutText.setText("");
            timeOutText.setVisibility(View.INVISIBLE);
            return;
        }

        String otpTimeOutText = getString(R.string.otpTimeOut).replace("&1", String.valueOf(seconds));

        // update messages for API change of fromHtml()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The CSS-colour flag needs Android N or later, so older versions fall back to the
            // single-argument fromHtml.
            timeOutText.setText(Html.fromHtml(otpTimeOutText, Html.FROM_HTML_OPTION_USE_CSS_COLORS));
        } else {
            timeOutText.setText(Html.fromHtml(otpTimeOutText));
        }
    }

    /**
     * Handles clicks on the OTP, cancel and reset buttons.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.otpButton: {
                    String value = otpValue.getText().toString();

                    // An empty field is ignored: no request is sent and the button stays
                    // clickable.
                    if (value.length() > 0) {
                        // Blocks a second tap from sending a duplicate check. showError and the
                        // resend reply both re-enable it.
                        otpButton.setClickable(false);
                        // Let's hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                        final OTPForm activity = OTPForm.this;

                        NuboParams parameters = NuboParams.getInstance();

                        if (parameters.wifiDisable && ConnectionState.getInstance().networkType != 2 ) {
                            try {
                                GeneralUtils.startActivityForClass(activity, Class.forName("com.taldalio.login.WifiDisableActivity"));
                            } catch (ClassNotFoundException e) {
                                Log.e("OTPForm", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                                GeneralUtils.startActivityForClass(activity, ErrorActivity.class);
                            }
                            return;
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            // Counted before the request goes out, so attemptCount includes the
                            // attempt still in flight.
                            ++attemptCount;
                            // The typed code goes into the same checkOtpAuthUrl form used for TOTP
                            // setup, paired with loginToken.
                            final String url = MgmtUrls.checkOtpAuthUrl(NuboParams.getInstance().loginToken, value);
                            Handler requestHandler = new Handler();
                            (new OtpAuthCallback(OTPForm.this, true, url, null, requestHandler)).start();
                        }
                    }
                    break;
                }
                case R.id.btnCancel: {
                    // Cancel sets cancelOtp, restarts the login flow through LoginController and
                    // closes this form.
                    NuboParams.getInstance().cancelOtp = true;
                    LoginController.getInstance().nuboAuthProcess(OTPForm.this);
                    OTPForm.this.finish();
                    break;
                }
                case R.id.resetOTP: {
                    // ResetPasscodePending chooses its message from these two flags. resetBiometric
                    // false with resetOtp true selects resetOTPSent.
                    NuboParams.getInstance().resetBiometric = false;
                    NuboParams.getInstance().resetOtp = true;
                    // ForgotPasscode is started without finishing this form, so the form stays on
                    // the back stack beneath it.
                    Intent intent = new Intent(OTPForm.this, ForgotPasscode.class);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * Clears the typed value, shows the message in errorText, re-enables submit and logs the text.
     * The resend reply uses it for statuses 0 and 10.
     */
    public static void showError(OTPForm otpForm, String message) {
        otpForm.otpValue.setText("");
        otpForm.errorText.setVisibility(View.VISIBLE);
        otpForm.errorText.setText(message);
        otpForm.otpButton.setClickable(true);
        Log.e("OTPForm", "displayError: " + message);
    }

    /**
     * Reached from countdownTask once the remaining time hits zero.
     */
    public static void showSecurityDialog(OTPForm otpForm) {
        // Remove all message and callback from countdown
        otpForm.handler.removeCallbacks(otpForm.countdownTask);

        // Let's hide keyboard
        InputMethodManager imm = (InputMethodManager) otpForm.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(otpForm.getWindow().getCurrentFocus().getWindowToken(), 0);

        // Hide all texts
        otpForm.errorText.setVisibility(View.INVISIBLE);
        otpForm.otpValue.setText("");
        otpForm.otpValue.setText("");

        // The dialog is stored in otpForm.dialog. setCancelable(false) keeps back presses and
        // outside taps from dismissing it, so only the OtpDismissListener and OtpConfirmListener
        // buttons handle it.
        otpForm.dialog = new Dialog(otpForm);
        otpForm.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        otpForm.dialog.setContentView(R.layout.dialog_security);
        otpForm.dialog.setCancelable(false);
        final Button dialogOKBtn = otpForm.dialog.findViewById(R.id.okDialogBtn);
        dialogOKBtn.setOnClickListener(new OtpDismissListener(otpForm));
        final Button dialogCancelBtn = otpForm.dialog.findViewById(R.id.cancelDialogBtn);
        dialogCancelBtn.setOnClickListener(new OtpConfirmListener(otpForm));
        otpForm.dialog.show();
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();

        // Start by checking antivirus validation
        if (NuboParams.getInstance().checkAntivirus) {
            GeneralUtils.checkAntivirus();
        }

        // Background wallpaper
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        Bitmap resizedBitmap = wallpaperManager.fitToScreen(metrics);
        BitmapDrawable background = new BitmapDrawable(getResources(), resizedBitmap);
        final View otpLayout = findViewById(R.id.otpLayout);
        otpLayout.setBackground(background);

        // Focus plus a forced keyboard puts the user straight into the code field.
        otpValue.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        LoginController.getInstance().reCheckValidation(this);

        // Uses post rather than postDelayed so the text catches up at once. Because startTime kept
        // running, leaving at 50 s remaining for 20 s resumes at 30. A pause longer than the
        // remaining time opens the security dialog on this first tick.
        if (timerRunning) {
            handler.post(countdownTask);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops ticks while the form is hidden. timerRunning stays true, so onResume can pick the
        // countdown back up.
        handler.removeCallbacks(countdownTask);

        // Let's hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
