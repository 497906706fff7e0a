/*
 * Handles the reply to a forgot-passcode request on a given handler and chooses the next screen
 * from its status. The status is tracked, then range-checked with ParamValidator. Status 1 leads
 * to SMS code entry or a pending screen, depending on the session's smsActivation flag. Status 2
 * hands control to LoginController.checkValidation. Every other valid status shows a toast and the
 * error screen. A null reply or missing fields also end on the error screen.
 */
package app.login;

import android.os.Handler;
import android.widget.Toast;

import com.taldalio.api.Track;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.ForgotPasscode;
import com.taldalio.login.LoginController;
import com.taldalio.login.ResetPasscodePending;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;

/**
 * Callback for forgotPasscode API call
 */
public class ForgotPasscodeCallback extends MgmtApiCall {
    public final ForgotPasscode passcodeScreen;
    public final Handler        handler;

    public ForgotPasscodeCallback(
            ForgotPasscode forgotPasscode, boolean isReValidateToken, String url,
            JSONObject jsonObject, Handler handler) {
        super(isReValidateToken, url, null);
        this.passcodeScreen = forgotPasscode;
        this.handler        = handler;
    }

    @Override
    public void callback(final JSONObject jsonObject) {
        // Posted to the supplied handler because the work starts activities and shows a toast.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (jsonObject == null) {
                        GeneralUtils.startActivityForClass(passcodeScreen, ErrorActivity.class);
                        return;
                    }
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    
                    Track.TrackEvent event = Track.TrackEvent.ForgotPasscode;
                    // Tracking happens before validation, so even statuses that checkStatus
                    // rejects are recorded.
                    Track.getInstance().trackSession(event.toString(), status, message);

                    // Statuses outside -10 to 301 go to a dedicated error activity instead of the
                    // switch.
                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(
                              passcodeScreen, "status param is not valid");
                        return;
                    }
                    // Set by every branch that breaks, so the single launch after the switch
                    // always has a target.
                    Class<?> nextActivity;

                    switch (status) {
                        // The reset was accepted. With SMS activation the reset is marked pending
                        // before the code entry screen opens.
                        case 1:
                            //2 cases: with sms and without
                            if (NuboParams.getInstance().smsActivation) {
                                // Go to forgot passcode SMS screen
                                NuboParams session = NuboParams.getInstance();
                                session.resetPasscodePending = true;
                                nextActivity = SMSEnterCode.class;
                            } else {
                                // Go to forgot passcode pending screen
                                nextActivity = ResetPasscodePending.class;
                            }
                            break;

                        case 2:
                            // Status 2 re-runs validation through LoginController and returns,
                            // skipping the shared activity launch below.
                            LoginController.getInstance().checkValidation(passcodeScreen, true, null);
                            return;

                        default:
                            // Covers every other valid status, for example 0 or 3: the user sees a
                            // toast and then the error screen.
                            Toast.makeText(passcodeScreen,
                                  "Failed to reset the passcode, please try again",
                                  Toast.LENGTH_LONG).show();
                            nextActivity = ErrorActivity.class;
                            break;
                    }
                    // Shared launch for the status 1 and default branches.
                    GeneralUtils.startActivityForClass(passcodeScreen, nextActivity);
                } catch (JSONException e) {
                    // Covers a missing or mistyped status or message in the reply.
                    Log.e("nubo.Debugger", "checkValidation: Invalid json result", e);
                    GeneralUtils.startActivityForClass(passcodeScreen, ErrorActivity.class);
                }
            }
        });
    }
}
