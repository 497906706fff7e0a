/*
 * Runs fingerprint authentication for one request and sends the outcome as command 36 with
 * requestId: status 0 on success, 2 on reset or error, and 3 from the dismiss listener. It first
 * needs a FingerprintManager and the USE_FINGERPRINT permission; otherwise it only logs a notice.
 * It makes sure the shared KeyStoreHelper holds an encryption cipher, creating the key when none
 * can be built. With showDialog, a dialog is wired to a forwarder and a dismiss listener that
 * share one-element holder arrays. Without it, authentication runs with no UI and no cipher.
 */
package app.client.handlers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import app.network.FingerprintAuthHandler;
import app.network.KeyStoreHelper;

import javax.crypto.Cipher;

/**
 * Handles FP authentication. Manages fingerprint scanning via FingerprintManager.
 */
public class FingerprintAuthTask implements Runnable {
    public final NuboClientActivity activity;
    public final boolean showDialog;
    public final int requestId;
    public final String dialogTitle;

    public FingerprintAuthTask(NuboClientActivity activity, boolean showDialog, int requestId, String dialogTitle) {
        this.activity = activity;
        this.showDialog = showDialog;
        this.requestId = requestId;
        this.dialogTitle = dialogTitle;
    }

    @Override
    public void run() {

        // Holds the reason the task stopped early; it is logged once at the end and stays null on
        // the paths that start authentication.
        String notice = null;
        if (activity.fingerprintManager == null) {
            notice = "authenticateNuboApp, FingerPrint is null";
        } else {
            if (activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
                    == PackageManager.PERMISSION_GRANTED) {
                // The no-enrolled-fingerprints dialog is informational only; execution continues
                // and authentication is still attempted.
                if (!activity.fingerprintManager.hasEnrolledFingerprints()) {
                    new MaterialDialog.Builder(activity)
                            .content(R.string.no_fingerprint_registered)
                            .iconRes(R.drawable.ic_fp_40px)
                            .neutralText(android.R.string.ok)
                            .show();
                }

                // Created on first use and reused afterwards through the static field.
                if (KeyStoreHelper.instance == null) {
                    KeyStoreHelper.instance = new KeyStoreHelper(activity.getApplicationContext());
                }
                KeyStoreHelper keyStoreHelper = KeyStoreHelper.instance;
                // generate the key when no cipher could be initialised, then retry
                if ((keyStoreHelper.cipher = keyStoreHelper.getCipher(Cipher.ENCRYPT_MODE)) == null) {
                    keyStoreHelper.createKey();
                    // If this second attempt also fails, cipher stays null and is still wrapped in
                    // the CryptoObject below.
                    keyStoreHelper.cipher = keyStoreHelper.getCipher(Cipher.ENCRYPT_MODE);
                }
                Cipher cipher = keyStoreHelper.cipher;

                if (showDialog) {
                    // fingerprintStatus mirrors the status sent for the request: 0 for success,
                    // and 2 for both reset and error.
                    FingerprintAuthHandler.AuthListener listener
                            = new FingerprintAuthHandler.AuthListener() {

                        @Override
                        public void onSuccess() {
                            activity.fingerprintStatus = 0;
                            activity.outputStreamMgr.sendCmd((byte) 36, requestId,
                                    0);
                        }

                        @Override
                        public void onReset() {
                            activity.fingerprintStatus = 2;
                            activity.outputStreamMgr.sendCmd((byte) 36, requestId,
                                    2, "fingerPrint authenticate failed");
                        }

                        @Override
                        public void onError(String errMsg) {
                            activity.fingerprintStatus = 2;
                            errMsg = "fingerPrint authenticate failed, msg: " + errMsg;
                            // Sends fingerprintStatus, which was set to 2 just above, so the
                            // status matches the literal used in onReset.
                            activity.outputStreamMgr.sendCmd((byte) 36, requestId,
                                    activity.fingerprintStatus, errMsg);
                        }
                    };
                    FingerprintManager.CryptoObject cryptoObject =
                            new FingerprintManager.CryptoObject(cipher);
                    // One-element arrays let the dismiss listener and the forwarder, built
                    // separately, share the authenticator reference and the pending flag; the
                    // forwarder clears the flag and the dismiss listener reads it.
                    FingerprintAuthHandler[] authenticators = {null};
                    // stays true until the authenticator reports a result
                    boolean[] pending = {true};
                    // The dialog is built but not shown yet, so its content and icon views can be
                    // handed to the authenticator first.
                    MaterialDialog dialog = new MaterialDialog.Builder(activity)
                            .title(dialogTitle)
                            .content(R.string.fingerprint_hint)
                            .iconRes(R.drawable.ic_fp_40px)
                            .negativeText(android.R.string.cancel)
                            .dismissListener(new FingerprintDismissListener(activity, authenticators, pending, requestId))
                            .build();
                    TextView contentView = dialog.getContentView();
                    ImageView iconView = dialog.getIconView();
                    // The listener is wrapped in a forwarder that clears pending before delegating
                    // and closes the dialog on success.
                    authenticators[0] = new FingerprintAuthHandler(activity, iconView, contentView,
                            new FingerprintCallbackForwarder(activity, pending, listener, dialog));
                    // Scanning starts before the dialog becomes visible.
                    authenticators[0].authenticate(cryptoObject);
                    dialog.show();
                } else {
                    FingerprintAuthHandler.AuthListener listener
                            = new FingerprintAuthHandler.AuthListener() {

                        @Override
                        public void onSuccess() {
                            activity.fingerprintStatus = 0;
                            activity.outputStreamMgr.sendCmd((byte) 36, requestId,
                                    0);
                        }

                        @Override
                        public void onReset() {
                            activity.fingerprintStatus = 2;
                            activity.outputStreamMgr.sendCmd((byte) 36, requestId,
                                    2, "fingerPrint authenticate failed");
                        }

                        @Override
                        public void onError(String errMsg) {
                            activity.fingerprintStatus = 2;
                            errMsg = "fingerPrint authenticate failed, msg: " + errMsg;
                            activity.outputStreamMgr.sendCmd((byte) 36, requestId,
                                    activity.fingerprintStatus, errMsg);
                        }
                    };
                    // Without a dialog the listener is used directly, built with the application
                    // context. There is no pending flag or dismiss listener here, so status 3 is
                    // never sent on this path.
                    FingerprintAuthHandler authHandler = new FingerprintAuthHandler(
                            activity.getApplicationContext(), listener);
                    // The cipher prepared above is not used here; the CryptoObject wraps null.
                    FingerprintManager.CryptoObject cryptoObject =
                            new FingerprintManager.CryptoObject((Cipher) null);
                    authHandler.authenticate(cryptoObject);
                }

            } else {
                notice = "user needs to accept permission";
            }
        }

        if (notice != null) {
            Log.d("nubo.NuboClientActivity", notice);
        }
    }
}
