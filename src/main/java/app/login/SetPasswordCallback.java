/*
 * Handles the server reply to a new-password request for the EnterPassword screen, on the
 * handler's thread. It works on the NuboParams object given to the constructor rather than
 * fetching the shared instance, and it handles only three statuses. Status 1 accepts the password
 * and moves to authentication or a second factor. Status 0 shows the server's message or the
 * internal error text. Status 2 restarts validation through LoginController, and any other valid
 * status opens ErrorActivity.
 */
package app.login;

import android.os.Handler;

import com.taldalio.api.Track;
import com.taldalio.login.EnterPassword;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;

public class SetPasswordCallback extends MgmtApiCall
{
    public final Handler handler;
    public final EnterPassword screen;
    /**
     * Session state written on success; it is the instance the caller passed in.
     */
    public final NuboParams state;

    public SetPasswordCallback(EnterPassword  screen, boolean  isReValidateToken, String url, JSONObject jobj, Handler handler, NuboParams state)
    {
        super(isReValidateToken, url, null);

        this.screen     = screen;
        this.handler    = handler;
        this.state      = state;
    }

    @Override
    public void callback(JSONObject  response)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (response == null)
                    {
                        GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                        return;
                    }

                    int status  = response.getInt("status");
                    String message = response.getString("message");
                    String trId = response.optString("trId");

                    String   event   = Track.TrackEvent.EnterPassword.toString();
                    // The event is recorded under EnterPassword, the same event the password check
                    // uses.
                    Track.getInstance().trackSession(event, status, message);

                    if (!ParamValidator.checkStatus(status))
                    {
                        GeneralUtils.showErrorActivity(screen, "status param is not valid");
                        return;
                    }

                    switch (status)
                    {
                        case 1: // password accepted
                            {
                                state.passwordValidated = true;
                                if (state.secondFactorAuthType.equals("none"))
                                    //If da mode is none ==> connect
                                    LoginController.getInstance().nuboAuthProcess(screen);
                                else
                                    // Otherwise --> 2nd factor
                                    GeneralUtils.secondFactorAuth(screen, state.secondFactorAuthType, trId);
                            }
                            break;

                        case 0: // password rejected
                        {
                            if (message.equalsIgnoreCase("Internal error"))
                            {
                                String err = screen.getResources().getString(R.string.internalError);
                                EnterPassword.showError(screen, err);
                            }
                            else
                            {
                                /* Show error message and stay in this screen */
                                EnterPassword.showError(screen, message);
                            }
                        } break;

                        case 2: // login token expired
                        {
                            // checkValidation is called with true and a null third argument, and
                            // this screen stays open.
                            LoginController.getInstance().checkValidation(screen, true, null);
                        } break;

                        // Any other status that passed validation is logged and sends the user to
                        // ErrorActivity.
                        default: //unexpected status
                            Log.e("client.Debugger", "setPassword: unexpected status: " + response.getInt("status"));
                            GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                    }
                }
                catch (JSONException ex)
                {
                    Log.e("client.Debugger", "setPassword: Invalid json result from server", ex);
                    GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                }

                // Re-enabled after every handled status and after a JSON error; the early returns
                // for a null reply and an invalid status skip it.
                screen.enterButton.setClickable(true);
            }
        });
    }
}
