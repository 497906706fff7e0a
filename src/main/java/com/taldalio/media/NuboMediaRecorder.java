/*
 * Records microphone audio, and camera video when a video source is given, into a local cache
 * file, then uploads that file to the server folder named in the requested output path. The
 * constructor configures and prepares the recorder and attaches static listeners that forward info
 * and error events as command 33. startRecording runs start() on an AsyncTask; stop waits for that
 * task before stopping, and reset or release starts a single upload guarded by isFileUploaded.
 * Failures are reported to the platform through sendErrorMsgToPlt instead of being thrown.
 */
package com.taldalio.media;

import app.session.FileUploadTask;
import app.session.NuboParams;
import app.stream.OutStreamManager;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.io.IOException;

public class NuboMediaRecorder extends MediaRecorder {

	private static final int MEDIA_RECORDER_EVENT_ERROR = 1;
	private static final int MEDIA_RECORDER_EVENT_INFO = 2;

	public static final String TAG = "NuboMediaRecorder";

	// Cmd hash from SDK MediaRecorder instance object.
	private final int mMediaRecorderHash;
	public final int mProcessId;

	private Context mContext = null;

	// server supplied media player stream file folder.
	private String mPlatformFolder = null;
	private String mFileName = null;
	private String mLocalFilePath = null;
	private boolean isFileUploaded = false;

	// Flag and variables
	public static final boolean DEBUG_MEDIA_RECORDER = false;
	/**
	 * Volatile because the start task writes it on a background thread while stop and release read
	 * it on the caller's thread.
	 */
	private volatile boolean isRecording;
	private boolean prepared = false;
	private MediaPrepareTask startTask = null;
	public boolean mStartWhenPrepared = false;
	private NuboParams nParams;

	public NuboMediaRecorder(final int mediaRecorderHash, final int audioOutputFormat, final String outputFile, final long maxFileSize, final int maxDurationMs,
			final int processId, final int videoSource, final int videoWidth, final int videoHeight, int videoEncoder, Camera camera) {

		super();

		Log.v(TAG, "Reached NuboMediaRecorder constructor");
		mContext = NuboClientActivity.instance.getApplicationContext();
		nParams = NuboParams.getInstance();

		mMediaRecorderHash  = mediaRecorderHash;
		mProcessId = processId;

		// to calculate file name location and path
		int index = outputFile.lastIndexOf("/");
		if (index != -1) {
			mFileName = outputFile.substring(index + 1);
			mPlatformFolder = outputFile.substring(0, index);
		}
		mLocalFilePath = mContext.getCacheDir().getAbsolutePath() + "/"
				+ mFileName;

		// A videoSource of -1 records audio only; the camera is unlocked before setCamera so the
		// recorder can take it over. Sources are set before the output format and encoders after
		// it, the order MediaRecorder requires.
		if (videoSource != -1) {
			camera.unlock();
			setCamera(camera);
			setVideoSource(MediaRecorder.VideoSource.CAMERA);
		}
		setAudioSource(MediaRecorder.AudioSource.MIC);
		setOutputFormat(audioOutputFormat);
		if (videoSource != -1)  {
			setVideoSize(videoWidth, videoHeight);
			setVideoEncoder(videoEncoder);
		}
		setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		setOutputFile(mLocalFilePath);
		
		// A limit of -1 leaves that recorder limit unset.
		if(maxFileSize != -1) {		
			setMaxFileSize(maxFileSize);
		}
		
		if(maxDurationMs != -1) {				
			setMaxDuration(maxDurationMs);
		}

		// If prepare fails the platform is told and prepared stays false, so startRecording does
		// nothing.
		try {
			prepare();
			prepared = true;
			MediaRecorderListener.assignMediaRecorderListener(this);
		} catch (IOException e) {
			Log.v(TAG, " prepare IOException");
			sendErrorMsgToPlt();
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e(TAG, " prepare IllegalStateException");
			sendErrorMsgToPlt();
			e.printStackTrace();
		}
		if (mStartWhenPrepared && prepared) {
			startRecording();
		}
	}

	@Override
	public void release() {
		Log.v(TAG, "Reached release");
		isRecording = false;

		try {
			super.release();
		} catch (IllegalStateException e) {
			Log.e(TAG, " release IllegalStateException");
			sendErrorMsgToPlt();
			e.printStackTrace();
		}
		
		// Whichever of reset or release runs first triggers the upload; in totalRelease reset
		// uploads and release skips it.
		if (isFileUploaded == false) {
			isFileUploaded = true;
			new FileUploadTask(mContext).execute(nParams.loginToken,
					mLocalFilePath, mPlatformFolder);
		}

	}

	@Override
	public void reset() {
		
		Log.v(TAG, "Reached reset");
		
		MediaRecorderListener.unassignMediaRecorderListener(this);		
		if(isFileUploaded == false) {
			isFileUploaded = true;
			new FileUploadTask(mContext).execute(nParams.loginToken,
					mLocalFilePath, mPlatformFolder);				
		}
		
		isRecording = false;
		try {
			super.reset();
		} catch (IllegalStateException e) {
			Log.e(TAG, " reset IllegalStateException");
			sendErrorMsgToPlt();
			e.printStackTrace();
		}
	}

	private void sendErrorMsgToPlt() {
		// Command 33 with the error event type, MEDIA_RECORDER_ERROR_UNKNOWN and extra -1, the
		// same shape the error listener uses.
		OutStreamManager.getInstance().sendCmd(
				(byte) 33,
				mProcessId,
				mMediaRecorderHash,
				MEDIA_RECORDER_EVENT_ERROR,
				MEDIA_RECORDER_ERROR_UNKNOWN, -1);
	}

	public void startRecording() {
		Log.v(TAG, "Reached startRecording");
		// Calls while recording or before a successful prepare are ignored.
		if (!isRecording) {
			if (prepared) {
				try {
					startTask = new MediaPrepareTask();
					startTask.execute(null, null, null);
				} catch (IllegalStateException e) {
					Log.e(TAG, " start IllegalStateException");
					sendErrorMsgToPlt();
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void stop() {

		Log.v(TAG, "Reached stop");
		MediaRecorderListener.unassignMediaRecorderListener(this);
		// A start still running in the background is waited for, so that it is stopped too.
		if (startTask != null) {
			try {
				// get() blocks until the background start has finished, so isRecording reflects
				// its outcome before deciding whether to stop.
				startTask.get();
			} catch (Exception e) {
				// a failed start is handled in the task
			}
		}
		if (!isRecording) {

			return;
		}

		isRecording = false;
		try {
			super.stop();		
		} catch (IllegalStateException e) {
			Log.e(TAG, " stop IllegalStateException");
			sendErrorMsgToPlt();
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, " stop Exception");
			sendErrorMsgToPlt();
			e.printStackTrace();
		}
	}
	
	public void totalRelease() {
		Log.v(TAG,"Reached totalRelease");
		// Stop, reset, release is the order the recorder's state machine accepts; reset also
		// starts the upload.
		stop();
		reset();
		release();
	}

	/**
	 * Always returns true; a failed start is reported to the platform and leaves isRecording false.
	 */
	public class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		public Boolean doInBackground(Void... voids) {

			try {
				// start() runs off the caller's thread; isRecording becomes true only if it
				// returns normally.
				start();
				isRecording = true;
			} catch (Exception e) {
				isRecording = false;
				Log.e(TAG, " MediaPrepareTask start  Exception ", e);
				sendErrorMsgToPlt();
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean isRecording) {

		}
	}

	/**
	 * The listeners are shared by all recorders and cast the callback argument back to
	 * NuboMediaRecorder to read its process id and hash.
	 */
	public static class MediaRecorderListener {

		private static final MediaRecorder.OnInfoListener sMediaRecorderInfoListener = new MediaRecorder.OnInfoListener() {

			@Override
			public void onInfo(android.media.MediaRecorder mr, int what,
					int extra) {
				NuboMediaRecorder nuboMediaRecorder = (NuboMediaRecorder) mr;
				// Info events go out as command 33 with the info event type and the recorder's
				// what and extra values unchanged.
				OutStreamManager.getInstance().sendCmd(
						(byte) 33,
						nuboMediaRecorder.mProcessId,
						nuboMediaRecorder.mMediaRecorderHash,
						MEDIA_RECORDER_EVENT_INFO,
						what, extra);
			}
		};

		private static final MediaRecorder.OnErrorListener sMediaRecorderErrorListener = new MediaRecorder.OnErrorListener() {

			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				NuboMediaRecorder nuboMediaRecorder = (NuboMediaRecorder) mr;
				OutStreamManager.getInstance().sendCmd(
						(byte) 33,
						nuboMediaRecorder.mProcessId,
						nuboMediaRecorder.mMediaRecorderHash,
						MEDIA_RECORDER_EVENT_ERROR,
						what, extra);
			}
		};

		private MediaRecorderListener() {
		}

		public static final void assignMediaRecorderListener(
				final NuboMediaRecorder mediaRecorder) {
			Log.v(TAG,
					"Reached MediaRecorderListener:assignMediaRecorderListener");
			mediaRecorder.setOnErrorListener(sMediaRecorderErrorListener);
			mediaRecorder.setOnInfoListener(sMediaRecorderInfoListener);
		}

		public static final void unassignMediaRecorderListener(
				final NuboMediaRecorder mediaRecorder) {
			mediaRecorder.setOnErrorListener(null);
			mediaRecorder.setOnInfoListener(null);
		}

	}
}
