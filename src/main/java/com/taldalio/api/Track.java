/*
 * Collects device, user and session details into one event and posts it as JSON to an analytics
 * endpoint on a background thread. trackSession reads its settings from the shared NuboParams
 * instance and builds a TrackData tree. It can also attach the text of the log files, then passes
 * the event to postData. postData queues a TrackRunner on a one-thread executor, so events are
 * posted one at a time in the order they were queued. Separately, the class keeps two growing
 * strings of gateway connect and disconnect messages that callers append to, read and reset.
 */
package com.taldalio.api;

import app.network.GeneralUtils;
import app.session.NuboParams;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.taldalio.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Track {
    /**
     * One core thread, one maximum thread and an unbounded queue, so posts run one after another
     * in submission order and submitting never blocks.
     */
    private ThreadPoolExecutor mService;
    public static final String TAG = "acme.Track";
    /**
     * Created eagerly when the class loads; getInstance returns this one object and the private
     * constructor allows no other.
     */
    private static Track theInstance = new Track();
    /**
     * Sent as the tid field of every SendContainer that TrackRunner posts.
     */
    private static final String TID = "YOUR_TRACK_ID";
    /**
     * Read once from Build.VERSION.RELEASE in the constructor and copied into every event's
     * romVersion.
     */
    private String mAndroidRomVersion;

    /**
     * Both message strings grow only through the append methods; trackSession does not include
     * them in the events it builds.
     */
    private String gatewayDisconnectMsg;
    private String gatewayConnectMsg;
    private String trackURL;
    /**
     * Empty until setLaunchType is called; copied into each event as other.launchType.
     */
    private String mLaunchType;

    public void setLaunchType(String launchType) {
        mLaunchType = launchType;
    }

    public enum TrackEvent {
        // Client app events
        AppCreation, AppResume, AppPause, AppDestroyed,

        // Login screen events
        SignIn, EnterPasscode, EnterPassword, SelectPasscode, ForgotPasscode, ExistingUser, Validation,

        UnlockPasscode, StartSession,

        // Client app events - Resume and Pause
        SignInOnResume, EnterPasscodeOnResume, EnterPasswordOnResume, SelectPasscodeOnResume, ForgotPasscodeOnResume, ExisitingUserOnResume, NuboClientActivityOnResume, PasswordLockOnResume, NetworkTestOnResume, WelcomeScreenOnResume, ErrorOnResume,
        SignInOnPause, EnterPasscodeOnPause, EnterPasswordOnPause, SelectPasscodeOnPause, ForgotPasscodeOnPause, ExisitingUserOnPause, NuboClientActivityOnPause, PasswordLockOnPause, NetworkTestOnPause, WelcomeScreenOnPause, ErrorOnPause,

        // Connect/Disconnect event
        GWConnect, GWDisconnect,

        // Client app events
        InitProcessFPS, IncreaseProcessFPS, DecreaseProcessFPS,

        // Network Check events
        PingTest, PingTestExt, BandwidthTest, BandwidthTestExt, SocketTest, TrackHistory,
    }

    public enum LaunchSource {
        notification, launcher;

        /**
         * Returns a new array on each call with both constants in declaration order.
         */
        public static LaunchSource[] getAll() {
            return new LaunchSource[]{notification, launcher};
        }
    }

    /*
     * Track session data to the analytics server
     */
    public synchronized void trackSession(String eventType, int status, String logMsg, boolean sendSyncLogs) {
        // The method is synchronized so that setting trackURL and queuing the runner that copies
        // it happen as one step. Otherwise a concurrent call could change trackURL in between, and
        // a runner would post to another call's URL.
        final NuboParams nParams = NuboParams.getInstance();
        final boolean sendTrackData = nParams.sendTrackData;

        // trackURL is a shared field; each TrackRunner keeps the value current when it is queued.
        trackURL = nParams.trackDataUrl;
        // The event is dropped only when sending is off and no logs were requested. With
        // sendSyncLogs true it goes out even if tracking is disabled or no URL is configured,
        // using the default URL set below.
        boolean shouldSend = (!TextUtils.isEmpty(trackURL) && sendTrackData);
        if (!shouldSend && !sendSyncLogs)
            return;
        if (TextUtils.isEmpty(trackURL)) {
            trackURL = "https://analytics.example/track/trackAPI";
        }
        TrackData trackData = new TrackData();

        final String did = nParams.getDeviceId();
        String ak = nParams.activationKey;

        // App and session IDs are the same string: the device ID and the activation key joined by
        // an underscore. For example, device d1 with key k9 gives d1_k9.
        trackData.customAppID = did + "_" + ak;
        trackData.customSessID = did + "_" + ak;
        trackData.ip = GeneralUtils.getIpAddress(true);
        trackData.tags = "AcmeApp";
        trackData.appType = "Acme";
        trackData.type = eventType;
        trackData.userParams.email = nParams.getVaId();
        trackData.userParams.firstName = nParams.firstName;
        trackData.userParams.lastName = nParams.lastName;

        trackData.other.deviceID = did;
        trackData.other.deviceName = GeneralUtils.getDeviceName();
        trackData.other.jobTitle = nParams.jobTitle;
        // Width and height joined by x, e.g. 1080 and 1920 give 1080x1920.
        trackData.other.deviceResolution = ClientApp.screenWidth + "x" + ClientApp.screenHeight;
        trackData.other.launchType = mLaunchType;
        trackData.other.romVersion = mAndroidRomVersion;
        trackData.other.status = status;
        trackData.other.message = logMsg;
        // Formatted in the device's default locale and time zone, so the value is a display
        // string.
        DateFormat format = DateFormat.getDateTimeInstance();
        trackData.other.sendingTime = format.format(new Date());

        // If the log directory is missing, addLogs returns false and logFiles stays null; the
        // event is still posted without logs.
        if (sendSyncLogs) {
            addLogs(trackData);
        }

        // Returns at once; the HTTP request happens later on the executor thread.
        postData(trackData);
    }

    /*
     * Track session data without sending logs
     */
    public void trackSession(String eventType, int status, String logMsg) {
        // Delegates with sendSyncLogs false, so the event is dropped whenever tracking is disabled
        // or no URL is configured.
        trackSession(eventType, status, logMsg, false);
    }

    /**
     * Gson serializes these inner classes field by field, and the field names become the JSON
     * keys, so renaming a field changes the payload.
     */
    public class TrackData {
        public String customAppID;
        public String customSessID;
        public String ip;
        public String tags;
        public String type;
        public UserParams userParams;
        public String appType;
        public OtherParams other;

        /**
         * The nested objects are created here so trackSession can assign their fields without null
         * checks.
         */
        private TrackData() {
            this.userParams = new UserParams();
            this.other = new OtherParams();
        }
    }

    public class UserParams {
        /**
         * Never set by trackSession; Gson skips null fields by default, so it is absent from the
         * JSON.
         */
        public String title;
        public String firstName;
        public String lastName;
        public String email;

        private UserParams() {
        }
    }

    public class OtherParams {
        public String deviceName;
        public String deviceResolution;
        public String jobTitle;
        public String message;
        public int status;
        public String deviceID;
        public String launchType;
        public String sendingTime;
        public String romVersion;
        /**
         * Null unless logs were requested and the log directory exists. Then it holds one entry
         * for each file that is not a lock file and was read successfully.
         */
        public LogFile[] logFiles;

        private OtherParams() {
        }
    }

    public class LogFile {
        public String fileName;
        public String fileBody;

        private LogFile() {
        }
    }

    /**
     * The top-level JSON object, shaped as {"tid": ..., "eventData": {...}}.
     */
    public class SendContainer {
        public String tid;
        public TrackData eventData;

        private SendContainer() {
        }
    }

    /**
     * Reads each file in the log directory fully into memory as text. A file that fails to read is
     * logged and skipped, so the others are still attached. Returns false only when the directory
     * is missing.
     */
    private boolean addLogs(TrackData eventData) {
        // find logs directory
        File logsDir = com.taldalio.util.Log.getLogsDir();
        if (logsDir == null || !logsDir.exists() || !logsDir.isDirectory()) {
            com.taldalio.util.Log.e(TAG, "Cannot send logs - log directory not found.");
            return false;
        }
        File[] logFiles = logsDir.listFiles();
        ArrayList<LogFile> logFilesList = new ArrayList<LogFile>();
        for (int i = 0; i < logFiles.length; i++) {
            File file = logFiles[i];
            // Files ending in .lck are left out of the upload.
            if (file.getName().endsWith(".lck")) {
                continue;
            }
            LogFile logFile = new LogFile();
            String logFileName = file.getName();
            try {
                String logFileBody = getStringFromFile(file);
                logFile.fileName = logFileName;
                logFile.fileBody = logFileBody;
                logFilesList.add(logFile);
            } catch (Exception e) {
                com.taldalio.util.Log.e(TAG, "Error reading log file " + file.getName(), e);
            }
        }
        eventData.other.logFiles = logFilesList.toArray(new LogFile[logFilesList.size()]);
        return true;
    }

    /**
     * Every line gets a trailing \n, whatever its original line ending; an empty stream gives "".
     * Bytes are decoded with the platform default charset. Closing the reader also closes the
     * stream passed in.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }


    public static Track getInstance() {
        return theInstance;
    }

    private static String getStringFromFile(File file) throws IOException {
        FileInputStream fl = new FileInputStream(file);
        // A read failure propagates to addLogs, which logs it and skips that file.
        String logFileBody = convertStreamToString(fl);
        // Make sure you close all streams.
        fl.close();
        return logFileBody;
    }

    private void postData(TrackData eventData) {
        // Only queues the work; runs with the URL the runner copied when it was constructed.
        mService.execute(new TrackRunner(eventData));
    }

    /**
     * The strings start empty rather than null, so the append methods can call isEmpty without a
     * null check.
     */
    private Track() {
        mService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        mLaunchType = "";
        gatewayDisconnectMsg = "";
        gatewayConnectMsg = "";
        trackURL = "";
        mAndroidRomVersion = Build.VERSION.RELEASE;

    }


    public class TrackRunner implements Runnable {

        public TrackData postData;
        // The URL of the call that queued this event; later calls overwrite trackURL.
        public final String postUrl = trackURL;

        public TrackRunner(TrackData eventData) {
            this.postData = eventData;
        }

        @Override
        public void run() {
            // Starts as null so the finally block can tell whether a connection was opened.
            HttpURLConnection httpConnection = null;

            try {
                URL url = new URL(postUrl);

                httpConnection = (HttpURLConnection) url.openConnection();


                // Uses the session's socket factory for HTTPS when one is set; plain http URLs and
                // a null factory keep the platform default.
                if (httpConnection instanceof HttpsURLConnection) {

                    SSLSocketFactory sslf = NuboParams.getInstance().sslSocketFactory;
                    if (sslf != null) {
                        ((HttpsURLConnection) httpConnection).setSSLSocketFactory(sslf);
                    }
                }
                httpConnection.setDoOutput(true);

                httpConnection.setRequestMethod("POST");
                // Five-second limits on connecting and on each read. A timeout surfaces as an
                // IOException caught below, and the event is then dropped without a retry.
                httpConnection.setConnectTimeout(5000);
                httpConnection.setReadTimeout(5000);
                httpConnection.setRequestProperty("Content-Type", "application/json");
                httpConnection.setRequestProperty("charset", "utf-8");


                httpConnection.connect();

                Gson gson = new Gson();
                SendContainer container = new SendContainer();
                container.eventData = postData;
                container.tid = TID;

                // Serialized at send time, so the event data is read on the executor thread.
                String jsonString = gson.toJson(container);

                DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
                // Encoded explicitly as UTF-8 to match the charset header.
                wr.write(jsonString.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // Let's read the response
                int status = httpConnection.getResponseCode();
                // Any status other than 200, including other 2xx codes, is logged with the
                // response body as a failure.
                if (status != 200) {
                    // error responses carry their body in the error stream
                    InputStream responseStream = httpConnection.getErrorStream();
                    if (responseStream == null) {
                        responseStream = httpConnection.getInputStream();
                    }
                    InputStreamReader isr = new InputStreamReader(responseStream);
                    BufferedReader br = new BufferedReader(isr);
                    String line = "";
                    StringBuilder responseStrBuilder = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        System.out.println(line);
                        responseStrBuilder.append(line).append("\n");
                    }
                    br.close();
                    Log.e(TAG, "TrackRunner failure. status: " + status + ", TrackResponse: " + responseStrBuilder.toString());
                } else {

                    // On success the body is not read; the stream is only closed.
                    InputStream responseStream = httpConnection.getInputStream();
                    if (null != responseStream) {
                        responseStream.close();
                    }
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException in TrackRunner. error=" + e.toString());
            } catch (IOException e) {
                Log.e(TAG, "IOException in TrackRunner. error=" + e.toString());
            } finally {
                // disconnect runs on every path, including after an exception, so the connection
                // is released.
                if (httpConnection != null) {
                    try {
                        httpConnection.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
    }


    /*
     *  append gateway connect messages
     */
    public void appendGatewayConnectMessage(String message) {

        // Entries are joined with "***, ". For example, appending a and then b gives "a***, b";
        // appending to an empty string stores the message alone. Unlike trackSession, this method
        // is not synchronized.
        gatewayConnectMsg = gatewayConnectMsg.isEmpty() ? message : gatewayConnectMsg + "***, " + message;

    }

    /*
     *  append gateway disconnect messages
     */
    public void appendGatewayDisconnectMessage(String message) {
        // Same joining rule as the connect messages, applied to the disconnect string.
        gatewayDisconnectMsg = gatewayDisconnectMsg.isEmpty() ? message : gatewayDisconnectMsg + "***, " + message;
    }

    /*
     *  get gateway connect messages
     */
    public String getGatewayConnectMessage() {
        return this.gatewayConnectMsg;
    }

    /*
     *  get disconnect messages log
     */
    public String getGatewayDisConnectMessage() {
        return this.gatewayDisconnectMsg;
    }

    /*
     *  reset gateway connect messages
     */
    public void resetGatewayConnectMessage() {
        // After a reset, the next append stores its message without a separator.
        this.gatewayConnectMsg = "";
    }

    /*
     *  reset gateway disconnect messages
     */
    public void resetGatewayDisconnectMessage() {

        this.gatewayDisconnectMsg = "";
    }

}
