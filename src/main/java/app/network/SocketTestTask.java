/*
 * Measures round-trip time to the gateway over a plain or SSL socket on a daemon thread that the
 * constructor starts. run() connects, wraps the socket streams, and schedules a timer task that
 * sends up to six timed ping commands two seconds apart. It then loops reading reply headers and
 * passes replies to handleReply, which adds to receivedCount and totalTime and appends a line on
 * the test screen. The stopped flag, input stream and counters are shared by the reader thread,
 * the timer thread and the UI callbacks. However the loop ends, the finally block calls stop() and
 * reports the count, error code and average to the screen and to session tracking.
 */
package app.network;

import android.text.TextUtils;

import com.taldalio.api.Track;
import com.taldalio.login.NetworkTest;
import com.taldalio.util.Log;

import app.client.handlers.CommandDispatcher;
import app.session.NuboParams;
import app.stream.InflatingInputStream;
import app.stream.OutStreamManager;
import app.stream.VWEInputStream;
import app.common.text.util.TextBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketTestTask implements Runnable {
    public Thread thread;
    public NetworkTest test;
    public VWEInputStream input = null;
    public boolean stopped = false;
    public String host;
    public Socket socket = null;
    /**
     * Counts pings actually written; it picks the packet number of the next ping.
     */
    public int sentCount = 0;
    /**
     * Counts timer ticks, whether or not a ping was sent on them.
     */
    public int tickCount = 0;
    public int receivedCount = 0;
    public OutStreamManager pinger = null;
    public Timer timer;
    public TimerTask pingTask;

    /**
     * Default only; the constructor replaces it with the gateway port from NuboParams.
     */
    public int port = 7890;
    public long totalTime = 0;
    /**
     * Stays -1 unless the read loop fails; the loop sets 100 to 103 by failure type.
     */
    public int errorCode = -1;

    public boolean useSsl = false;  //if true using ssl connection to gateway

    /**
     * C'tor
     *
     * @param test - test activity object
     * @param host - ip or hostname connect to.
     */
    public SocketTestTask(NetworkTest test, String host) {
        this.test = test;
        this.host = host;
        port = NuboParams.getInstance().getGatewayPort();
        // SSL is off when there are no preferences.
        useSsl = NuboParams.getInstance().prefs != null ? NuboParams.getInstance().prefs.getBoolean("PREF_GW_SSL", false) : false;
        pinger = OutStreamManager.getInstance();

        if (thread != null) {
            stopped = true;
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The test begins as soon as the object is built; as a daemon thread it does not keep the
        // process alive.
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stop all timers, close socket and stream connection
     */
    public void stop() {
        // Timers go first so no further ping is written to a stream that is about to close.
        cancelTimers();
        if (pinger != null) {
            pinger.close();
            pinger = null;
        }
        try {
            // Closing the socket makes a read blocked in the loop fail, so the reader thread can
            // leave.
            if (socket != null)
                socket.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        stopped = true;
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            input = null;
        }
    }

    /**
     * Handle reply from the server before checking all packets received
     *
     * @param stream - stream of data to read
     * @throws IOException when reading the stream fails
     */
    public final void handleReply(VWEInputStream stream) throws IOException {
        // A reply carries the packet number followed by the send time that the ping carried.
        int packetNum = stream.readInt();
        final long now = System.currentTimeMillis();
        long start = stream.readLong();
        // For example a ping stamped 1000 and read back at 1042 gives 42 ms.
        final long time = now - start;


        // The first ping carries -1, so its reply is read but neither counted nor shown.
        if (packetNum < 0)
            return;

        receivedCount++;
        totalTime += time;

        // Packet 5 is the last ping, so its reply ends the test; the loop sees stopped and breaks.
        if (packetNum >= 5) {
            stopped = true;
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelTimers();
        }

        final String message = packetNum + " returned time is: " + time + " ms";

        if (test != null) {
            // This runs on the reader thread, so views are changed only through the UI thread.
            test.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    test.gatewayReturnView.setText(test.gatewayReturnView.getText() + "\n" + message);
                    test.scrollView.scrollTo(0, test.scrollView.getBottom());
                }
            });
        }
    }

    /**
     * Stop all running timers
     */
    public synchronized void cancelTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (pingTask != null) {
            pingTask.cancel();
            timer = null;
        }
    }

    @Override
    public void run() {
        try {
            InetSocketAddress sockaddr = new InetSocketAddress(host, port);
            if (!useSsl)
                socket = new Socket();
            else {
                SocketFactory factory = SSLSocketFactory.getDefault();
                socket = factory.createSocket();
            }
            // Connecting waits at most 5000 ms; a failure goes to the outer catch blocks.
            socket.connect(sockaddr, 5000);
            socket.setSoTimeout(0); // infinity
            // An SSL socket checks no host name, so the certificate must name the gateway's host.
            if (useSsl && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) socket).getSession())) {
                throw new IOException("gateway certificate does not match " + host);
            }
            // For hosts with that domain the certificate must also pass the pinning check.
            if (useSsl && host != null && host.contains("company.example")) {
                if (!GeneralUtils.verifyPinnedCertificate(socket)) {
                    throw new IOException("failed gateway ssl pinning");
                }
            }
            // The loop and handleReply read everything through this wrapped stream.
            InflatingInputStream in = new InflatingInputStream(socket.getInputStream());
            input = new VWEInputStream(in, test);
            if (pinger == null)
                pinger = OutStreamManager.getInstance();

            // Pings from the timer task are written to the socket through the pinger.
            pinger.open(socket.getOutputStream());

            timer = new Timer();
            pingTask = new TimerTask() {
                @Override
                public void run() {
                    // pings are sent on the first six ticks; the input is closed from the tenth tick on
                    tickCount++;
                    // Ticks 7 to 9 send nothing and leave time for late replies; from tick 10, or
                    // once stopped, closing the input ends the blocked read.
                    if ((tickCount > 6) || (stopped)) {
                        if (tickCount >= 10 || stopped) {
                            stopped = true;
                            try {
                                if (input != null)
                                    input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }

                    if (pinger == null)
                        pinger = OutStreamManager.getInstance();

                    long now = System.currentTimeMillis();
                    String loginToken = NuboParams.getInstance().loginToken;
                    // Nothing is sent without a login token, and sentCount counts only real sends.
                    // Six sends carry -1 and then 1 to 5, so at most five replies are counted.
                    if (!TextUtils.isEmpty(loginToken)) {
                        if (sentCount == 0)
                            pinger.sendCmd((byte) 35, -1000, loginToken, -1, now);
                        else
                            pinger.sendCmd((byte) 35, -1000, loginToken, sentCount, now);
                        sentCount++;
                    }
                }
            };
            // The first tick runs at once and then every 2000 ms, so tick 10 comes about 18
            // seconds after the start.
            timer.schedule(pingTask, 0, 2000);

            while (true) {
                if (stopped)
                    break;

                // The field is read into a local so the null check and the interrupt check see the
                // same thread.
                Thread t = thread;
                if ((t == null) || (t.isInterrupted()))
                    break;

                try {
                    // Each message starts with two ints, the command byte and an int of params;
                    // the reply body follows.
                    input.readInt();
                    input.readInt();
                    int cmd = input.readByte();    //the command
                    input.readInt();    //command params

                    // The timer or handleReply may have set stopped while the read was blocked.
                    if (stopped)
                        break;

                    switch (cmd) {
                        case CommandDispatcher.NETWORK_TEST_REPLY:
                            handleReply(input);
                            break;

                        default:
                            Log.d("SocketTestTask", "Invalid command, test failed");
                            break;
                    }
                } catch (SocketTimeoutException e) {
                    errorCode = 101;
                    Log.e("client.Debugger", "socket timeout. error: ", e);
                    break;
                } catch (SocketException e) {
                    errorCode = 100;
                    Log.e("client.Debugger", "socket closed. error: ", e);
                    break;
                } catch(IOException e){
                    errorCode = 103;
                    Log.e("client.Debugger", "IOException. error: ", e);
                    break;
                } catch (NullPointerException e) {
                    errorCode = 102;
                    Log.e("client.Debugger", "NullPointerException error: ", e);
                    break;
                }
            }

            Log.e("client.Debugger", "Stopping connection");
        } catch (UnknownHostException e1) {
            Log.e("client.Debugger", "UnknownHostException. error: ", e1);
        } catch (IOException e1) {
            Log.e("client.Debugger", "IOException(2). error: ", e1);
        } finally {
            // Runs on every path, including connect failures, so timers, streams and the socket
            // are always released.
            stop();

            final String received = receivedCount + "\\5 packets received ";
            // Integer division, for example 210 ms over 5 replies gives 42; with nothing received
            // the total is 0 and the division is skipped.
            final long avg = totalTime > 0 ? (totalTime / receivedCount) : 0;
            final String hostname = TextBuilder.begin("hostname: ").append(host).toString();

            if (test != null) {
                test.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A code other than -1 is added after the host name in the result.
                        if (errorCode == -1)
                            test.showSocketResult(received, hostname);
                        else
                            test.showSocketResult(received, hostname + ", err " + errorCode);
                    }
                });
            }
            String eventDescription = received+", "+hostname+", read average: "+avg+"ms";
            Track.TrackEvent eventType = Track.TrackEvent.SocketTest;
            // The same counts and average are recorded as a SocketTest session event.
            Track.getInstance().trackSession(eventType.toString(), 0, eventDescription);

        }
    }
}
