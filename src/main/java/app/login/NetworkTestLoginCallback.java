/*
 * Reacts to a login reply sent from the NetworkTest screen and, on the UI thread, either starts
 * the chosen test or reports failure. The bandwidthTest flag picks between the bandwidth test and
 * the socket test. testState picks between the internal and external server for bandwidth.
 */
package app.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.taldalio.api.UploadFiles;
import com.taldalio.login.NetworkTest;

import org.json.JSONObject;

import app.network.BandwidthTestTask;
import app.network.SocketTestTask;
import app.session.MgmtApiCall;

/** Runs after a response to a login call from the NetworkTest view is received */
public class NetworkTestLoginCallback extends MgmtApiCall {

    public final boolean bandwidthTest;
    public final NetworkTest test;

    public NetworkTestLoginCallback(
            NetworkTest test, boolean isReValidateToken, String url, JSONObject jsonObject, boolean bandwidthTest) {
        super(isReValidateToken, url, null);
        this.test = test;
        this.bandwidthTest = bandwidthTest;
    }

    @Override
    public void callback(JSONObject jsonObject) {
        // The response matters only through its login token. An empty or missing token shows a
        // short "not valid" toast and ends the waiting test with that result.
        String loginToken = UploadFiles.parseLoginToken(jsonObject);

        if (!TextUtils.isEmpty(loginToken)) {
            // The work touches views of the test screen, so it is moved onto the UI thread.
            test.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Scrolling to the bottom keeps the area where results appear in view.
                    test.scrollView.scrollTo(0, test.scrollView.getBottom());
                    if (bandwidthTest) {
                        test.bandwidthTask = new BandwidthTestTask(test, true);
                        // BANDWIDTH_START means the internal server is being tested; any other
                        // state uses externalHost and the external views.
                        if (test.testState == NetworkTest.TestState.BANDWIDTH_START) {
                            test.uploadView.setVisibility(View.GONE);
                            test.bandwidthServerView.setText("");
                            test.bandwidthTask.execute(test.serverHost);
                        } else {
                            test.extUploadView.setVisibility(View.GONE);
                            test.extBandwidthServerView.setText("");
                            test.bandwidthTask.execute(test.externalHost);
                        }
                    } else {
                        // The socket branch shows socketLayout and builds a SocketTestTask bound
                        // to the secondary host.
                        test.socketLayout.setVisibility(View.VISIBLE);
                        test.socketTestTask = new SocketTestTask(
                                test, test.secondaryServerHost);
                    }
                }
            });
        } else {
            test.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(test, "not valid", Toast.LENGTH_SHORT).show();
                    // Run inline because this code is already on the UI thread; the updater writes
                    // the message and also advances testState to a finished state.
                    if (bandwidthTest)
                        new NetworkTestStatusUpdater(test, "login not valid").run();
                    else
                        test.showSocketResult("login not valid", "hostname: " + test.secondaryServerHost);
                }
            });
        }
    }
}
