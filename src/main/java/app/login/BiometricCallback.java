/*
 * Handles the server reply to a biometric check for the BiometricLogin screen, on the handler's
 * thread. Status 1 clears disconnect, marks biometrics as validated and hands the screen to
 * LoginController to continue authentication. A null reply, a JSON error or any other valid status
 * opens ErrorActivity, and an invalid status shows an error with a message. The screen itself is
 * not finished here.
 */
package app.login;

import android.os.Handler;
import android.view.View;

import com.taldalio.login.BiometricLogin;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;

public class BiometricCallback extends MgmtApiCall
{
    public final Handler handler;
    public final BiometricLogin screen;
    
    public BiometricCallback(final BiometricLogin screen, final boolean isReValidateToken, final String url, final JSONObject jobj, final Handler handler) {
        super(isReValidateToken, url, null);
        this.screen = screen;
        this.handler = handler;
    }
    
    @Override
    public void callback(final JSONObject jsonObject) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Hidden before any branch, so it is also hidden for a null reply.
                BiometricCallback.this.screen.progressBar.setVisibility(View.INVISIBLE);
                if (jsonObject == null) {
                    GeneralUtils.startActivityForClass(BiometricCallback.this.screen, ErrorActivity.class);
                    return;
                }
                try {
                    final int status = jsonObject.getInt("status");
                    // The message is read only for this log line. Even so, a reply without it
                    // throws JSONException and ends in ErrorActivity, even when the status is 1.
                    Log.e("BiometricLogin", "checkBiometric. status: " + status + " ,message: " + jsonObject.getString("message"));
                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(BiometricCallback.this.screen, "status param is not valid");
                        return;
                    }
                    final NuboParams instance = NuboParams.getInstance();
                    switch (status) {
                        case 1: {
                            // Both flags are set before nuboAuthProcess is called, so they already
                            // hold when it runs.
                            instance.disconnect = false;
                            instance.biometricValidated = true;
                            LoginController.getInstance().nuboAuthProcess(BiometricCallback.this.screen);
                            return;
                        }
                        default: {
                            GeneralUtils.startActivityForClass(BiometricCallback.this.screen, ErrorActivity.class);
                            break;
                        }
                    }
                }
                catch (JSONException ex) {
                    Log.e("client.Debugger", "checkBiometric: you should never got here!", ex);
                    GeneralUtils.startActivityForClass(BiometricCallback.this.screen, ErrorActivity.class);
                }
            }
        });
    }
}
