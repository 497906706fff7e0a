/*
 * Handles the server reply to a password check for the EnterPassword screen, on the handler's
 * thread, and picks the next login step from the status. Each reply is first reported to Track and
 * then checked by ParamValidator. A valid status may accept the password and go on to
 * authentication or a second factor, show an error on the same screen, record why the user or
 * device is disabled, lock the password, or ask for a new passcode. The passcode the user typed is
 * kept so a new-passcode step can carry the old one.
 */
package app.login;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.taldalio.api.Track;
import com.taldalio.login.DisableUserDevice;
import com.taldalio.login.EnterPassword;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.PasswordLock;
import com.taldalio.login.R;
import com.taldalio.login.SelectPasscode;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;

public class EnterPasswordCallback extends MgmtApiCall
{
    public final Handler handler;
    public final EnterPassword screen;
    /**
     * The passcode that was checked; status 7 hands it on as the old passcode.
     */
    public final String passcode;

    public EnterPasswordCallback(EnterPassword  screen, boolean isReValidateToken, String url, JSONObject jobj, Handler handler, String passcode)
    {
        super(isReValidateToken, url, null);

        this.screen     = screen;
        this.handler    = handler;
        this.passcode   = passcode;
    }

    @Override
    public void callback(JSONObject  response)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                NuboParams         params;
                String      message;

                if (response == null)
                {
                    GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                    return;
                }

                try
                {
                    int status  = response.getInt("status");
                    message     = response.getString("message");
                    // optString returns an empty string when trId is absent, so a reply without it
                    // still goes on; trId is used only for the second factor.
                    String trId = response.optString("trId");

                    String   event   = Track.TrackEvent.EnterPassword.toString();
                    // Tracking runs before validation, so even a status that ParamValidator
                    // rejects is recorded.
                    Track.getInstance().trackSession(event, status, message);

                    if (!ParamValidator.checkStatus(status))
                    {
                        GeneralUtils.showErrorActivity(screen, "status param is not valid");
                        return;
                    }

                    params = NuboParams.getInstance();
                    switch (status)
                    {
                        case 1: // correct password
                                params.disconnect = false;
                                params.passwordValidated = true;
                                // Only the exact string none skips the second factor. Any other
                                // value is passed to secondFactorAuth along with the transaction
                                // id.
                                if (params.secondFactorAuthType.equals("none"))
                                    //If da mode is none ==> connect
                                    LoginController.getInstance().nuboAuthProcess(screen);
                                else
                                    // Otherwise --> 2nd factor
                                    GeneralUtils.secondFactorAuth(screen, params.secondFactorAuthType, trId);
                            break;

                        case 0: // wrong password
                            String err;
                            // A case-insensitive match on Internal error shows the internal error
                            // text. Every other message is replaced by the local wrong-password
                            // text, so the server's wording is not shown here.
                            if (message.equalsIgnoreCase("Internal error"))
                                err = screen.getResources().getString(R.string.internalError);
                            else
                                err = screen.getString(R.string.wrongPassword);

                        /* Show error message and stay in this screen */
                        EnterPassword.showError(screen, err);
                        break;

                    case 5:
                    case 6:
                    {
                        // disableStatus holds the status itself, 5 or 6. orgName is updated only
                        // for 6, so with 5 it keeps its previous value.
                        params.disableStatus = status;
                        params.adminName    = response.optString("adminName");
                        params.adminEmail  = response.optString("adminEmail");
                        if (status == 6)
                            params.orgName  = response.optString("orgName");

                        GeneralUtils.startActivityForClass(screen, DisableUserDevice.class);

                    } break;

                    // Status 4 opens PasswordLock; nothing is stored in params for it.
                    case 4:
                        GeneralUtils.startActivityForClass(screen, PasswordLock.class);
                        break;

                    case 7: // the user has to choose a new password
                    {
                        // With passcodeType 1 this screen switches in place to new-passcode mode and
                        // keeps the old passcode on the activity. Otherwise SelectPasscode gets it
                        // under "old_passcode".
                        if (NuboParams.getInstance().passcodeType == 1)
                        {
                            screen.newPasscodeMode    = true;     // new posscode mode
                            screen.enterButton.setClickable(true);
                            screen.passwordField.setText("");
                            screen.expiredLayout.setVisibility (View.VISIBLE);
                            screen.requiredLayout.setVisibility(View.VISIBLE);
                            screen.passwordField.setHint (R.string.selectPassword);
                            screen.titleField   .setText (R.string.selectPassword);

                            screen.oldPasscode = passcode;
                        }
                        else
                        {
                            final Bundle bundle = new Bundle ();
                            bundle.putString("old_passcode", passcode);
                            GeneralUtils.startActivityByName(screen, SelectPasscode.class, bundle, true);
                        }

                    } break;

                    // An expired login token is only logged; the user stays on this screen with
                    // the button enabled again.
                    case 2:
                        Log.e("client.Debugger", "EnterPasscode::STATUS_EXPIRED_LOGIN_TOKEN");
                        break;

                    default: //unexpected status
                        break;
                    }
                }
                catch (JSONException ex)
                {
                    Log.e("client.Debugger", "checkPassword: you should never got here!", ex);
                    GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                }

                // Runs after every status and after a JSON error. It does not run after the early
                // returns for a null reply or an invalid status, which leave the button as it was.
                screen.enterButton.setClickable(true);
            }
        });
    }
}
