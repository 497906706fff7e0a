package com.taldalio.media;

import app.stream.OutStreamManager;

import android.media.AudioRecord;

import com.taldalio.util.Log;

import java.util.Arrays;

/**
 * NuboAudioRecord class extends {@link AudioRecord}.
 */
public class NuboAudioRecord extends AudioRecord {

    /** The Constant DEBUG_AUDIO_RECORD. */
    public final static boolean DEBUG_AUDIO_RECORD = false;

    /** The Constant TAG. */
    public final static String TAG = "NuboAudioRecord";

    /** The m buffer elements to rec. */
    public int mBufferElementsToRec = 1024;

    /** Buffer for the recorded audio data. */
    public byte[] mAudioData = new byte[1024];

    /** The m audio record state. */
    private int mState = AudioRecord.STATE_UNINITIALIZED;

    /** The m is recording. */
    private volatile boolean mIsRecording = false;

    /** The m write audio data thread. */
    private Thread mWriteAudioDataThread = null;

    /** The m process id. */
    public final int mProcessId;

    //ID.
    private final int mAudioRecordHash;

    /**
     * Constructor of NuboAudioRecord.
     *
     * @param recorderHash object's ID
     * @param processId    process id for which object was created
     * @param audioSource  the audio source {@see AudioRecord}
     * @param sampleRateInHz the sample rate
     * @param channelConfig channel configuration
     * @param audioFormat the audio format
     * @param bufferSizeInBytes the buffer size in bytes
     */
    public NuboAudioRecord(final int recorderHash, final int processId,
                           int audioSource, int sampleRateInHz, int channelConfig,
                           int audioFormat, int bufferSizeInBytes) {
        super(audioSource,
        sampleRateInHz,
        channelConfig,
        audioFormat,
        bufferSizeInBytes);

        mAudioRecordHash = recorderHash;
        mProcessId = processId;
        // Records whether the base constructor left the object initialized. startRecording checks
        // the state again.
        mState = getState();
    }

    /**
     * Start write audio data thread.
     *
     * @param record the record
     */
    private void startWriteAudioDataThread(final NuboAudioRecord record) {
        // One reader thread at a time: stop() ends it and clears the field.
        if (mWriteAudioDataThread != null)
            return;
        mWriteAudioDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudioData(record);
            }
        });
        mWriteAudioDataThread.start();
    }

    /**
     * Write the audio data to the server.
     * @param record audio record object
     */
    private void writeAudioData(final NuboAudioRecord record) {
        // Runs until stop, release or totalRelease clears the flag, or until a read returns no
        // bytes.
        while (record.mIsRecording) {
            int numOfBytes = record.read(record.mAudioData, 0, record.mAudioData.length);
            // 0 or an error code (ERROR_INVALID_OPERATION, ERROR_BAD_VALUE, ERROR_DEAD_OBJECT...)
            if (numOfBytes <= 0) {
                Log.e(TAG, "Error reading audio data! " + numOfBytes);
                break;
            }
            // Each chunk is sent with this object's process id and hash: a copy of the bytes read,
            // since the buffer is filled again while the command is still being written.
            OutStreamManager.getInstance().sendCmd((byte) 32, mProcessId, record.mAudioRecordHash,
                    Arrays.copyOf(record.mAudioData, numOfBytes), numOfBytes);
        }
    }

    /**
     * Gets the process id.
     * @return proces idS
     */
    public int getProcessId() {
        return mProcessId;
    }

    /** (non-Javadoc).
     *
     * @see android.media.AudioRecord#release()
     */
    @Override
    public void release() {
        // The flag is cleared before the native release so the reader loop exits.
        mIsRecording = false;
        super.release();
    }

    @Override
    public void startRecording() {
        mState = getState();
        // Recording does not start unless the object is initialized.
        if (mState != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "startRecording - AudioRecord state is not ready to use!!!");
            return;
        }
        try {
            Log.v(TAG, "startRecording; mState = " + mState
                    + ", nIsRecording = " + mIsRecording);
            super.startRecording();
        } catch (IllegalStateException e)
        {
            Log.e(TAG, "EXCEPTION=", e);
            // If the base start fails, the flag stays false and no reader thread is started.
            return;
        }
        mState = getState();
        // The flag must be true before the thread starts, or its loop would exit at once.
        mIsRecording = true;
        startWriteAudioDataThread(this);
    }

    /** (non-Javadoc).
     *
     * @see android.media.AudioRecord#stop()
     */
    @Override
    public void stop() {
        // The flag is cleared first so the reader loop stops.
        mIsRecording = false;
        super.stop();
        // The reader has ended when stop returns, so a new startRecording starts a new one.
        if (mWriteAudioDataThread != null) {
            try {
                mWriteAudioDataThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mWriteAudioDataThread = null;
        }
    }

    /**
     * Called by MediaManager when records are removed per process. It calls the base release
     * directly, skipping the override.
     */
    public void totalRelease() {
        Log.v(TAG, "Reached totalRelease");
        mIsRecording = false;
        super.release();
    }
}
