package app.login;

import android.view.View;

import com.taldalio.login.LoginController;
import com.taldalio.login.OTPForm;

import app.session.NuboParams;

/** Cancels the OTP (cancelOtp), continues the auth process and closes the form */
public class OtpConfirmListener implements View.OnClickListener {
    public final OTPForm form;

    public OtpConfirmListener(OTPForm form) {
        this.form = form;
    }

    /**
     * cancelOtp is set before nuboAuthProcess runs, so it is already true there. The form
     * finishes before its dialog is dismissed.
     */
    @Override
    public void onClick(View v) {
        NuboParams.getInstance().cancelOtp = true;
        LoginController.getInstance().nuboAuthProcess(form);
        form.finish();
        form.dialog.dismiss();
    }
}
