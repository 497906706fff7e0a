/*
 * Handles the server's reply to a passcode reset started from the SMS code screen, running the
 * work on the given Handler. The reply is tracked as a forgot-passcode event and its status is
 * checked with ParamValidator. Status 1 or 2 sends the user back to passcode validation through
 * LoginController, and any other status shows a failure toast and opens ErrorActivity. The steps
 * match PendingResetCallback, except that the reply is not logged and the screen is SMSEnterCode.
 */
package app.login;

import android.os.Handler;
import android.widget.Toast;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import com.taldalio.api.Track;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsResetCallback extends MgmtApiCall {
    public final SMSEnterCode screen;
    public final Handler handler;

    public SmsResetCallback(SMSEnterCode screen, boolean isReValidateToken, String url, JSONObject mgmtParams, Handler handler) {
        super(isReValidateToken, url, null);

        this.screen = screen;
        this.handler = handler;
    }

    @Override
    public void callback(JSONObject jObj) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (jObj == null) {
                        GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                        return;
                    }

                    // A reply without an int status or a string message throws JSONException, and
                    // the catch below then opens ErrorActivity.
                    int status = jObj.getInt("status");
                    String message = jObj.getString("message");
                    String eventName = Track.TrackEvent.ForgotPasscode.toString();
                    Track.getInstance().trackSession(eventName, status, message);
                    
                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(screen, "status param is not valid");
                        return;
                    }

                    switch(status) {
                        case 1:
                        case 2:
                            // Both accepted statuses take the same path, and the null third
                            // argument means no follow-up activity class is passed to validation.
                            LoginController.getInstance().checkValidation(screen, true, null);
                            break;

                        default:
                            // The toast uses the SMS screen as its context and is raised just
                            // before ErrorActivity opens.
                            Toast.makeText(screen, "Failed to reset the passcode, please try again", Toast.LENGTH_LONG).show();
                            GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                            break;
                    }

                } catch (JSONException e) {
                    Log.e("nubo.Debugger", "checkValidation: Invalid json result", e);
                    GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                }
            }
        });
    }
}
