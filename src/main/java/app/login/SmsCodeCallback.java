/*
 * Handles the server's reply to the entered SMS code, posting the work to the screen's uiHandler.
 * The reply is tracked as an existing-user event and its status is checked with ParamValidator.
 * Status 0 means the code was accepted: a non-empty email from the server is saved into the
 * NuboParams account. After that, a pending passcode reset goes back to validation, a masked-id
 * account goes to validation with the PrivateFoneInvite class if that class can be loaded, and any
 * other case replaces the task with the ActivationLink screen. Status 1 keeps the user on the SMS
 * screen with an error.
 */
package app.login;

import android.content.Intent;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.login.ActivationLink;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsCodeCallback extends MgmtApiCall {
    public final SMSEnterCode screen;
    public final NuboParams account;
    public final int fieldPadding;

    public SmsCodeCallback(SMSEnterCode smsScreen, boolean isReValidateToken, String url, JSONObject mgmtParams, NuboParams account, int fieldPadding) {
        super(isReValidateToken, url, null);

        this.screen = smsScreen;
        this.account = account;
        this.fieldPadding = fieldPadding;
    }

    @Override
    public void callback(JSONObject jObj) {
        // This callback posts to the screen's own uiHandler, while the other callbacks here post
        // to a Handler passed in.
        screen.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (jObj == null) {
                        GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                        return;
                    }

                    int status = jObj.getInt("status");
                    String message = jObj.getString("message");
                    String eventName = Track.TrackEvent.ExistingUser.toString();
                    Track.getInstance().trackSession(eventName, status, message);
                    
                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(screen, "status param is not valid");
                        return;
                    }

                    switch(status) {
                        case 0:
                            // Check if we got a new email address assignment from the server.
                            // Save it if we did.
                            String email = jObj.optString("email", null);
                            // optString with a null fallback returns null when the key is absent,
                            // and the emptiness check also drops an empty value. The stored email
                            // is therefore replaced only by a real address, and saveSettings then
                            // writes it out.
                            if ((email != null) && (!email.isEmpty())) {
                                Log.i("SMSEnterCode", "Found new email adddress asignemnt: " + email);

                                account.email = email;
                                account.saveSettings();
                            }

                            // A pending reset goes back to passcode validation, as in the reset
                            // flows, instead of to the activation link.
                            if (account.resetPasscodePending) {
                                Log.i("SMSEnterCode", "reset passcode succeeded. Go to passcode page");

                                LoginController.getInstance().checkValidation(screen, true, null);
                            } else {

                                // Check if the auto invite activity is available
                                Class<?> cls = null;
                                // The invite class is looked up by name at run time. If it is not
                                // present, the exception is ignored and cls stays null, so the
                                // flow falls through to ActivationLink.
                                if (account.maskedId) {
                                    try {
                                        cls = Class.forName("com.taldalio.app.PrivateFoneInvite");
                                    } catch (ClassNotFoundException ignored) {
                                    }

                                    if (cls != null) {
                                        LoginController.getInstance().checkValidation(screen, true, cls);
                                        // Breaking out of the switch here skips the ActivationLink
                                        // start below.
                                        break;
                                    }
                                }
                                Intent intent = new Intent(screen, ActivationLink.class);
                                // NEW_TASK together with CLEAR_TASK starts ActivationLink in a
                                // fresh task with earlier activities removed, and finish also ends
                                // this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                screen.startActivity(intent);
                                screen.finish();
                            }
                            break;

                        case 1:
                            // Status 1 leaves the user on the SMS screen with its error shown
                            // instead of navigating away.
                            screen.showError(false);
                            break;

                        default:
                            GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                            break;
                    }

                } catch (JSONException e) {
                    Log.e("nubo.Debugger", "checkValidation: Invalid json result from server", e);
                    GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                }
            }
        });
    }
}
