/*
 * Handles the reply to a TOTP setup request on a given handler. A null reply or missing fields
 * lead to the error screen, and statuses outside -10 to 301 lead to an error activity. Status 1
 * builds an otpauth URI from the session's account id and the secret given at construction, then
 * opens it with a VIEW intent so an authenticator app can register it. Any other status shows the
 * server's message on the form.
 */
package app.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.taldalio.login.ErrorActivity;
import com.taldalio.login.OTPForm;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;

/**
 * Callback for setting up TOTP (time based OTP, google auth)
 */
public class TotpSetupCallback extends MgmtApiCall {
    public final OTPForm form;
    public final Handler handler;
    public final String secret;

    public TotpSetupCallback(
            OTPForm form, boolean isReValidateToken, String url, JSONObject jsonObject,
            Handler handler, String secret) {
        super(isReValidateToken, url, null);
        this.form = form;
        this.handler = handler;
        this.secret = secret;
    }

    @Override
    public void callback(final JSONObject jsonObject) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null reply is logged and leads straight to the error screen, without reading
                // status.
                if (jsonObject == null) {
                    Log.e("OTPForm", "setTOTP. Invalid jsonObject");
                    GeneralUtils.startActivityForClass(form, ErrorActivity.class);
                    return;
                }
                try {
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");

                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(form, "status param is not valid");
                        return;
                    }
                    NuboParams session = NuboParams.getInstance();

                    Log.e("OTPForm", "status: " + status + ", message: " + message);

                    // Any valid status other than 1 shows the server's message text on the form.
                    if (status != 1) {
                        OTPForm.showError(form, message);
                    } else {
                        // The account label comes from the session's getVaId(), and the secret is
                        // the one passed to the constructor.
                        String uriString = "otpauth://totp/examplecorp:" + session.getVaId() + "?secret=" + secret + "&issuer=ExampleCorp";
                        // The uri holds the secret, so only the account is logged
                        Log.e("OTPForm", "Register totp for account: " + session.getVaId());
                        // ACTION_VIEW on an otpauth URI is handed to an app that handles that
                        // scheme. If none is installed, startActivity throws
                        // ActivityNotFoundException.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uriString));
                        form.startActivity(intent);
                    }
                } catch (JSONException e) {
                    // Reached when status or message is missing or of the wrong type.
                    Log.e("nubo.Debugger", "otpAuth: you should never got here!", e);
                    GeneralUtils.startActivityForClass(form, ErrorActivity.class);
                }
            }
        });
    }
}
