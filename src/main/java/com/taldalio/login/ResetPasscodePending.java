/*
 * Shows the pending-reset screen with the getVaId value and a message chosen from the
 * resetBiometric and resetOtp flags, and lets the user cancel the pending reset. The cancel button
 * disables itself and, unless the wifiDisable gate redirects to WifiDisableActivity, sends
 * cancelResetPasscodeUrl built from the activation key through PendingResetCallback. onResume
 * re-enables the button and reruns the login validation check, so returning to this screen lets
 * the user try again.
 */
package com.taldalio.login;

import app.network.GeneralUtils;
import app.session.ConnectionState;
import app.session.MgmtUrls;
import app.session.NuboParams;
import app.login.PendingResetCallback;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

/**
 * Pending reset passcode message
 *
 */
public class ResetPasscodePending extends NuboActivity {
    public Button cancelButton;

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_passcode_wait);

        GeneralUtils.setViewBackground(findViewById(R.id.resetPasscodeWaitRelativeLayout));

        if (ClientApp.isXlarge){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        TextView emailTV = findViewById(R.id.activationEmailTextViewEmail);

        cancelButton = findViewById(R.id.resetPasscodeCancelBtnBtn);

        String email = NuboParams.getInstance().getVaId();

        emailTV.setText(email);
        cancelButton.setOnClickListener(cancelClickListener);

        // resetBiometric takes precedence over resetOtp. When neither is set, the layout's
        // default text stays.
        if (NuboParams.getInstance().resetBiometric) {
            TextView textEmailTV = findViewById(R.id.activationTextViewEmail);
            textEmailTV.setText(getResources().getString(R.string.resetBiometricent));
        }else if (NuboParams.getInstance().resetOtp){
            TextView textEmailTV = findViewById(R.id.activationTextViewEmail);
            textEmailTV.setText(getResources().getString(R.string.resetOTPSent));
        } else {
            return;
        }

    }

    /**
     * cancelClickListener
     */
    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.resetPasscodeCancelBtnBtn: {
                    // Disabled before the request so repeated taps send only one cancel. onResume
                    // turns it back on.
                    cancelButton.setClickable(false);
                    resetPasscodeCall();
                    break;
                }
            }
        }

        private void resetPasscodeCall() {
            String activationKey = NuboParams.getInstance().activationKey;
            // The cancel URL is built from the stored activationKey and is logged in full at error
            // level.
            String urlReset = MgmtUrls.cancelResetPasscodeUrl(activationKey);
            Log.e("ResetPasscodePending", "resetPasscodeCall: " + urlReset);

            NuboParams nuboParams = NuboParams.getInstance();

            // With wifiDisable set and networkType other than 2, no cancel request is sent.
            // WifiDisableActivity is loaded by name, and ErrorActivity covers a missing class.
            if (nuboParams.wifiDisable && ConnectionState.getInstance().networkType != 2 ) {
                try {
                    GeneralUtils.startActivityForClass(ResetPasscodePending.this, Class.forName("com.taldalio.login.WifiDisableActivity"));
                } catch (ClassNotFoundException e) {
                    Log.e("resetPasscodeCall", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                    GeneralUtils.startActivityForClass(ResetPasscodePending.this, ErrorActivity.class);
                }
            } else {
                // Handler created on the UI thread during the click, passed with this activity and
                // the cancel URL to PendingResetCallback.
                Handler handler = new Handler();
                (new PendingResetCallback(ResetPasscodePending.this, false, urlReset, null, handler)).start();
            }

        }
    };

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-enables a button left disabled by an earlier tap, for example after returning from
        // WifiDisableActivity or ErrorActivity.
        cancelButton.setClickable(true);

        LoginController.getInstance().checkValidation(this, true, null);

        // Check antivirus if enabled
        if (NuboParams.getInstance().checkAntivirus) {
            GeneralUtils.checkAntivirus();
        }
    }
}
