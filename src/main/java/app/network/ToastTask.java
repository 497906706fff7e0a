/*
 * Shows a toast with the stored message and duration in the notifier's context when run; as a
 * Runnable it can be posted to a Handler.
 */
package app.network;

import android.widget.Toast;

public class ToastTask implements Runnable {
    public final ToastNotifier notifier;
    public final String message;
    public final int duration;

    public ToastTask(ToastNotifier notifier, String message, int duration) {
        this.notifier = notifier;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(notifier.context, message, duration).show();
    }
}
