/*
 * Wraps an AuthListener so that each result first clears the shared pending flag and then reaches
 * the delegate. On success it also dismisses the dialog if it is still showing. After a reset or
 * an error, the dialog stays open.
 */
package app.client.handlers;

import android.app.Dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taldalio.client.NuboClientActivity;

import app.network.FingerprintAuthHandler;

public class FingerprintCallbackForwarder implements FingerprintAuthHandler.AuthListener {
    public final boolean[] pending;
    public final FingerprintAuthHandler.AuthListener delegate;
    public final MaterialDialog dialog;

    public FingerprintCallbackForwarder(NuboClientActivity activity, boolean[] pending, FingerprintAuthHandler.AuthListener delegate, MaterialDialog dialog) {
        this.pending = pending;
        this.delegate = delegate;
        this.dialog = dialog;
    }

    @Override
    public void onReset() {
        pending[0] = false;
        delegate.onReset();
    }

    @Override
    public void onSuccess() {
        // The flag is cleared before the dismissal, so FingerprintDismissListener sees false and
        // does not also send cancel status 3.
        pending[0] = false;
        delegate.onSuccess();
        Dialog dialog = this.dialog;
        if (dialog != null && dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void onError(String errMsg) {
        pending[0] = false;
        delegate.onError(errMsg);
    }
}
