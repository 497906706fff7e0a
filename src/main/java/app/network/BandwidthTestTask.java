/*
 * Runs one upload or download bandwidth test on an AsyncTask background thread and reports into a
 * network test screen. onPreExecute clears the matching result views, and doInBackground picks
 * host, port, path and size and starts the transfer with a BandwidthListener attached. That
 * listener feeds progress back through publishProgress, so onProgressUpdate can move the progress
 * view on the UI thread. The test state chooses between the built-in server (10 MB, login token in
 * the path) and an external server (1 MB).
 */
package app.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.login.NetworkTestStatusUpdater;
import app.client.network.transfer.TransferClient;
import app.session.NuboParams;

import com.taldalio.api.Track;
import com.taldalio.login.NetworkTest;

public class BandwidthTestTask extends AsyncTask<String,Integer,Void>
{
    public TransferClient client;

    /**
     * True runs a download, false an upload; the constructor always overwrites this default.
     */
    public boolean isDownload = true;
    public String hostname;
    public NetworkTest networkTest;

    public BandwidthTestTask(NetworkTest networkTest, boolean isDownload)
    {
        this.networkTest = networkTest;
        this.isDownload = isDownload;
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
        if (isDownload)
        {
            networkTest.resetBandwidthViews(true);
        }
        else
        {
            networkTest.resetBandwidthViews(false);
        }
    }

    @Override
    public Void doInBackground(String... params)
    {
        this.hostname = params[0];
        this.client = new TransferClient();

        // The listener is registered before the transfer starts, so it receives that transfer's
        // callbacks.
        this.client.listeners.add(new BandwidthListener(this));

        // Port 443 is used only when the session has an SSL management URL and the host is empty
        // or differs from the screen's external host; the external host therefore always gets 80.
        int port = (TextUtils.isEmpty(this.hostname)||!this.hostname.equals(this.networkTest.externalHost))&&NuboParams.getInstance().isSslMgmtUrl()?443:80;

        // The login token goes along only on the built-in server paths.
        String loginToken = NuboParams.getInstance().loginToken;

        if (this.isDownload)
        {
            if (this.networkTest.testState == NetworkTest.TestState.BANDWIDTH_START)
            {
                String path = "/html/player/10MB.dat?loginToken=" + loginToken;
                this.client.download(this.hostname, port, path);
            }
            else
            {
                this.client.download(this.hostname, port, "/fichiers/1Mo.dat");
            }
        }
        else//upload
        {
            if (this.networkTest.testState == NetworkTest.TestState.BANDWIDTH_START)
            {
                String path = "/file/uploadDummyFile?loginToken=" + loginToken;
                this.client.upload(this.hostname, port, path, 10_000_000);
            }
            else
            {
                this.client.upload(this.hostname, port, "/", 1_000_000);
            }
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
        // The transfer reports a percentage, and dividing by 100f gives the 0 to 1 fraction the
        // view takes, e.g. 45 becomes 0.45.
        int progress = values[0];
        (networkTest.testState == NetworkTest.TestState.BANDWIDTH_START ? networkTest.bandwidthSpeedView : networkTest.extSpeedTestView)
                .setProgressInternal(progress / 100f);

    }

    /**
     * publishProgress is protected in AsyncTask, which is in another package, so the listener can
     * reach it only through static helpers declared in this subclass.
     */
    public static void publishDownloadProgress(BandwidthTestTask bandwidthTestTask, Integer[] integers)
    {
        bandwidthTestTask.publishProgress(integers);
    }

    public static void publishUploadProgress(BandwidthTestTask bandwidthTestTask, Integer[] integers)
    {
        bandwidthTestTask.publishProgress(integers);
    }

    public static void reportError(BandwidthTestTask bandwidthTestTask, String s)
    {
        String infoString = "hostname: " + bandwidthTestTask.hostname + ", err: " + s;
        // The status text is posted to the UI thread because this is called from the listener's
        // transfer callbacks.
        bandwidthTestTask.networkTest.runOnUiThread(new NetworkTestStatusUpdater(bandwidthTestTask.networkTest, infoString));
        String bandwidthTest = bandwidthTestTask.networkTest.testState == NetworkTest.TestState.BANDWIDTH_START ? Track.TrackEvent.BandwidthTest.toString() : Track.TrackEvent.BandwidthTestExt.toString();
        Track.getInstance().trackSession(bandwidthTest, 0, infoString);
    }
}
