/*
 * Plays media files hosted on the server through the platform MediaPlayer and reports the playback
 * position back as outgoing commands. setDataSource builds the URL, using a numbered segment file
 * while processing is unfinished; prepareAsync attaches the MediaListeners callbacks; start
 * launches two polling loops on a main-looper handler. The loops and MediaListeners share the
 * public flags (isPrepared, isNeedToWait, indexInServer, currentStreamIndex,
 * ffmpegProcessingFinished, liveStream) to decide whether to resume, reload a newer segment, keep
 * waiting or report progress. The lifecycle overrides cancel pending handler messages before
 * delegating, so no poll runs against a stopped or released player.
 */
package com.taldalio.media;

import app.common.text.util.TextBuilder;
import app.session.MgmtUrls;
import app.session.NuboParams;
import app.stream.OutStreamManager;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class NuboMediaPlayer extends MediaPlayer {

	// server supplied media player stream file name.
	private String mStreamFileName = null;
	private SurfaceHolder mHolder = null;
	/**
	 * Playback position in milliseconds that start() seeks back to; -1 means none. lastPosition
	 * keeps the previous value, copied on each progress report.
	 */
	public int mPosition = -1;
	public int lastPosition = -1;
	// server supplied media player duration.
	private int mDurationInServer = -1;

	public boolean playWhenPrepared = false;
	public boolean isPrepared = false;
	public boolean isFromOnComplete = false;
	public boolean isNeedToWait = false;

	/**
	 * Segment number appended to the file name in setDataSource, starting at 1; a value above
	 * currentStreamIndex means a newer segment than the one loaded.
	 */
	public int indexInServer = 1;
	public int currentStreamIndex = -1;
	public boolean ffmpegProcessingFinished = false;
	public boolean liveStream = false;

	public boolean setDataFailed = false;
	public boolean prepareEntireFile = false;

	public static final String TAG = "nubo.NuboMediaPlayer";

	// Cmd hash from SDK MediaPlayer instance object.
	private final int mMediaPlayerHash;
	public final int mProcessId;

	public static final int WAIT_FOR_PREPARE = 2;
	public static final int UPDATE_STREAM_INDEX = 3;

	private static final int SEND_PROGRESS = 1;

	/**
	 * Bound to the main looper, so progress and index polls run on the main thread whichever
	 * thread called start().
	 */
	public final MediaHandler mMediaHandler = new MediaHandler(this, Looper.getMainLooper());
	public NuboParams mNuboParams = NuboParams.getInstance();

	public static class MediaHandler extends Handler {

		/**
		 * Held weakly so delayed messages still queued do not keep a discarded player reachable; a
		 * collected player makes handleMessage return at once.
		 */
		private final WeakReference<NuboMediaPlayer> nmpRef;

		public MediaHandler(NuboMediaPlayer nmp, Looper looper) {
			super(looper);
			nmpRef = new WeakReference<NuboMediaPlayer>(nmp);
		}

		@Override
		public void handleMessage(Message msg) {

			NuboMediaPlayer nuboMediaPlayer = nmpRef.get();
			if(nuboMediaPlayer == null) {
				return;
			}
			
			try {				
				switch (msg.what) {
				case SEND_PROGRESS:
					int currentPos = -1;
					boolean isPlaying;
					// Both calls throw IllegalStateException in states such as after release; the
					// poll then counts as not playing and drops queued progress messages.
					try {
						isPlaying = nuboMediaPlayer.isPlaying();
						currentPos = nuboMediaPlayer.getCurrentPosition();
					} catch (IllegalStateException e) {
						Log.v(
								TAG,
								"EXCEPTION=",
								e);
						isPlaying = false;
						this.removeMessages(SEND_PROGRESS);
					}
					// get current progress on file stream playback
					if (!isPlaying && nuboMediaPlayer.isPrepared) {
						// resume from the saved position once the player has enough data for it
						if(nuboMediaPlayer.isNeedToWait && 
								(nuboMediaPlayer.mPosition != -1 && nuboMediaPlayer.mPosition < nuboMediaPlayer.getDuration()) && 
								!nuboMediaPlayer.isFromOnComplete) {
							// start() seeks to mPosition and posts a fresh SEND_PROGRESS itself,
							// so breaking here avoids scheduling a second one.
							nuboMediaPlayer.start();
							break;
						}
					}
					// a newer stream segment is available while playback is stalled, so reload it
					if (!isPlaying && nuboMediaPlayer.liveStream == false && 
							nuboMediaPlayer.isNeedToWait &&
							(nuboMediaPlayer.indexInServer > nuboMediaPlayer.currentStreamIndex ||
							nuboMediaPlayer.ffmpegProcessingFinished)) {						
						// Example: with indexInServer 3 and currentStreamIndex 2, a stalled
						// non-live player waiting for data is reset to load the newer segment;
						// polling stops until start runs again.
						MediaListeners.resetMediaPlayer(nuboMediaPlayer);
						break;
					}

					// Non-live playback waiting for data polls every 2 seconds without reporting;
					// otherwise the position is reported each second only while playing, and the
					// loop ends once playback stops.
					if (nuboMediaPlayer.isNeedToWait && nuboMediaPlayer.liveStream==false) {
						sendMessageDelayed(obtainMessage(SEND_PROGRESS), 2000);
					} else {
						if (isPlaying) {
							nuboMediaPlayer.lastPosition = nuboMediaPlayer.mPosition;
							nuboMediaPlayer.mPosition = nuboMediaPlayer.getCurrentPosition();
							
							// Command 30 carries the process id, the player hash and currentPos
							// read at the top of this poll.
							OutStreamManager.getInstance().sendCmd(
									(byte) 30,
									nuboMediaPlayer.mProcessId,
									nuboMediaPlayer.mMediaPlayerHash,
									currentPos);
							sendMessageDelayed(obtainMessage(SEND_PROGRESS),
									1000);
						}
					}
					break;
				case UPDATE_STREAM_INDEX: {
					// Index polling repeats every 3 seconds and ends once processing has finished;
					// the end-of-file check is refreshed on each round.
					if (nuboMediaPlayer.ffmpegProcessingFinished) {
						removeMessages(UPDATE_STREAM_INDEX);
					} else {
						MediaListeners.getStreamIndex(nuboMediaPlayer);						
						MediaListeners.isEndOfFileExists(nuboMediaPlayer);						
						sendMessageDelayed(obtainMessage(UPDATE_STREAM_INDEX), 3000);
					}
					break;
				}
				}
			} catch (IllegalStateException e) {
				Log.e(TAG,
						" release failed -  IllegalStateException");
				e.printStackTrace();
			}
		}
	}
	
	public void setDurationInServer(int durationInServer) {
		this.mDurationInServer = durationInServer;
		// The stored duration is always updated; it is sent only when platformVersionCode is at least
		// 201.
		if(ClientApp.platformVersionCode >= 201){
			// Command 37 carries the new duration with the same process id and hash as the
			// progress reports.
			OutStreamManager.getInstance().sendCmd(
					(byte) 37,
					mProcessId,
					mMediaPlayerHash,
					durationInServer);
		}
	}

	@Override
	public void setDataSource(String streamFileName) {
		Log.v(TAG, "Reached setDataSource");
		// The base name is kept even when a segment name is played, so getStreamFileName()
		// returns the base.
		this.mStreamFileName = streamFileName;
		// until processing has finished, play the numbered segment file
		if (!ffmpegProcessingFinished && !liveStream) {
			streamFileName = TextBuilder.concat(new StringBuilder().append(mStreamFileName).append("_"), indexInServer, ".mp4");
		}
		if (!liveStream) {
			MediaListeners.isEndOfFileExists(this);
		}
		try {
			super.setDataSource(MgmtUrls.getStreamFileUrl(mNuboParams.loginToken, streamFileName, liveStream));
		} catch (IOException e) {
			Log.v(TAG, " setDataSource IOException");
			setDataFailed = true;
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.v(TAG, " setDataSource IllegalArgumentException");
			setDataFailed = true;
			e.printStackTrace();
		} catch (SecurityException e) {
			Log.v(TAG, " setDataSource SecurityException");
			setDataFailed = true;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.v(TAG, " setDataSource IllegalStateException");
			setDataFailed = true;
			e.printStackTrace();
		}
	}

	public SurfaceHolder getDisplay() {
		return mHolder;
	}

	public int getDurationInServer() {
		return mDurationInServer;
	}

	public int getHash() {
		return mMediaPlayerHash;
	}

	public int getProcessId() {
		return mProcessId;
	}

	public String getStreamFileName() {
		return mStreamFileName;
	}

	/**
	 * The hash and process id identify this player in every command it sends to the platform.
	 */
	public NuboMediaPlayer(int mediaPlayerHash, int processId) {
		super();
		mMediaPlayerHash = mediaPlayerHash;
		mProcessId = processId;
	}

	@Override
	public void pause() {
		Log.v(TAG, " Reached pause");
		try {
			mMediaHandler.removeMessages(SEND_PROGRESS);
			mMediaHandler.removeMessages(WAIT_FOR_PREPARE);
			mMediaHandler.removeMessages(UPDATE_STREAM_INDEX);

			super.pause();

		} catch (IllegalStateException e) {
			Log.e(TAG, " release failed -  IllegalStateException");
			e.printStackTrace();
		}
	}

	@Override
	public void prepareAsync() {
		Log.v(TAG, "Reached prepareAsync");
		// assign media player listeners
		MediaListeners.assignMediaListeners(this);
		try {
			// The 30-second WAIT_FOR_PREPARE message is queued before preparation begins, carrying
			// this player, and is removed by pause, reset, release and totalRelease.
			mMediaHandler.sendMessageDelayed(mMediaHandler.obtainMessage(WAIT_FOR_PREPARE, this), 30*1000);
			super.prepareAsync();
		} catch (IllegalArgumentException e) {
			Log.v(TAG, " setDataSource IllegalArgumentException");
			e.printStackTrace();
		} catch (SecurityException e) {
			Log.v(TAG, " setDataSource SecurityException");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.v(TAG, " setDataSource IllegalStateException");
			e.printStackTrace();
		}
	}

	@Override
	public void release() {
		Log.v(TAG, "Reached release");
		try {
			mMediaHandler.removeMessages(SEND_PROGRESS);
			mMediaHandler.removeMessages(WAIT_FOR_PREPARE);
			mMediaHandler.removeMessages(UPDATE_STREAM_INDEX);
			super.release();
		} catch (IllegalStateException e) {
			Log.e(TAG, " release failed -  IllegalStateException");
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		Log.v(TAG, " Reached reset");
		try {
			mMediaHandler.removeMessages(SEND_PROGRESS);
			mMediaHandler.removeMessages(WAIT_FOR_PREPARE);
			mMediaHandler.removeMessages(UPDATE_STREAM_INDEX);
			
			MediaListeners.unassignMediaListeners(this);
			// Clearing isPrepared makes start() a no-op until a new preparation completes;
			// playWhenPrepared marks the next preparation to play.
			isPrepared = false;
			playWhenPrepared = true;
			super.reset();
		} catch (IllegalStateException e) {
			Log.e(TAG, " release failed -  IllegalStateException");
			e.printStackTrace();
		}
	}

	public void resumeFromPos(int mPosition) {
		this.mPosition = mPosition;
	}

	@Override
	public void seekTo(int msec) {
		Log.v(TAG,"Reached seekTo");
		try {
			mPosition = msec;
			// the duration seek command is playing is more then the duration
			// already in media player so wait till new data arrives
			if(getDuration() > mPosition) {
				isNeedToWait = false;
				super.seekTo(msec);
			} else {
				if(isNeedToWait==false) {
					isNeedToWait = true;
					MediaListeners.resetMediaPlayer(this);
				}
			}
		} catch (IllegalStateException e) {
			Log.e(
					TAG,
					" seekTo failed -  IllegalStateException");
			e.printStackTrace();
		}
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		mHolder = sh;
		super.setDisplay(sh);	
	}

	@Override
	public void start() {
		Log.v(TAG, " Reached start");
		// A start before preparation is ignored without error.
		if (isPrepared == false) {			
			return;
		}
		try {
			// Seeking here can itself reset the player when the saved position lies beyond the
			// current duration.
			if(mPosition != -1 && this.getDuration()>0) {
				seekTo(mPosition);
			}
			// in case of live file we should start the media player immediately
			if(liveStream) {
				super.start();
			}
			
			if (isNeedToWait == false && !isPlaying() &&  getDuration()>0) {
				super.start();
			}
			// A duration of 0 means no playable data yet, so the progress loop switches to its
			// 2-second wait polling.
			if(getDuration() == 0) {
				isNeedToWait = true;
			}
			mMediaHandler.sendEmptyMessage(SEND_PROGRESS);
			mMediaHandler.sendEmptyMessage(UPDATE_STREAM_INDEX);
		} catch (IllegalStateException e) {
			Log.e(
					TAG,
					" start mediaPlayer failed -  IllegalStateException");
			e.printStackTrace();
		}
	}

	@Override
	public void stop() {
		Log.v(TAG,	" Reached stop");
		try {
			mMediaHandler.removeMessages(SEND_PROGRESS);
			mMediaHandler.removeMessages(UPDATE_STREAM_INDEX);
			super.stop();
		} catch (IllegalStateException e) {
			Log.e(TAG, " release failed -  IllegalStateException");
			e.printStackTrace();
		}
	}

	/**
	 * Unlike release(), also drops the stored surface holder so getDisplay() returns null
	 * afterwards.
	 */
	public void totalRelease() {
		Log.v(TAG, "Reached totalRelease");
		try {
			mMediaHandler.removeMessages(SEND_PROGRESS);
			mMediaHandler.removeMessages(WAIT_FOR_PREPARE);
			mMediaHandler.removeMessages(UPDATE_STREAM_INDEX);
			mHolder = null;
			super.release();
		} catch (IllegalStateException e) {
			Log.e(TAG, " release failed -  IllegalStateException");
			e.printStackTrace();
		}
	}
}
