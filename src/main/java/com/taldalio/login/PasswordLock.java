package com.taldalio.login;

import app.login.ParamValidator;
import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity will make the user know he is locked and cant use the app
 * because his Passcode is locked. In order to let him unlock his password
 * and use the app he can ask for an unlock email to be resent.
 */
public class PasswordLock extends NuboActivity {

    public TextView lockStatusText;
    public TextView unlockHintText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_lock);

        GeneralUtils.setViewBackground(findViewById(R.id.epMainLayout));

        lockStatusText = findViewById(R.id.lockPasswordStatusTV);
        unlockHintText = findViewById(R.id.openEmailTV);

        // A passcodeType of 1 selects the password wording; any other value selects the passcode
        // wording.
        if (NuboParams.getInstance().passcodeType == 1) {
            // Password
            lockStatusText.setText(R.string.password_lock_status);
            unlockHintText.setText(R.string.unlock_password);
        } else {
            // Passcode
            lockStatusText.setText(R.string.passcode_lock_status);
            unlockHintText.setText(R.string.unlock_passcode);
        }

        // Resend a email to unlock passcode
        findViewById(R.id.resendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activation key goes through MgmtUrls.encode before it is
                // appended to the management URL.
                String mgmtUrl = NuboParams.getInstance().getMgmtUrl() + "/resendUnlockPasswordLink?activationKey=" + MgmtUrls.encode(NuboParams.getInstance().activationKey);
                // When withService is set, the whole URL also goes through
                // MgmtUrls.withProvisioningUser.
                if (NuboParams.withService){
                    mgmtUrl = MgmtUrls.withProvisioningUser(mgmtUrl);
                }
                Handler handler = new Handler();
                // If was a success we will prompt with a dialog box saying a email was sent to that account
                MgmtApiCall mgmtApiCall = new MgmtApiCall(false, mgmtUrl, null) {

                    @Override
                    public void callback(final JSONObject jsonResponse) {

                        // The handler was made in onClick on the UI thread, so the dialog and
                        // activity starts below run there.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (jsonResponse == null) {
                                    GeneralUtils.startActivityForClass(PasswordLock.this, ErrorActivity.class);
                                    return;
                                }

                                try {
                                    // Get Status value
                                    int status = jsonResponse.getInt("status");
                                    String message = jsonResponse.getString("message");

                                    //tracking
                                    String eventName = Track.TrackEvent.UnlockPasscode.toString();
                                    Track track = Track.getInstance();
                                    track.trackSession(eventName, status, message);

                                    // Validate params before using it
                                    if (!ParamValidator.checkStatus(status)) {
                                        GeneralUtils.showErrorActivity(PasswordLock.this, "status param is not valid");
                                        return;
                                    }
                                    // Status 0 opens ErrorActivity and 1 confirms that the email
                                    // was sent. Other statuses that pass validation are ignored.
                                    switch (status) {
                                        case 0:
                                            String msg = "recived 0";
                                            Log.d("PasswordLock", msg);
                                            GeneralUtils.startActivityForClass(PasswordLock.this, ErrorActivity.class);
                                            break;
                                        case 1:
                                            msg = "recived 1";
                                            showEmailSentDialog(PasswordLock.this);
                                            Log.d("PasswordLock", msg);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (JSONException e) {
                                    Log.e("nubo.Debugger", "PasswordLock: you should never got here!", e);
                                    GeneralUtils.startActivityForClass(PasswordLock.this, ErrorActivity.class);
                                }
                            }
                        });
                    }
                };
                mgmtApiCall.start();
            }
        });
        // This runs once at creation. onResume repeats only the antivirus check and tracking.
        LoginController.getInstance().checkValidation(this, true, null);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Check antivirus if enabled
        if (NuboParams.getInstance().checkAntivirus) {
            GeneralUtils.checkAntivirus();
        }

        //Track In Resume
        final String eventName = Track.TrackEvent.PasswordLockOnResume.toString();
        Track track = Track.getInstance();
        track.trackSession(eventName, 1, "PasswordLock OnResume screen");
    }

    //Dialog that prompts the user that a Email was sent
    public void showEmailSentDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.unlock_passcode_email_sent);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        final Button dialogOKBtn = dialog.findViewById(R.id.okDialogBtn);
        dialogOKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // This method will open the Default Customer Web Page
    public void customOnClick(View view) {
        // With an empty resetPasswordCustomUrl, nothing is opened.
        if (NuboParams.getInstance().resetPasswordCustomUrl.length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(NuboParams.getInstance().resetPasswordCustomUrl));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //Track Pause
        final String eventName = Track.TrackEvent.PasswordLockOnPause.toString();
        Track track = Track.getInstance();
        track.trackSession(eventName, 1, "PasswordLock OnPause screen");
    }
}
