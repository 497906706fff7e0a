/*
 * Handles the reply to an OTP check on a given handler. It first restores the form's controls,
 * then reads status and message. A status of 1 continues login through LoginController. Statuses
 * 30 and 31, or too many attempts, open the security dialog. Any other status shows a wrong-code
 * error and reopens the keyboard. A null or malformed reply leads to the error screen.
 */
package app.login;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.OTPForm;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;

/**
 * Callback for otpAuth API call
 */
public class OtpAuthCallback extends MgmtApiCall {
    public final OTPForm form;
    public final Handler handler;

    public OtpAuthCallback(OTPForm form, boolean isReValidateToken, String url, JSONObject jsonObject, Handler handler) {
        super(isReValidateToken, url, null);
        this.form = form;
        this.handler = handler;
    }

    @Override
    public void callback(final JSONObject jsonObject) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress bar and button are restored before any check, so the form is usable
                // again even when the reply is an error.
                form.progressBar.setVisibility(View.INVISIBLE);
                form.otpButton.setClickable(true);
                // The session's disconnect flag is cleared on every reply, including null ones.
                NuboParams.getInstance().disconnect = false;
                if (jsonObject == null) {
                    GeneralUtils.startActivityForClass(form, ErrorActivity.class);
                    return;
                }
                try {
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");

                    // Statuses outside -10 to 301 go to the error activity before any OTP
                    // handling.
                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(form, "status param is not valid");
                        return;
                    }
                    // The session is read here only for otpMaxTries.
                    NuboParams session = NuboParams.getInstance();

                    Log.e("OTPForm",  "status: " + status + ", message: " + message + ", disableResendDialog: " + false);

                    // The code was accepted, so the second factor counts as validated and
                    // authentication continues.
                    if (status == 1) {
                        NuboParams.getInstance().biometricValidated = true;
                        LoginController.getInstance().nuboAuthProcess(form);
                    } else if (status == 30 || status == 31) {
                        // Statuses 30 and 31 open the security dialog regardless of how many
                        // attempts were made.
                        OTPForm.showSecurityDialog(form);
                    } else if (form.attemptCount >= session.otpMaxTries) {
                        // With otpMaxTries 3, an attemptCount of 3 or more opens the security
                        // dialog instead of another retry.
                        OTPForm.showSecurityDialog(form);
                    } else {
                        // The "&1" placeholder in wrongOtpCode is replaced by the attempt count;
                        // for example, 2 yields the text with "2" in its place.
                        String error = form.getString(R.string.wrongOtpCode).replace(
                                "&1", String.valueOf(form.attemptCount));
                        OTPForm.showError(form, error);
                        // The soft keyboard is forced open again so the user can type a new code
                        // right away.
                        InputMethodManager imm = (InputMethodManager)
                                form.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
                                            InputMethodManager.HIDE_IMPLICIT_ONLY);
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
