/*
 * Handles the server's reply to an ExistingUser request and moves the activation screen forward
 * based on the reply's numeric status. The reply is handled on the activation's handler. A null or
 * malformed reply, or an out-of-range status, leads to an error screen. Otherwise the status picks
 * one of four outcomes: store the activation key and open ActivationLink, flag the email field, go
 * to player creation, or switch management URL and resend the activation link. The session is
 * updated and saved before the next screen starts, so that screen sees the new email and URL.
 */
package app.login;

import android.content.Intent;

import com.taldalio.api.Track;
import com.taldalio.login.ActivationLink;
import com.taldalio.login.CreatePlayer;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.ExistingUserActivation;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;

/** MgmtApiCall to execute an ExistingUser API command */
public class ExistingUserCallback extends MgmtApiCall {
    public final ExistingUserActivation activation;
    public final NuboParams             session;
    public final String                 login;
    public final int                    fieldPadding;

    public ExistingUserCallback(ExistingUserActivation activation, boolean isReValidateToken,
            String url, JSONObject jsonObject, NuboParams session, String login,
            int fieldPadding) {
        super(isReValidateToken, url, null);
        this.activation  = activation;
        this.session     = session;
        this.login       = login;
        this.fieldPadding = fieldPadding;
    }

    @Override
    public void callback(final JSONObject jsonObject) {
        // Everything below touches views and starts activities, so it is posted to the
        // activation's handler rather than run on the calling thread.
        activation.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null reply means the call produced no usable answer; only the generic
                    // error screen is shown and nothing is tracked.
                    if (jsonObject == null) {
                        GeneralUtils.startActivityForClass(
                              activation, ErrorActivity.class);
                        return;
                    }
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    Track.TrackEvent event = Track.TrackEvent.ExistingUser;
                    // The event is tracked before validation, so out-of-range statuses are still
                    // recorded.
                    Track.getInstance().trackSession(event.toString(), status, message);
                    // checkStatus accepts -10 through 301 inclusive; for example, 302 ends here
                    // with an error activity.
                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(
                              activation, "status param is not valid");
                        return;
                    }
                    switch (status) {
                        // Any in-range status other than 0, 1, 3 and 301, for example 2, falls to
                        // the generic error screen.
                        default:
                            GeneralUtils.startActivityForClass(activation, ErrorActivity.class);
                            return;

                        case 0:
                            // getString throws JSONException when activationKey is missing, which
                            // lands in the catch and opens the error screen.
                            session.setActivationKey(jsonObject.getString("activationKey"));
                            session.email = login;
                            // optString returns an empty string when mgmtURL is absent, so an
                            // empty value keeps the current management URL.
                            String mgmtURL = jsonObject.optString("mgmtURL");
                            if (!mgmtURL.isEmpty()) {
                                Log.e("nubo.Debugger", "Change Management URL to: " + mgmtURL);
                                session.setMgmtUrl(mgmtURL);
                            }
                            // Saved only after email and URL are set, so the stored settings
                            // include both.
                            session.saveSettings();
                            Intent intent = new Intent(activation, ActivationLink.class);
                            // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back
                            // cannot return to the activation screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activation.startActivity(intent);
                            activation.finish();
                            return;

                        case 1:
                            // Status 1 keeps the user here and marks the email field using the
                            // padding passed at construction.
                            activation.showEmailError(fieldPadding, false);
                            return;

                        case 3:
                            session.email = login;
                            session.saveSettings();
                            // The createuserdisable resource decides between opening player
                            // creation and treating the email as rejected.
                            if (!activation.getResources().getBoolean(R.bool.createuserdisable)) {
                                GeneralUtils.startActivityForClass(
                                      activation, CreatePlayer.class);
                            } else {
                                activation.showEmailError(fieldPadding, false);
                            }
                            return;

                        case 301:
                            // For 301 the new URL is set but not saved here before the activation
                            // link is resent with the same login.
                            String newMgmtURL = jsonObject.optString("mgmtURL");
                            if (!newMgmtURL.isEmpty()) {
                                session.setMgmtUrl(newMgmtURL);
                            }
                            ExistingUserActivation.sendActivationLink(activation, login);
                            return;
                    }
                } catch (JSONException e) {
                    // Reached when status, message or activationKey is missing or of the wrong
                    // type.
                    Log.e("nubo.Debugger", "checkValidation: Invalid json result from server", e);
                    GeneralUtils.startActivityForClass(activation, ErrorActivity.class);
                }
            }
        });
    }
}
