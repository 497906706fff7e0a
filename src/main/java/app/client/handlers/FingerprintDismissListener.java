/*
 * When the fingerprint dialog is dismissed, cancels any scan still running and empties the
 * authenticator holder it shares with FingerprintAuthTask. If no result has arrived yet, it then
 * records status 3 and sends command 36 with that status for the request.
 */
package app.client.handlers;

import android.content.DialogInterface;
import android.os.CancellationSignal;

import com.taldalio.client.NuboClientActivity;

import app.network.FingerprintAuthHandler;

public class FingerprintDismissListener implements DialogInterface.OnDismissListener {
    public final NuboClientActivity activity;
    public final FingerprintAuthHandler[] authenticators;
    public final boolean[] pending;
    public final int requestId;

    public FingerprintDismissListener(NuboClientActivity activity, FingerprintAuthHandler[] authenticators, boolean[] pending, int requestId) {
        this.activity = activity;
        this.authenticators = authenticators;
        this.pending = pending;
        this.requestId = requestId;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The length check guards an empty array, and clearing the slot afterwards makes a
        // repeated dismiss skip this block.
        if (authenticators.length > 0 && authenticators[0] != null) {
            FingerprintAuthHandler authenticator = authenticators[0];
            CancellationSignal signal = authenticator.cancellationSignal;
            if (signal != null) {
                // The authenticator is marked cancelled before the signal fires, and the signal
                // reference is dropped after use.
                authenticator.cancelled = true;
                signal.cancel();
                authenticator.cancellationSignal = null;
            }
            authenticators[0] = null;
        }
        // The flag is still true only when the dialog closed before any result. A dismissal
        // triggered by a success comes from the forwarder, which has already cleared it.
        if (pending[0]) {
            activity.fingerprintStatus = 3;
            activity.outputStreamMgr.sendCmd((byte) 36, requestId, 3);
        }
    }
}
