/*
 * Handles a management server reply for the ActiveSession screen on the handler's thread and moves
 * the login flow on. A valid status of 1 opens NuboClientActivity, and any other valid status
 * opens ErrorActivity. A status that fails ParamValidator shows an error with a message. Every
 * path ends by finishing the screen.
 */
package app.login;

import android.os.Handler;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.ActiveSession;
import com.taldalio.login.ErrorActivity;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;

public class ActiveSessionCallback extends MgmtApiCall
{
    public final Handler handler;
    public final ActiveSession screen;
    
    public ActiveSessionCallback(final ActiveSession screen, final boolean isReValidateToken, final String url, final JSONObject jobj, final Handler handler) {
        super(isReValidateToken, url, null);
        this.screen = screen;
        this.handler = handler;
    }
    
    @Override
    public void callback(final JSONObject jsonObject) {
        // The reply is handled through handler.post, so the screen and the activities it starts
        // are touched on the handler's thread, not on the thread that delivered the reply.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // disconnect is cleared before the reply is even checked, so it is false after
                // every outcome, including a null reply.
                NuboParams.getInstance().disconnect = false;
                // showError stays true for a null reply or for a missing status or message, and
                // that sends the user to ErrorActivity below.
                boolean showError = true;
                if (jsonObject != null) {
                    try {
                        final int status = jsonObject.getInt("status");
                        final String message = jsonObject.getString("message");
                        if (!ParamValidator.checkStatus(status)) {
                            GeneralUtils.showErrorActivity(ActiveSessionCallback.this.screen, "status param is not valid");
                            // This path finishes the screen itself, because the return skips the
                            // finish at the end.
                            ActiveSessionCallback.this.screen.finish();
                            return;
                        }
                        NuboParams.getInstance();
                        Log.i("ActiveSession", "closeOtherSessions. status: " + status + ", message: " + message);
                        switch (status) {
                            case 1: {
                                GeneralUtils.startActivityForClass(ActiveSessionCallback.this.screen, NuboClientActivity.class);
                                break;
                            }
                            default: {
                                GeneralUtils.startActivityForClass(ActiveSessionCallback.this.screen, ErrorActivity.class);
                                break;
                            }
                        }
                        showError = false;
                    }
                    catch (JSONException ex) {
                        Log.e("client.Debugger", "otpAuth: you should never got here!", ex);
                    }
                }
                if (showError) {
                    GeneralUtils.startActivityForClass(ActiveSessionCallback.this.screen, ErrorActivity.class);
                }
                ActiveSessionCallback.this.screen.finish();
            }
        });
    }
}
