/*
 * Handles the server reply to a passcode reset requested from the pending-reset screen. The
 * handling is posted to the given Handler, and the reply is logged and tracked as a
 * forgot-passcode event. If ParamValidator accepts the status, status 1 or 2 restarts passcode
 * validation through LoginController; any other status shows a toast and opens ErrorActivity. A
 * null reply opens ErrorActivity, and so does a reply without an int status or a string message.
 */
package app.login;

import android.os.Handler;
import android.widget.Toast;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import com.taldalio.api.Track;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.ResetPasscodePending;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingResetCallback extends MgmtApiCall {
    public final ResetPasscodePending screen;
    public final Handler handler;

    public PendingResetCallback(ResetPasscodePending screen, boolean isReValidateToken, String url, JSONObject mgmtParams, Handler handler) {
        super(isReValidateToken, url, null);

        this.screen = screen;
        this.handler = handler;
    }

    @Override
    public void callback(JSONObject jObj) {
        // Posting runs all screen work, including the toast and any activity start, on the thread
        // of the handler's Looper rather than on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (jObj == null) {
                        GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                        return;
                    }

                    // getInt and getString throw JSONException when the key is missing or has the
                    // wrong type, which sends control to the catch below.
                    int status = jObj.getInt("status");
                    String message = jObj.getString("message");
                    Log.e("ResetPasscodePending", "status: " + status + ", message: " + message);
                    String eventName = Track.TrackEvent.ForgotPasscode.toString();
                    Track.getInstance().trackSession(eventName, status, message);
                    
                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(screen, "status param is not valid");
                        return;
                    }

                    switch(status) {
                        case 1:
                        case 2:
                            // The null third argument is the slot where SmsCodeCallback passes an
                            // invite activity class, so validation here runs with no follow-up
                            // class.
                            LoginController.getInstance().checkValidation(screen, true, null);
                            break;

                        default:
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
