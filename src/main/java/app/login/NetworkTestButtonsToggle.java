/*
 * As a Runnable, sets enabled and clickable to the same value on the run button and on the
 * NetworkTest check controls, so it can be posted to the thread that owns those views.
 */
package app.login;

import com.taldalio.login.NetworkTest;

/** Enables/disables all the buttons in the NetworkTest page */
public class NetworkTestButtonsToggle implements Runnable {
    public final boolean     enabled;
    public final NetworkTest test;

    public NetworkTestButtonsToggle(NetworkTest test, boolean enabled) {
        this.test     = test;
        this.enabled  = enabled;
    }

    @Override
    public void run() {
        test.runButton.setEnabled(enabled);
        test.runButton.setClickable(enabled);
        test.pingCheck.setEnabled(enabled);
        test.pingCheck.setClickable(enabled);
        test.pingExtCheck.setEnabled(enabled);
        test.pingExtCheck.setClickable(enabled);
        test.bandwidthCheck.setEnabled(enabled);
        test.bandwidthCheck.setClickable(enabled);
        test.bandwidthExtCheck.setEnabled(enabled);
        test.bandwidthExtCheck.setClickable(enabled);
        // socketCheck is touched only when a secondary host exists; otherwise it keeps its current
        // state.
        if (test.hasSecondaryHost) {
            test.socketCheck.setEnabled(enabled);
            test.socketCheck.setClickable(enabled);
        }
    }
}
