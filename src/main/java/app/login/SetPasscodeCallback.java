/*
 * Receives the server's answer to a new passcode choice and posts its handling to the given
 * Handler. The reply is tracked as a select-passcode event and checked with ParamValidator before
 * the code branches on its status. On success the shared NuboParams session decides the path: its
 * passwordValidated flag is set, and its secondFactorAuthType chooses between LoginController's
 * auth process and GeneralUtils' second-factor step, which receives the reply's trId. A null or
 * malformed reply opens ErrorActivity.
 */
package app.login;

import android.os.Handler;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.R;
import com.taldalio.login.SelectPasscode;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to choosing a new passcode. Status 0 keeps the user on the screen with an
 * error, 1 validates the passcode and continues authentication, and 2 returns to validation.
 */
public class SetPasscodeCallback extends MgmtApiCall {
    public final SelectPasscode screen;
    public final Handler handler;
    /**
     * Shared login state: its second-factor type is read, and passwordValidated is written when
     * the server accepts the passcode.
     */
    public final NuboParams session;

    public SetPasscodeCallback(SelectPasscode passcodeScreen, boolean isReValidateToken, String url, JSONObject mgmtParams, Handler handler, NuboParams session) {
        super(isReValidateToken, url, null);

        this.screen = passcodeScreen;
        this.handler = handler;
        this.session = session;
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

                    int status = jObj.getInt("status");
                    String message = jObj.getString("message");
                    // optString returns an empty string when trId is absent, so a reply without it
                    // still goes ahead. The value is used only on the second-factor path.
                    String trId = jObj.optString("trId");
                    String eventName = Track.TrackEvent.SelectPasscode.toString();
                    Track.getInstance().trackSession(eventName, status, message);

                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(screen, "status param is not valid");
                        return;
                    }

                    switch (status) {
                        case 0:
                            // A server message of "Internal error", in any letter case, is
                            // replaced by the localized internalError string. Any other message is
                            // shown exactly as the server sent it.
                            if (message.equalsIgnoreCase("Internal error")) {
                                screen.showError(screen.getResources().getString(R.string.internalError));
                            } else {
                                screen.showError(message);
                            }
                            // The prompt goes back to the select-passcode text, so the user can
                            // choose again on the same screen.
                            screen.enterPasscodeText.setText(R.string.selectPasscode);
                            break;

                        case 1:
                            // Set before either path, so the passcode counts as validated while
                            // authentication runs.
                            session.passwordValidated = true;
                            // secondFactorAuthType must be non-null here because equals is called
                            // on it. The value "none" skips the second factor and goes straight to
                            // the auth process.
                            if (session.secondFactorAuthType.equals("none")) {
                                LoginController.getInstance().nuboAuthProcess(screen);
                            } else {
                                GeneralUtils.secondFactorAuth(screen, session.secondFactorAuthType, trId);
                            }
                            break;

                        case 2:
                            LoginController.getInstance().checkValidation(screen, true, null);
                            break;

                        default:
                            // Any status other than 0, 1 or 2 that ParamValidator lets through
                            // ends here. The status is read from the reply again only for the log
                            // line.
                            Log.e("nubo.Debugger", "setPasscode: unexpected status: " + jObj.getInt("status"));
                            GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("nubo.Debugger", "setPasscode: Invalid json result from server", e);
                    GeneralUtils.startActivityForClass(screen, ErrorActivity.class);
                }
            }
        });
    }
}
