package app.login;

import android.view.View;

import com.taldalio.login.OTPForm;

/** Requests the OTP again and dismisses the dialog */
public class OtpDismissListener implements View.OnClickListener {
    public final OTPForm form;

    public OtpDismissListener(OTPForm form) {
        this.form = form;
    }

    /**
     * A new OTP is requested before the dialog is dismissed.
     */
    @Override
    public void onClick(View v) {
        form.requestOtp();
        form.dialog.dismiss();
    }
}
