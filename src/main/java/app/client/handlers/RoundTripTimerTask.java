/*
 * Periodic timer job that watches for a stalled connection and otherwise sends a roundtrip command
 * 17 to the gateway. It returns early when roundtrip is disabled globally, when session tracking
 * is on without a track index, or when the connection is not OPENED. After more than 7 s without
 * data, it marks a connection error and schedules one reconnect 2 s later. Otherwise it records
 * the send time in latencyTracker and sends the client timestamp, plus a latency value on newer
 * platforms.
 */
package app.client.handlers;

import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.util.TimerTask;

/**
 * sends ROUNDTRIP_DATA gateway request, can signal offline status
 */
public class RoundTripTimerTask extends TimerTask {
    public final NuboClientActivity activity;

    public RoundTripTimerTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!NuboClientActivity.roundTripEnabled) {
            return;
        }

        // The condition reduces to sessionTrackEnabled with sessionTrackIndex equal to -1, meaning
        // tracking is on but no index is known yet.
        if (activity.sessionTrackEnabled && !(activity.sessionTrackEnabled && activity.sessionTrackIndex != -1)) {
            return;
        }

        if (activity.connectionState != NuboClientActivity.ConnectionState.OPENED) {
            return;
        }

        // A pending reset restarts the idle clock at now, so the check below measures from this
        // moment rather than from the last data.
        if (activity.roundTripReset) {
            activity.roundTripReset = false;
            activity.roundTripCount = 0;
            activity.lastDataTime = System.currentTimeMillis();
        }

        // For example, last data at t and now at t+7001 gives 7001 > 7000, which takes the
        // disconnect path; exactly 7000 does not.
        long timeDiff = System.currentTimeMillis() - activity.lastDataTime;
        if (timeDiff > 7000L) {
            Log.e("nubo.NuboClientActivity",
                    "startRoundTripTimer. SOCKET_READ_TIMEOUT. timeDiff: " + timeDiff);
            Track track = Track.getInstance();
            track.appendGatewayDisconnectMessage(
                    "Poor network condition. Exceeded no data timeout");
            activity.connectionState = NuboClientActivity.ConnectionState.CONNECTION_ERROR;
            // A reconnect is scheduled only when none is flagged as pending, and the flag is set
            // before scheduling.
            synchronized (activity.reconnectPending) {
                if (!activity.reconnectPending) {
                    activity.reconnectPending = true;
                    NuboClientActivity.scheduleReconnect(activity, 2000L);
                }
            }
            return;
        }

        final int trackId = activity.getActiveTrackId();
        long sendLatencyData;
        /*
         * Sends roundtrip latency data for the active track. If there is no active
         * track, the first known track is used instead.
         */
        final int trackIdToSend;
        // With no active track (-1) the first key in the tracks key set is used; if tracks is
        // empty, -1 is sent.
        if (trackId == -1 && !activity.tracks.isEmpty()) {
            trackIdToSend = activity.tracks.keySet().iterator().next();
        } else {
            trackIdToSend = trackId;
        }

        // The check for outputStreamMgr and its use happen under the activity's lock.
        synchronized (activity) {
            if (activity.outputStreamMgr == null) {
                Log.e("nubo.Debugger",
                        "NuboClientActivity::sendRoundTripDataCommand. error: mNuboOutputStreamMgr is null");

            } else {
                final long clientTs = System.currentTimeMillis();
                activity.latencyTracker.onRoundTripSent(clientTs);

                sendLatencyData = -1L;
                // Latency is sent only for a positive track id that is not the main track;
                // otherwise it stays -1, so a trackIdToSend of -1 sends -1.
                if (trackIdToSend > 0 && activity.mainTrackId != trackIdToSend) {
                    sendLatencyData = activity.latencyTracker.getTrackLatency(trackIdToSend);
                }
                // The latency value is read before this reset.
                activity.latencyTracker.reset();

                // From platform level 75 on, the latency value is added to the command; below
                // that the shorter form is sent.
                if (ClientApp.platformVersionCode >= 75) {
                    activity.outputStreamMgr.sendCmd((byte) 17, trackIdToSend, -1, clientTs,
                            sendLatencyData);
                } else {
                    activity.outputStreamMgr.sendCmd((byte) 17, trackIdToSend, -1, clientTs);
                }
            }
        }
    }
}
