/*
 * Builds one shared set of MediaPlayer listeners that cast each player to NuboMediaPlayer and
 * forward its events to the server through OutStreamManager commands. Each command is tagged with
 * the player's process id and hash. A stream arrives as numbered parts: getStreamIndex and
 * isEndOfFileExists poll the server asynchronously and, on the main looper, advance indexInServer
 * or set ffmpegProcessingFinished. When a part ends before the whole stream is ready,
 * resetMediaPlayer reads those fields: it either flags the player to wait or releases it and
 * builds a replacement under the same hash that resumes from a saved position.
 * assignMediaListeners must run on every new player for events to flow, and unassignMediaListeners
 * detaches them after the final completion.
 */
package com.taldalio.media;

import app.login.ParamValidator;
import app.session.MgmtApiCall;
import app.session.MgmtUrls;
import app.session.NuboParams;
import app.stream.OutStreamManager;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MediaListeners class is responsible for:
 * Create all the Media Player listeners
 * Retrieve status from the server
 *
 */
public class MediaListeners {
    /**
     * Debug switch for this class; nothing reads it.
     */
    private static final boolean DEBUG_MEDIA_LISTENERS = false;
    private static final String TAG = "nubo.NuboMediaPlayer";

    private static final MediaPlayer.OnVideoSizeChangedListener sVideoSizeChangedListener =
            new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Every listener here casts without checking, so it must only be attached to
                    // NuboMediaPlayer instances; assignMediaListeners takes that type for this
                    // reason.
                    NuboMediaPlayer nuboPlayer = (NuboMediaPlayer) mp;
                    int processId = nuboPlayer.getProcessId();
                    int mediaPlayerHash = nuboPlayer.getHash();
                    // The new frame size is sent with the process id and hash so the server can
                    // match the event to its own player.
                    OutStreamManager.getInstance().sendCmd((byte) 31, processId,
                            mediaPlayerHash, width, height);
                }
            };

    // create seek listener
    public final static MediaPlayer.OnSeekCompleteListener sVideoSeekListener =
            new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    NuboMediaPlayer nuboPlayer = (NuboMediaPlayer) mp;
                    int processId = nuboPlayer.getProcessId();
                    int mediaPlayerHash = nuboPlayer.getHash();
                    OutStreamManager.getInstance().sendCmd((byte) 29,
                            processId, mediaPlayerHash);
                }
            };

    // create info listener
    public final static MediaPlayer.OnInfoListener sVideoInfoListener =
            new MediaPlayer.OnInfoListener() {

                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    NuboMediaPlayer nuboPlayer = (NuboMediaPlayer) mp;
                    // A waiting player that is prepared and playing is paused once its saved
                    // position is past what this part holds. For example, mPosition 12000 against
                    // a part duration of 10000 pauses it. isPrepared is tested first, so isPlaying
                    // is only called on a prepared player.
                    if (nuboPlayer.isNeedToWait && (nuboPlayer.isPrepared && nuboPlayer.isPlaying())
                            && nuboPlayer.mPosition > nuboPlayer.getDuration()) {
                        mp.pause();
                    }
                    int processId = nuboPlayer.getProcessId();
                    int mediaPlayerHash = nuboPlayer.getHash();
                    OutStreamManager.getInstance().sendCmd((byte) 28,
                            processId, mediaPlayerHash, what, extra);
                    // Returning false tells MediaPlayer the info event was not consumed here.
                    return false;
                }

            };

    // create buffering update listener
    public final static MediaPlayer.OnBufferingUpdateListener sVideoBufferUpdate =
            new MediaPlayer.OnBufferingUpdateListener() {

                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    NuboMediaPlayer nuboPlayer = (NuboMediaPlayer) mp;
                    int processId = nuboPlayer.getProcessId();
                    int mediaPlayerHash = nuboPlayer.getHash();
                    int bufferingPercents;
                    // Buffering updates that arrive before preparation are dropped without a
                    // report.
                    if (nuboPlayer.isPrepared) {
                        // Live streams report a fixed 99 because they have no server duration to
                        // scale against.
                        if (nuboPlayer.liveStream)
                            bufferingPercents = 99;
                        else {
                            // Scales this part's buffered percentage to the whole stream in
                            // integer math, multiplying before dividing. For example, 50 percent
                            // of a 20000 ms part over an 80000 ms server duration gives
                            // 50*20000/80000 = 12.
                            bufferingPercents = percent * nuboPlayer.getDuration()
                                    / nuboPlayer.getDurationInServer();
                        }
                        OutStreamManager.getInstance().sendCmd((byte) 27, processId,
                                mediaPlayerHash, bufferingPercents);
                    }
                }
            };

    // error listener
    public final static MediaPlayer.OnErrorListener sVideoErrorListener =
            new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.v(TAG, "Reached OnErrorListener:: ERROR!!! what = " + what + ", extra = "
                            + extra);
                    // This exact pair of codes is handled by rebuilding the player instead of
                    // being reported to the server.
                    if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && extra == Integer.MIN_VALUE) {
                        resetMediaPlayer(mp);
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call the completion listener.
                        return true;
                    }

                    NuboMediaPlayer nuboPlayer = (NuboMediaPlayer) mp;
                    int processId = nuboPlayer.getProcessId();
                    int mediaPlayerHash = nuboPlayer.getHash();
                    // Any other error is forwarded to the server with its what and extra codes.
                    OutStreamManager.getInstance().sendCmd((byte) 25,
                            processId, mediaPlayerHash, what, extra);
                    return true;
                }

            };

    // create prepared listener
    public final static MediaPlayer.OnPreparedListener sVideoPreparedListener =
            new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    NuboMediaPlayer nuboPlayer = (NuboMediaPlayer) mp;
                    // Holding the player's monitor keeps these flag updates from interleaving with
                    // other blocks that lock the same player.
                    synchronized (nuboPlayer) {
                        // Drops any pending WAIT_FOR_PREPARE queued for this player now that
                        // preparation has finished.
                        nuboPlayer.mMediaHandler.removeMessages(
                                NuboMediaPlayer.WAIT_FOR_PREPARE,
                                nuboPlayer);
                        // isPrepared gates the info, buffering and reset paths, which call into
                        // the player only after preparation.
                        nuboPlayer.isPrepared = true;
                        // Once server processing is done, the player holds the whole stream if its
                        // part index equals the last index the server has. A currentStreamIndex of
                        // -1 with a single server part also counts. prepareEntireFile then makes
                        // completion end playback instead of resetting.
                        if (nuboPlayer.ffmpegProcessingFinished && !nuboPlayer.liveStream) {
                            int indx = nuboPlayer.indexInServer;
                            int currentIndx = nuboPlayer.currentStreamIndex;
                            if (indx == currentIndx)
                                nuboPlayer.prepareEntireFile = true;
                            else if ((currentIndx == -1) && (indx == 1))
                                nuboPlayer.prepareEntireFile = true;
                        }
                        // resetMediaPlayer sets playWhenPrepared on the players it rebuilds, so
                        // they start playing without a further command.
                        if (nuboPlayer.playWhenPrepared) {
                            mp.start();
                        }
                    }
                }

            };

    // create on complete listener-- media has ended
    public final static MediaPlayer.OnCompletionListener sVideoComplete =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    NuboMediaPlayer nuboPlayer = (NuboMediaPlayer) mp;

                    nuboPlayer.getDuration();
                    int mediaPlayerHash = nuboPlayer.getHash();
                    int processId = nuboPlayer.getProcessId();
                    nuboPlayer.getDurationInServer();

                    // A part that is neither the whole file nor live has ended early, so the
                    // player is marked as coming from completion and rebuilt to load more of the
                    // stream.
                    if (!nuboPlayer.prepareEntireFile && !nuboPlayer.liveStream) {
                        nuboPlayer.isFromOnComplete = true;
                        resetMediaPlayer(mp);
                    } else {
                        // The stream has really ended: the position is rewound, the server is
                        // told, and the listeners are detached so later callbacks from this player
                        // are not forwarded.
                        nuboPlayer.mPosition = 0;
                        OutStreamManager.getInstance().sendCmd((byte) 26,
                                processId, mediaPlayerHash);
                        unassignMediaListeners(nuboPlayer);
                    }
                }
            };

    /**
     * getStreamIndex
     *
     * @param nmp - The Nubo Media Player object
     *
     * This method creates a Http request for the current index from the server
     */
    public static void getStreamIndex(final NuboMediaPlayer nmp) {
        // Probes the next part, named "<name>_<n+1>.mp4". For example, indexInServer 3 asks for
        // "<name>_4.mp4".
        final int streamIndex = nmp.indexInServer + 1;
        String param = streamIndex + ".mp4";
        String partName = nmp.getStreamFileName() + "_" + param;
        // The probe URL carries the session's login token along with the part name.
        String url = MgmtUrls.checkStreamFileUrl(NuboParams.getInstance().loginToken, partName);
        // The response is posted to the main looper so indexInServer changes there rather than on
        // the request's thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        MgmtApiCall call = new MgmtApiCall(true, url, null) {
            @Override
            public void callback(final JSONObject jsonObject) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null response leaves indexInServer unchanged, so a later call probes
                        // the same part again.
                        if (jsonObject == null)
                            return;
                        try {
                            int status = jsonObject.getInt("status");

                            // Status values rejected by checkStatus are only logged. Otherwise,
                            // status 0 is logged, status 1 advances the index, and any other value
                            // is ignored.
                            if (ParamValidator.checkStatus(status) == false) {
                                Log.e("nubo.NuboMediaPlayer",
                                        "getStreamIndex: something went wrong in the requests");
                            } else {
                                switch (status) {
                                    case 0:
                                        Log.e("nubo.NuboMediaPlayer",
                                                "getStreamIndex: something went wrong in the res status");
                                        break;
                                    case 1: // resource exists
                                        // The index grows by at most one per call. For example,
                                        // with indexInServer 3, finding part 4 sets it to 4.
                                        nmp.indexInServer = streamIndex;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("nubo.Debugger",
                                    "getStreamIndex: you should never got here!",
                                    e);
                        }
                    }
                });
            }
        };
        // The request runs asynchronously, so this method returns before indexInServer can change.
        call.start();
    }

    /**
     * isEndOfFileExists
     *
     * @param nmp - The Nubo Media Player Object
     *
     * This method creates a Http request for the availability of the last stream
     */
    public static void isEndOfFileExists(final NuboMediaPlayer nmp) {
        // The "<name>_END_OF_STREAM.txt" probe tells whether server processing of the stream has
        // finished.
        String param = "END_OF_STREAM.txt";
        String endMarkerName = nmp.getStreamFileName() + "_" + param;
        // Uses the same token-bearing check URL as getStreamIndex, naming the end marker instead
        // of a part.
        String url = MgmtUrls.checkStreamFileUrl(NuboParams.getInstance().loginToken, endMarkerName);
        final Handler handler = new Handler(Looper.getMainLooper());
        MgmtApiCall call = new MgmtApiCall(true, url, null) {
           @Override
           public void callback(final JSONObject jsonObject) {
               handler.post(new Runnable() {
                   @Override
                   public void run() {
                       // A null response leaves the flag unset; a later call can probe again.
                       if (jsonObject == null)
                           return;
                       try {
                           int status = jsonObject.getInt("status");

                           if (ParamValidator.checkStatus(status) == false) {
                               Log.e("nubo.NuboMediaPlayer",
                                       "isEndOfFileExists: something went wrong in the requests");
                           } else { // res arrived
                               switch (status) {
                                   case 0:
                                       Log.e("nubo.NuboMediaPlayer",
                                               "isEndOfFileExists: something went wrong in the res status");
                                       break;
                                   case 1: // resource exists
                                       // Once the file exists, processing is marked finished and
                                       // any pending UPDATE_STREAM_INDEX for this player is dropped.
                                       nmp.ffmpegProcessingFinished = true;
                                       nmp.mMediaHandler.
                                               removeMessages(
                                                       NuboMediaPlayer.UPDATE_STREAM_INDEX,
                                                       nmp);
                                       break;
                                   default:
                                       break;
                               }
                           }
                       } catch (JSONException e) {
                           Log.e("nubo.Debugger",
                                   "isEndOfFileExists: you should never got here!",
                                   e);
                       }
                   }
               });
           }
       };
       // Asynchronous as well; ffmpegProcessingFinished is only set later, on the main looper.
       call.start();
    }

    /**
     * resetMediaPlayer
     *
     * @param mediaPlayer - The Media Player Object
     *
     * This method resets the media player and upon recreating it, it assigns it a new listener
     */
    public static void resetMediaPlayer(MediaPlayer mediaPlayer) {
        NuboMediaPlayer nuboPlayer = (NuboMediaPlayer) mediaPlayer;
        // Resume position for the replacement: the saved mPosition when the player was already
        // waiting, otherwise the end of the part just played. For example, a 10000 ms part resumes
        // at 10000.
        int position =
                nuboPlayer.isNeedToWait ? nuboPlayer.mPosition : nuboPlayer.getDuration();
        // The hash, display, name, indexes, flags and process id are captured before the old
        // player is released, since the replacement is built from these copies.
        int mediaPlayerHash = nuboPlayer.getHash();
        SurfaceHolder holder = nuboPlayer.getDisplay();
        String streamFileName = nuboPlayer.getStreamFileName();
        boolean isNeedToWait = nuboPlayer.isNeedToWait;
        int indexInServer = nuboPlayer.indexInServer;
        boolean ffmpegFinished = nuboPlayer.ffmpegProcessingFinished;
        int processId = nuboPlayer.getProcessId();

        int realDuration = nuboPlayer.getDurationInServer();
        // If processing is unfinished and the server has no part newer than the one loaded, there
        // is nothing more to play. The player is only flagged to wait and left intact. For
        // example, indexInServer 3 equal to currentStreamIndex 3 returns here on the first call.
        if (!isNeedToWait && !nuboPlayer.ffmpegProcessingFinished
                && (nuboPlayer.indexInServer == nuboPlayer.currentStreamIndex)) {
            nuboPlayer.isNeedToWait = true;
            return;
        }

        // The replacement is stored in the activity's media player map under the same hash, so
        // later lookups by hash reach it.
        SparseArray<NuboMediaPlayer> players = NuboClientActivity.instance.mMediaManager.getMediaPlayers();
        // Stop and reset are attempted only on a prepared player.
        if (nuboPlayer.isPrepared && nuboPlayer.isPlaying())
            mediaPlayer.stop();
        try {
            if (nuboPlayer.isPrepared)
                nuboPlayer.reset();
        } catch (IllegalArgumentException e) {
            Log.v(TAG, " resetMediaPlayer IllegalArgumentException");
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.v(TAG, " resetMediaPlayer SecurityException");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.v(TAG, " resetMediaPlayer IllegalStateException");
            e.printStackTrace();
        }
        // Release is always attempted, and its exceptions are logged and ignored so the rebuild
        // still proceeds.
        try {
            nuboPlayer.release();
        } catch (IllegalArgumentException e) {
            Log.v(TAG, " releaseMediaPlayer IllegalArgumentException");
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.v(TAG, " releaseMediaPlayer SecurityException");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.v(TAG, " releaseMediaPlayer IllegalStateException");
            e.printStackTrace();
        }
        try {
            // The replacement keeps the old hash and process id, so server commands and reported
            // events still match it.
            nuboPlayer = new NuboMediaPlayer(mediaPlayerHash, processId);
            players.put(mediaPlayerHash, nuboPlayer);
            nuboPlayer.playWhenPrepared = true;

            nuboPlayer.resumeFromPos(position);
            nuboPlayer.indexInServer = indexInServer;
            // Both indexes are set to the server's latest part, so the wait check above triggers
            // again until getStreamIndex finds a newer part.
            nuboPlayer.currentStreamIndex = indexInServer;
            nuboPlayer.setDurationInServer(realDuration);
            if (isNeedToWait)
                nuboPlayer.isNeedToWait = isNeedToWait;
            nuboPlayer.ffmpegProcessingFinished = ffmpegFinished;
            // The stream file name is parsed as a Uri and turned back into a string for the data
            // source.
            nuboPlayer.setDataSource(Uri.parse(streamFileName).toString());

            nuboPlayer.setDisplay(holder);
            // Listeners are attached before prepareAsync, so onPrepared runs on this player and
            // starts it through playWhenPrepared.
            assignMediaListeners(nuboPlayer);
            nuboPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            nuboPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * assignMediaListeners
     *
     * @param mp - The Media Player object
     *
     * This method attaching every Media Player object MediaPlayer listener
     */
    public static final void assignMediaListeners(NuboMediaPlayer mp) {
        // The same static listener instances are shared by every player, which works because each
        // callback reads its state from the player it receives.
        mp.setOnErrorListener(sVideoErrorListener);
        mp.setOnPreparedListener(sVideoPreparedListener);
        mp.setOnCompletionListener(sVideoComplete);
        mp.setOnInfoListener(sVideoInfoListener);
        mp.setOnBufferingUpdateListener(sVideoBufferUpdate);
        mp.setOnSeekCompleteListener(sVideoSeekListener);
        // The audio stream type is set here too, before any prepare, so callers need not set it
        // themselves.
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mp.setOnVideoSizeChangedListener(sVideoSizeChangedListener);
    }

    /**
     * unassignMediaListeners
     *
     * @param mp - The Media Player object
     *
     * This method detach all Media Player listeners
     */
    public static final void unassignMediaListeners(NuboMediaPlayer mp) {
        // With the listeners cleared, later errors, completions and info from this player are no
        // longer forwarded to the server.
        mp.setOnErrorListener(null);
        mp.setOnPreparedListener(null);
        mp.setOnCompletionListener(null);
        mp.setOnInfoListener(null);
        mp.setOnBufferingUpdateListener(null);
        mp.setOnSeekCompleteListener(null);
        mp.setOnVideoSizeChangedListener(null);
    }
}
