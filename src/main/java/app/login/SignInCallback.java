/*
 * Handles the server reply to a sign-in request on the SignIn screen's handler. Each reply with a
 * status and message is reported to Track and checked by ParamValidator. Status 0 gives the form
 * back to the user, while any other valid status clears the authentication-required flag and
 * continues with LoginController.nuboAuthProcess. A null reply or malformed JSON opens
 * ErrorActivity, and an invalid status shows an error with a message.
 */
package app.login;

import android.view.View;
import android.view.WindowManager;

import com.taldalio.api.Track;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.SignIn;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;

public class SignInCallback extends MgmtApiCall
{
    public final SignIn signIn;
    
    public SignInCallback(final SignIn signIn, final boolean isReValidateToken, final String url, final JSONObject jobj) {
        super(isReValidateToken, url, null);
        this.signIn = signIn;
    }
    
    @Override
    public void callback(final JSONObject jsonObject) {
        this.signIn.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (jsonObject == null) {
                        GeneralUtils.startActivityForClass(SignInCallback.this.signIn, ErrorActivity.class);
                        return;
                    }
                    final int status = jsonObject.getInt("status");
                    // message is required: a reply without it throws JSONException and ends in
                    // ErrorActivity before anything is tracked.
                    final String message = jsonObject.getString("message");
                    final String event = Track.TrackEvent.SignIn.toString();
                    Track.getInstance().trackSession(event, status, message);
                    if (ParamValidator.checkStatus(status)) {
                        // Status 0 gives the form back: progress bar GONE, form layout VISIBLE,
                        // FLAG_NOT_TOUCHABLE cleared and full opacity restored.
                        if (status == 0) {
                            SignInCallback.this.signIn.progressBar.setVisibility(View.GONE);
                            SignInCallback.this.signIn.formLayout.setVisibility(View.VISIBLE);
                            SignInCallback.this.signIn.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            SignInCallback.this.signIn.rootLayout.setAlpha(1.0f);
                        }
                        else {
                            // The flag is cleared before nuboAuthProcess is called, so it is
                            // already false when that process starts.
                            LoginController.getInstance().mAuthenticationRequired = false;
                            LoginController.getInstance().nuboAuthProcess(SignInCallback.this.signIn);
                        }
                    }
                    else {
                        GeneralUtils.showErrorActivity(SignInCallback.this.signIn, "status param is not valid");
                    }
                }
                catch (JSONException ex) {
                    Log.e("client.Debugger", "checkValidation: Invalid json result from server", ex);
                    GeneralUtils.startActivityForClass(SignInCallback.this.signIn, ErrorActivity.class);
                }
            }
        });
    }
}
