/*
 * Drives a fingerprint scan through FingerprintManager and turns its callbacks into optional
 * on-screen feedback and calls on an AuthListener. authenticate starts a scan only when hardware
 * is detected and a print is enrolled, and the manager then reports back through the overridden
 * callbacks on this object. When an icon and a status view are supplied, results are shown first
 * and the listener is called after a delay; with the context-only constructor the listener is
 * called straight away. showError and resetHintRunnable share the status view: each shown error
 * reschedules the runnable that restores the hint 1600 ms later.
 */
package app.network;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.taldalio.login.R;

@RequiresApi(Build.VERSION_CODES.M)
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {
    public final FingerprintManager fingerprintManager;
    public final AuthListener listener;
    /**
     * Replaced on every authenticate call and handed to the manager; nothing in this class cancels
     * it.
     */
    public CancellationSignal cancellationSignal;
    /**
     * Reset to false when a scan starts and never set true here, so onAuthenticationError reports
     * unless other code sets it.
     */
    public boolean cancelled;
    public final ImageView iconView;
    public final TextView statusView;
    public FingerprintAuthHandler(Context context, AuthListener listener) {
        fingerprintManager = context.getSystemService(FingerprintManager.class);
        this.listener = listener;
        // With both views null, showError and the success path skip all UI work and go straight to
        // the listener.
        this.iconView = null;
        this.statusView = null;
    }
    public FingerprintAuthHandler(Context context, ImageView iconView, TextView statusView, AuthListener listener) {
        fingerprintManager = context.getSystemService(FingerprintManager.class);
        this.iconView = iconView;
        this.statusView = statusView;
        this.listener = listener;
    }
    public void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        // Without hardware or an enrolled print no scan starts, so no callback or listener call
        // follows.
        if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
            cancellationSignal = new CancellationSignal();
            cancelled = false;
            // Flags are 0 and the handler is null, and the results arrive at this object's
            // callback methods.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            if (iconView != null) {
                iconView.setImageResource(R.drawable.ic_fp_40px);
            }
        }
    }

    public final void showError(CharSequence error) {
        if (statusView != null && iconView != null) {
            iconView.setImageResource(R.drawable.ic_fingerprint_error);
            statusView.setText(error);
            statusView.setTextColor(statusView.getResources().getColor(R.color.warning_color, null));
            // Dropping the pending reset first means a run of errors restores the hint 1600 ms
            // after the last one, not the first.
            statusView.removeCallbacks(resetHintRunnable);
            statusView.postDelayed(resetHintRunnable, 1600);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        if (!cancelled) {
            showError(errString);
            if (iconView != null) {
                // With an icon present the error stays visible, and the listener gets onReset
                // after 1600 ms instead of onError.
                iconView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReset();
                    }
                }, 1600);
            } else {
                listener.onError(errString.toString());
            }
        }
    }
    @Override
    public void onAuthenticationFailed() {
        // Without an icon a failed match shows nothing and the listener is not called.
        if (iconView != null) {
            showError(iconView.getResources().getString(R.string.fingerprint_not_recognized));
        }
    }
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help text reuses the error styling and reset timer, and does nothing when either view is
        // missing.
        showError(helpString);
    }
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (statusView != null && iconView != null) {
            // Cancels a pending hint reset so it cannot overwrite the success message.
            statusView.removeCallbacks(resetHintRunnable);
            iconView.setImageResource(R.drawable.ic_fingerprint_success);
            statusView.setTextColor(statusView.getResources().getColor(R.color.colorAccent, null));
            statusView.setText(statusView.getResources().getString(R.string.fingerprint_success));
            // onSuccess is delayed 1300 ms so the success icon and text stay visible first.
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            },1300);
        }
        else {
            listener.onSuccess();
        }
    }

    // Restores the hint text and default icon after an error message was shown
    public Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            // Only posted from showError, which requires both views to be non-null.
            statusView.setTextColor(statusView.getResources().getColor(R.color.hint_color, null));
            statusView.setText(statusView.getResources().getString(R.string.fingerprint_hint));
            iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };
    public interface AuthListener {
        void onSuccess();
        void onError(String error);
        void onReset();
    }
}
