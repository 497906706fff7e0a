/*
 * Pings one host five times on a background thread and reports to a NetworkTest screen.
 * doInBackground resolves and pings the host each round, counting successes and summing their
 * times. Each round's time is published to onProgressUpdate, which appends it to the view chosen
 * by the test state. onPostExecute then shows the packet count and records a tracking event with
 * the average. The counters live on the instance, and an AsyncTask runs only once, so one object
 * covers one run.
 */
package app.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.taldalio.api.Track;
import com.taldalio.login.NetworkTest;
import com.taldalio.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class PingTask extends AsyncTask {

    public NetworkTest networkTest;

    public int packetsReceived = 0;
    public String hostname = "";
    /**
     * Starts true and turns false only when the host can't be resolved. An empty hostname thus
     * still reports a normal result with zero packets.
     */
    public boolean resolved = true;
    /**
     * Sum in milliseconds over successful rounds only.
     */
    public float totalTime = 0;

    public PingTask(NetworkTest networkTest) {
        this.networkTest = networkTest;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Object doInBackground(Object[] params) {
        hostname = (String) params[0];

        if (!TextUtils.isEmpty(hostname)) {
            // The host is resolved again on each round. If resolution fails, the loop stops and
            // resolved is set to false. A port (host:port, as taken from a URL) is dropped.
            for (int i = 0; i < 5; i++) {
                try {
                    // The pattern needs exactly one colon followed only by digits, e.g. name:8080
                    // becomes name. A value with several colons, such as an IPv6 address, is
                    // passed unchanged.
                    InetAddress ia = InetAddress.getByName(hostname.replaceFirst("^([^:]*):\\d+$", "$1"));
                    PingResult pingResult = null;

                    try {
                        // Tries NativePing first with a 1000 ms timeout. If it throws, the round
                        // falls back to InetAddress.isReachable with the same timeout, timed with
                        // nanoTime.
                        pingResult = NativePing.ping(ia, 1000);
                    } catch (Exception e) {
                        Log.v("AndroidNetworkTools", "Native ping failed, using java");
                        pingResult = new PingResult(ia);
                        try {
                            long timeBegin = System.nanoTime();
                            pingResult.isReachable = ia.isReachable(1000);
                            long timeEnd = System.nanoTime();
                            // Nanoseconds to milliseconds, e.g. 25,000,000 ns gives 25.0.
                            pingResult.timeTaken = (timeEnd - timeBegin) / 1000000.0f;
                            if (!pingResult.isReachable)
                                pingResult.error = "Timed Out";
                        } catch (IOException e1) {
                            pingResult.isReachable = false;
                            pingResult.error = "IOException";
                        }
                    }

                    // Only successful rounds count toward the average.
                    if ( TextUtils.isEmpty(pingResult.error)){
                        packetsReceived++;
                        totalTime += pingResult.timeTaken;
                    }

                    // The time is published even for failed pings, so a timed-out round of about
                    // 1000 ms is shown too.
                    publishProgress(new Float[]{pingResult.timeTaken});

                    try {
                        // A one-second pause between rounds, so a full run takes at least five
                        // seconds.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    resolved = false;
                    break;
                }
            }
        } else {

            Log.d("PingTask", "Invalid Ip Address");

        }
        return null;
    }

    @Override
    public void onPostExecute(Object o) {
        super.onPostExecute(o);

        String avgTime = "";
        String trackMsg;
        if (!resolved) {
            trackMsg = "Unable to resolve host: " + hostname;
            networkTest.showPingResult( "", trackMsg);
        } else {
            // The average is totalTime / packetsReceived, e.g. 100 ms over 5 packets gives " 20.00
            // ms". Times from failed rounds are not in the sum, and with none received it is empty.
            if (totalTime > 0 && (totalTime / packetsReceived) > 0) {
                avgTime = String.format(" %.2f ms", (totalTime / packetsReceived));
            }
            String hostMsg = "hostname: " + hostname;
            // Shows the count of received packets out of five rounds; packetsReceived is then
            // reset.
            String packetsMsg = packetsReceived + "\\5 packets received";
            trackMsg = packetsMsg + " to hostname: " + hostname + ", avgPing: " + avgTime;
            networkTest.showPingResult(hostMsg, packetsMsg);
            packetsReceived = 0;
        }
        // PING_FINISHED selects the PingTest event and any other state PingTestExt. The message
        // carries either the unresolved-host text or the count and average.
        Track.TrackEvent trackEvent = networkTest.testState == NetworkTest.TestState.PING_FINISHED ? Track.TrackEvent.PingTest : Track.TrackEvent.PingTestExt;

                Track.getInstance().trackSession(trackEvent.toString(), 0, trackMsg );
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
        if (values == null || ((Float[]) values)[0] == null) {
            return;
        }
        float timeTaken = ((Float[]) values)[0].floatValue();
        String result = String.format(" %.2f ms", timeTaken) + "\n";
        if (networkTest.testState == NetworkTest.TestState.PING_START) {
            networkTest.pingView.setText(networkTest.pingView.getText() + result);
        } else {
            networkTest.pingExtView.setText(networkTest.pingExtView.getText() + result);
        }
    }

}
