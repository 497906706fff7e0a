/*
 * Turns transfer-client callbacks into bandwidth-test results for the owning task. The two
 * finished callbacks convert the measured rate to a kbps string, post it to the screen on its UI
 * thread when a screen is attached, and send it with the task's hostname to session tracking.
 * Progress callbacks round the percentage and pass it to the task's static publish helpers; errors
 * go to the task's reportError.
 */
package app.network;

import app.client.network.transfer.TransferResult;
import app.net.listener.TransferListener;
import app.net.status.ErrorType;

import com.taldalio.api.Track;
import com.taldalio.login.NetworkTest;
import com.taldalio.util.Log;

/**
 * onUploadFinished reports the upload result and onDownloadFinished the download result. Both
 * progress callbacks feed the same progress bar.
 */
public class BandwidthListener implements TransferListener
{
    /**
     * The owning task. Its hostname and screen are read on every callback rather than copied here,
     * so they must be set before the transfer starts.
     */
    public final BandwidthTestTask task;

    public BandwidthListener(BandwidthTestTask task)
    {
        this.task = task;
    }

    @Override
    public void onUploadFinished(TransferResult transferResult)
    {
        // Integer division truncates. Example: a value of 2,560,000 gives 2500. The division is done
        // on a long, so rates above 2^31 bit/s (a fast link) do not wrap negative.
        int ksps = (int) (transferResult.value.longValue() / 1024);
        // Declared final so the anonymous Runnable below can capture it.
        final String infoString = "Uploaded at " + ksps + " kbps";

        if (this.task.networkTest != null)
        {
            // runOnUiThread keeps the view update on the UI thread, whichever thread delivered
            // this callback.
            this.task.networkTest.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    task.networkTest.showBandwidthResult(false, infoString);
                }
            });
        }

        String details = infoString + ", hostname: " + this.task.hostname;
        String bandwidthTest = Track.TrackEvent.BandwidthTest.toString();
        // Uploads are always tracked under the BandwidthTest event, while downloads choose the
        // event by test state.
        Track.getInstance().trackSession(bandwidthTest, 0, details);
    }

    @Override
    public void onUploadProgress(float progress, TransferResult transferResult)
    {
        // Math.round turns the float percentage into the Integer the task publishes, e.g. 42.6
        // becomes 43.
        BandwidthTestTask.publishUploadProgress(this.task, new Integer[]{Math.round(progress)});
    }

    @Override
    public void onDownloadProgress(float progress, TransferResult transferResult)
    {
        BandwidthTestTask.publishDownloadProgress(this.task, new Integer[]{Math.round(progress)});
    }

    @Override
    public void onInterruption()
    {

    }

    @Override
    public void onUploadError(ErrorType errorType, String s)
    {
        Log.d("NetworkBandwidthTask", "onUploadError: "+s);
        BandwidthTestTask.reportError(this.task, s);
    }

    @Override
    public void onDownloadError(ErrorType errorType, String s)
    {
        Log.d("NetworkBandwidthTask", "onDownloadError: "+s);
        BandwidthTestTask.reportError(this.task, s);
    }

    @Override
    public void onDownloadFinished(TransferResult transferResult)
    {
        int ksps = (int) (transferResult.value.longValue() / 1024);
        final String infoString = "Downloaded at " + ksps + " kbps";

        if (this.task.networkTest != null)
        {
            this.task.networkTest.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    task.networkTest.showBandwidthResult(true, infoString);
                }
            });
        }

        String details = infoString + ", hostname: " + this.task.hostname;
        // BANDWIDTH_START marks the run against the built-in server; any other state is tracked as
        // the external test.
        String bandwidthTest = this.task.networkTest.testState == NetworkTest.TestState.BANDWIDTH_START ? Track.TrackEvent.BandwidthTest.toString() : Track.TrackEvent.BandwidthTestExt.toString();
        Track.getInstance().trackSession(bandwidthTest, 0, details);

        try {
            // Holds the calling thread for two seconds before the callback returns; an
            // interruption only prints the stack trace and ends the wait early.
            Thread.sleep(2000);
        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }
}
