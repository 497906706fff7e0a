package com.taldalio.login;

import app.login.ExistingUserCallback;
import app.network.GeneralUtils;
import app.session.ConnectionState;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

/**
 * Screen where an existing user enters the e-mail address that receives the activation link.
 */
public class ExistingUserActivation extends NuboActivity {
    public static final int DEFAULT_VALUE = 0;

    public EditText emailField;
    public TextView noEmailText;
    public Button createPlayerButton;
    public Button sendButton;
    public TextView defaultDomainText;
    public TextView warningText;
    public Handler handler = new Handler();
    /**
     * Tells whether domainSuffix is appended to the typed text. It starts false and is set in
     * onCreate and by the text watcher.
     */
    public boolean appendDomain = false;
    public String domainSuffix = "";

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.nbSendButton:
                    sendActivationLink(ExistingUserActivation.this,getEmailInput(ExistingUserActivation.this));
                    break;

                case R.id.nbCreatePlayer:
                    // Disabled before leaving so a second action cannot start; onResume enables
                    // them again.
                    setButtonsEnabled(false);
                    Intent intent = new Intent(ExistingUserActivation.this, CreatePlayer.class);
                    startActivity(intent);
                    // Finished so that going back from CreatePlayer does not return here.
                    ExistingUserActivation.this.finish();
                    break;
            }
        }
    };

    /**
     * Hides the soft keyboard if a view has the focus.
     * @param context {@link ExistingUserActivation}
     */
    public static void hideKeyboard(ExistingUserActivation context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = context.getCurrentFocus();
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Return the input value from the email field depending of whether the domain exists or not.
     * @param context {@link ExistingUserActivation}
     * @return string with the input value from the email field
     */
    public static String getEmailInput(ExistingUserActivation context) {
        String emailInput;
        if (context.appendDomain) {
            String userInputEmail = context.emailField.getText().toString();
            emailInput = userInputEmail + context.domainSuffix;

        } else {
            emailInput = context.emailField.getText().toString();
        }


        return emailInput;
    }


    /**
     * Validates the email address and sends the activation request; when Wi-Fi use is disabled
     * and required, opens the Wi-Fi disabled screen instead.
     * @param context {@link ExistingUserActivation}
     * @param emailAddress address entered by the user
     */
    public static void sendActivationLink(ExistingUserActivation context, String emailAddress) {

        NuboParams params = NuboParams.getInstance();

        // Same check as the login screen: with Wi-Fi use disabled and a connection type other than
        // 2, the Wi-Fi screen opens instead. ErrorActivity is opened if that class is absent.
        if (params.wifiDisable && (ConnectionState.getInstance().networkType != 2)) {
            try {
                Class<?> cls = Class.forName("com.taldalio.login.WifiDisableActivity");
                GeneralUtils.startActivityForClass(context, cls);
            }
            catch (ClassNotFoundException e) {
                Log.e("sendActivationLink", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                GeneralUtils.startActivityForClass(context, ErrorActivity.class);
            }
        } else {


            // The buttons are disabled first. Each validation failure below enables them again,
            // while a valid address leaves them off as the request thread runs.
            context.setButtonsEnabled(false);
            // 12 dp in pixels, for example 24 px at a density of 2.0. It becomes the field's side
            // padding when the field is marked invalid.
            int fieldPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            // Whitespace-only input counts as empty; the field is checked, as emailAddress may
            // carry the default domain.
            if (context.emailField.getText().toString().trim().isEmpty()) {
                context.showEmailError(fieldPadding, true);
            } else {

                String emailValidationError = GeneralUtils.getEmailValidationError(emailAddress);
                if (!TextUtils.isEmpty(emailValidationError)) {
                    // Padding is set after the background because replacing a background can
                    // replace the view's padding.
                    context.emailField.setBackgroundResource(R.drawable.red_rounded);
                    context.emailField.setPadding(fieldPadding, 0, fieldPadding, 0);
                    context.noEmailText.setText(emailValidationError);
                    context.noEmailText.setVisibility(View.VISIBLE);
                    context.setButtonsEnabled(true);
                } else {

                    // Computed from the final address, including any appended domain, which is the
                    // same string sent in the request.
                    String hmac = GeneralUtils.computeHmacSha1(emailAddress, params.getDeviceId());

                    // The URL built here from the address, push token, device id, hmac and
                    // other client details is given to the request thread.
                    String url = MgmtUrls.activateUrl(emailAddress, params.pushToken, params.getDeviceId(), params.subscriberId, hmac, "Y", ClientApp.versionName, GeneralUtils.getDeviceName(), params.hideNuboAppPackageName, null);

                    Thread activateRequestThread = new ExistingUserCallback(context, true, url, null, params, emailAddress, fieldPadding);
                    activateRequestThread.start();
                }
            }

        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.existing_user_activation);

        // Set up touch listener for non-text box views to hide keyboard.
        setupUI(findViewById(R.id.nuboUserLayout));

        // Background Fit To Screen Implementation
        GeneralUtils.setViewBackground(this.findViewById(R.id.nuboUserLayout));

        // xlarge Orientation Implementation
        if (ClientApp.isXlarge) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        noEmailText = findViewById(R.id.nbNoEmailTextView);
        emailField = findViewById(R.id.nuWorkEmail);
        createPlayerButton = findViewById(R.id.nbCreatePlayer);
        sendButton = findViewById(R.id.nbSendButton);
        GeneralUtils.setViewBackground(this.findViewById(R.id.nuboUserLayout));
        createPlayerButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        defaultDomainText = findViewById(R.id.nbDefaultDomain);
        warningText = findViewById(R.id.nbWarningTransmitted);

        // This resource flag removes the create button.
        if (getResources().getBoolean(R.bool.createuserdisable))
            createPlayerButton.setVisibility(View.GONE);


        // The keyboard's Done action hides the keyboard and then does what the send button does.
        // Other actions are left to the default handling.
        emailField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(ExistingUserActivation.this);
                    sendActivationLink(ExistingUserActivation.this,getEmailInput(ExistingUserActivation.this));

                    return true;
                }
                return false;
            }
        });

        if (!NuboParams.getInstance().enableScreenCapture) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }


        // With a null or empty default domain, input is always used as typed and the watcher below
        // is never added.
        if (NuboParams.getInstance().defaultDomain == null || NuboParams.getInstance().defaultDomain.length() <= 0) {
            appendDomain = false;
            defaultDomainText.setVisibility(View.INVISIBLE);

        } else {
            appendDomain = true;
            domainSuffix = "@" + NuboParams.getInstance().defaultDomain;
            defaultDomainText.setText(domainSuffix);

            if (NuboParams.getInstance().showDefaultDomain) {
                defaultDomainText.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = emailField.getLayoutParams();
                // The email field is narrowed by 120 dp to make room for the visible domain text.
                int emailFieldEndMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
                layoutParams.width -= emailFieldEndMargin;
                emailField.setLayoutParams(layoutParams);
            } else {
                defaultDomainText.setVisibility(View.GONE);
            }

            if (warningText != null) {
                String message = getResources().getString(R.string.warningTransmitted);
                // The overload with flags exists from API 24; older versions use the one-argument
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    warningText.setText(Html.fromHtml(message, Html.FROM_HTML_OPTION_USE_CSS_COLORS));
                }
                else {
                    warningText.setText(Html.fromHtml(message));
                }
            }

            emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable newText) {
                    // Text containing "@" is taken as a full address, so the suffix is dropped and
                    // its label hidden. Removing the "@" restores both.
                    if (newText.toString().contains("@")) {
                        if(NuboParams.getInstance().showDefaultDomain) {
                            defaultDomainText.setVisibility(View.INVISIBLE);
                        }
                        appendDomain = false;
                    } else {
                        if(NuboParams.getInstance().showDefaultDomain) {
                            defaultDomainText.setVisibility(View.VISIBLE);
                        }
                        appendDomain = true;
                    }
                }

            });
        }
    }



    /**
     * OnResume method.
     * Sets the button in enable mode, and verifies Antivirus and sends tracking about the resume process.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A send or a move to CreatePlayer may have left the buttons disabled, so every resume
        // enables them again.
        setButtonsEnabled(true);

        if (NuboParams.getInstance().checkAntivirus) {
            GeneralUtils.checkAntivirus();
        }

        String traceEvent = Track.TrackEvent.ExisitingUserOnResume.toString();
        Track.getInstance().trackSession(traceEvent, 1, "ExistingUserActivation OnResume screen");
    }

    /**
     * Enables or disables the send and create-player buttons.
     * @param enabled  Value to change state the button to clickable, or not.
     */
    public void setButtonsEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
        createPlayerButton.setEnabled(enabled);
    }

    /**
     * Marks the email field as invalid and shows the empty-field or invalid-address message.
     * @param fieldPadding horizontal padding of the email field in pixels
     * @param isEmpty Boolean to indicated if the field is empty or not.
     */
    public final void showEmailError(int fieldPadding, boolean isEmpty) {
        emailField.setBackgroundResource(R.drawable.red_rounded);
        emailField.setPadding(fieldPadding, 0, fieldPadding, 0);
        noEmailText.setText(isEmpty ? R.string.emptyField : R.string.invalidEmail);
        noEmailText.setVisibility(View.VISIBLE);
        setButtonsEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        String traceEvent = Track.TrackEvent.ExisitingUserOnPause.toString();
        Track.getInstance().trackSession(traceEvent, 1, "ExistingUserActivation OnPause screen");
    }

    /**
     * Makes every non-text view of the hierarchy hide the keyboard when touched.
     * @param view root of the view hierarchy
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // EditTexts are skipped so touching them keeps the keyboard open. This runs once from
            // onCreate, so views added later get no listener.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(ExistingUserActivation.this);
                    // Returning false lets the touched view still handle the event.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
}
