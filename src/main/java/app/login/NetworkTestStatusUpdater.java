/*
 * Writes a status text into the bandwidth result view chosen by the test's current testState and
 * marks that test finished.
 */
package app.login;

import com.taldalio.login.NetworkTest;

/** Displays the status of a test in the NetworkTest page */
public class NetworkTestStatusUpdater implements Runnable {

    public final NetworkTest test;
    public final String      text;

    public NetworkTestStatusUpdater(NetworkTest test, String text) {
        this.test = test;
        this.text = text;
    }

    @Override
    public void run() {
        // Only BANDWIDTH_START updates the internal view; any other state is treated as the
        // external test and moves to BANDWIDTH_EXT_FINISH.
        if (test.testState == NetworkTest.TestState.BANDWIDTH_START) {
            test.bandwidthServerView.setText(text);
            test.testState = NetworkTest.TestState.BANDWIDTH_FINISH;
        }
        else {
            test.extBandwidthServerView.setText(text);
            test.testState = NetworkTest.TestState.BANDWIDTH_EXT_FINISH;
        }
    }
}
