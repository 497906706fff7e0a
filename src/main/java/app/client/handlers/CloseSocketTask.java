/*
 * Runnable that only clears callActive on the activity it was built with; running it on any thread
 * touches nothing else.
 */
package app.client.handlers;

import com.taldalio.client.NuboClientActivity;

/**
 * Posted to the main looper by AudioManager when a voice call ends.
 */
public class CloseSocketTask implements Runnable {
    public final NuboClientActivity activity;

    public CloseSocketTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // the call is over
        activity.callActive = false;
    }
}
