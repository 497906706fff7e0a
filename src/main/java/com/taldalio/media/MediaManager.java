package com.taldalio.media;

import android.util.SparseArray;

import com.taldalio.client.NuboClientActivity;

import java.util.Stack;

/**
 * The Class MediaManager.
 */
public class MediaManager {
    /** The Constant DEBUG_MEDIA. */
    static public final boolean DEBUG_MEDIA = false;

    /** The m media recorder. */
    public SparseArray<MediaRecorderObject> mMediaRecorderObject;

    /** The m media players. */
    public SparseArray<NuboMediaPlayer> mMediaPlayers;

    /** The m audio records. */
    public SparseArray<AudioRecordObj> mAudioRecordObj;

    /** The m decoders. */
    public SparseArray<MediaDecoder> mMediaDecoders;

    /** The single instance. */
    private static MediaManager instance = null;
    /**
     * Last decoder added, with its time and process, used by addMediaDecoder to pair decoders.
     */
    private MediaDecoder recentDecoder = null;
    /**
     * Holds the recorders of one process keyed by recorder hash. It is created with its first
     * entry.
     */
    public class MediaRecorderObject {
        public SparseArray<NuboMediaRecorder> mMediaRecorder;
        public MediaRecorderObject(int key, NuboMediaRecorder obj) {
            this.mMediaRecorder = new SparseArray<NuboMediaRecorder>();
            mMediaRecorder.put(key, obj);
        }
    }
    /**
     * Holds the audio records of one process keyed by record hash. It is created with its first
     * entry.
     */
    public class AudioRecordObj {
        public SparseArray<NuboAudioRecord> mAudioRecord;
        public AudioRecordObj(int key, NuboAudioRecord obj) {
            this.mAudioRecord = new SparseArray<NuboAudioRecord>();
            mAudioRecord.put(key, obj);
        }
    }
    /** Time at which the most recent decoder was added. */
    private long recentDecoderTS = 0;
    /**
     * Only meaningful while recentDecoderTS is non-zero.
     */
    private int recentDecoderProcess;

    /**
     * Instantiates a new media manager.
     */
    private MediaManager() {
        mMediaPlayers = new SparseArray<NuboMediaPlayer>();
        mAudioRecordObj = new SparseArray<AudioRecordObj>();
        mMediaRecorderObject = new SparseArray<MediaRecorderObject>();
        mMediaDecoders = new SparseArray<MediaDecoder>();
    }

    /**
     * Gets the single instance of MediaManager.
     *
     * @return single instance of MediaManager
     */
    public static MediaManager getInstance() {
        // The instance is created on the first call and reused after that.
        if (instance != null)
            return instance;
        else
            instance = new MediaManager();
        return instance;
    }

    /**
     * Adds the audio record.
     * @param key the key
     * @param audioRecord audio record
     * @param processId process id
     */
    public void addAudioRecord(int key, NuboAudioRecord audioRecord, int processId) {
        // The outer map is keyed by process id and the inner map by record key.
        AudioRecordObj audioRec = mAudioRecordObj.get(processId);
        if (audioRec == null) {
            mAudioRecordObj.put(processId, new AudioRecordObj(key, audioRecord));
        } else
            audioRec.mAudioRecord.put(key, audioRecord);
    }

    /**
     * Adds the media decoder.
     *
     * @param key the key
     * @param mediaDecoder the media decoder
     * @param processId
     * @return the media decoder
     */
    public MediaDecoder addMediaDecoder(int key, MediaDecoder mediaDecoder, int processId) {
        mMediaDecoders.put(key, mediaDecoder);
        MediaDecoder ret = null;
        long ts = System.currentTimeMillis();
        // Returns the previous decoder when it was added less than 500 ms earlier, for the same
        // process, with the other audio/video kind. For example, audio added at t=1000 and video
        // at t=1300 returns the audio decoder, but video at t=1600 returns null. recentDecoderTS
        // is 0 whenever recentDecoder is null, so the time check guards the dereference.
        if ((ts - recentDecoderTS) < 500)
            if (processId == recentDecoderProcess && recentDecoder.isAudio() !=
                    mediaDecoder.isAudio()) {
                ret = recentDecoder;
                // the pair waits on each other's presentation time (MediaDecoder.run)
                ret.syncDecoder = mediaDecoder;
                mediaDecoder.syncDecoder = ret;
            }
        // Every new decoder becomes the reference for the next call, whether or not it was paired.
        recentDecoder = mediaDecoder;
        recentDecoderTS = ts;
        recentDecoderProcess = processId;
        return ret;
    }

    /**
     * Adds the media player.
     *
     * @param key the key
     * @param mediaPlayer the media player
     */
    public void addMediaPlayer(int key, NuboMediaPlayer mediaPlayer) {
        mMediaPlayers.put(key, mediaPlayer);
    }

    /**
     * Adds the media recorder.
     *
     * @param key the key
     * @param mediaRecorder the media recorder
     * @param processId
     */
    public void addMediaRecorder(int key, NuboMediaRecorder mediaRecorder, int processId) {
        MediaRecorderObject mediaRec = mMediaRecorderObject.get(processId);
        if (mediaRec == null) {
            mMediaRecorderObject.put(processId, new MediaRecorderObject(key, mediaRecorder));
        } else
            mediaRec.mMediaRecorder.put(key, mediaRecorder);
    }

    /**
     * Gets the audio record.
     *
     * @param key hash code of audio record object
     * @param processId process Id
     *
     * @return the audio record
     */
    public NuboAudioRecord getAudioRecord(int key, int processId) {
        AudioRecordObj audioRec = mAudioRecordObj.get(processId);
        // The process must already have an entry; there is no null check here.
        return audioRec.mAudioRecord.get(key);
    }

    /**
     * Gets the media decoder.
     *
     * @param key the key
     * @return the media decoder
     */
    public MediaDecoder getMediaDecoder(int key) {
        return mMediaDecoders.get(key);
    }

    /**
     * Gets the media player.
     *
     * @param key the key
     * @return the media player
     */
    public NuboMediaPlayer getMediaPlayer(int key) {
        return mMediaPlayers.get(key);
    }

    /**
     * Gets the media players.
     *
     * @return the media players
     */
    public SparseArray<NuboMediaPlayer> getMediaPlayers() {
        return mMediaPlayers;
    }
    /**
     * Gets the media recorder.
     *
     * @param recorderId the key
     * @param processId
     *
     * @return the media recorder
     */
    public NuboMediaRecorder getMediaRecorder(int recorderId, int processId) {
        MediaRecorderObject mediaRec = mMediaRecorderObject.get(processId);
        // The process must already have an entry; there is no null check here.
        return mediaRec.mMediaRecorder.get(recorderId);
    }
    /**
     * Removes the audio record.
     * @param key key
     * @param processId
     */
    public void removeAudioRecord(int key, int processId) {
        AudioRecordObj audioRecord = mAudioRecordObj.get(processId);
        if (audioRecord != null)
            audioRecord.mAudioRecord.remove(key);
    }

    /**
     * Removes the audio records for process.
     * @param processId the process id
     */
    public void removeAudioRecordsForProcess(int processId) {
        // Marks each outer index only once, even when several of its records match.
        boolean needToRemove = true;
        Stack<Integer> stack = new Stack<Integer>();
        int numOfAudioRecs = mAudioRecordObj.size();
        for (int i = 0; i < numOfAudioRecs; i++) {
            needToRemove = true;
            AudioRecordObj audioRecObj = mAudioRecordObj.valueAt(i);
            int numOfRecorders = audioRecObj.mAudioRecord.size();
            for (int j = 0; j < numOfRecorders; j++) {
                NuboAudioRecord audioRecord = audioRecObj.mAudioRecord.valueAt(j);
                // ALL_PROCESSES matches every entry.
                if (processId == NuboClientActivity.ALL_PROCESSES || processId == audioRecord.getProcessId()) {
                    audioRecord.totalRelease();
                    if (needToRemove) {
                        stack.push(i);
                        needToRemove = false;
                    }
                }
            }
        }
        // Indices were pushed in ascending order and are popped in descending order, so each
        // removeAt leaves the indices still to be removed unchanged.
        while (!stack.isEmpty()) {
            int i = stack.pop();
            mAudioRecordObj.removeAt(i);
        }
    }

    /**
     * Removes the media decoder.
     *
     * @param key the key
     */
    public void removeMediaDecoder(int key) {
        MediaDecoder mediaDecoder = getMediaDecoder(key);
        if (mediaDecoder != null) {
            mediaDecoder.close();
            mMediaDecoders.remove(key);
            // Clears the pairing reference so addMediaDecoder never returns a closed decoder.
            if (mediaDecoder == recentDecoder) {
                recentDecoder = null;
                recentDecoderTS = 0;
            }
        }
    }

    /**
     * Removes the media player.
     *
     * @param key the key
     */
    public void removeMediaPlayer(int key) {
        mMediaPlayers.remove(key);
    }

    /**
     * Removes the media recorder.
     *
     * @param key the key
     *
     */
    public void removeMediaRecorder(int key, int processId) {
        MediaRecorderObject mediaRec = mMediaRecorderObject.get(processId);
        if (mediaRec != null)
            mediaRec.mMediaRecorder.remove(key);
    }

    /**
     * Removes the media recorders for process.
     *
     * @param processId the process id
     */
    public void removeMediaRecordersForProcess(int processId) {
        int numOfProcesses = mMediaRecorderObject.size();
        for (int i = 0; i < numOfProcesses; i++) {
            MediaRecorderObject recObj = mMediaRecorderObject.valueAt(i);
            int numOfProcessRecorders = recObj.mMediaRecorder.size();
            for (int j = 0; j < numOfProcessRecorders; j++) {
                NuboMediaRecorder mediaRecorder = recObj.mMediaRecorder.valueAt(j);
                if (processId == NuboClientActivity.ALL_PROCESSES || processId == mediaRecorder.mProcessId) {
                    mediaRecorder.totalRelease();
                    int key = recObj.mMediaRecorder.keyAt(j);
                    // The removal shifts the later entries down, so j and the count step back to
                    // visit the next entry. Outer per-process entries stay in place even when
                    // emptied.
                    recObj.mMediaRecorder.remove(key);
                    j--;
                    numOfProcessRecorders--;
                }
            }
        }
    }

    /**
     * Removes the media decoders for process.
     *
     * @param processId the process id
     */
    public void removeMediaDecodersForProcess(int processId) {
        int numOfNodes = mMediaDecoders.size();
        MediaDecoder mediaDecoder;
        // remove what had been created before.

        Stack<Integer> stack = new Stack<Integer>();
        for (int i = 0; i < numOfNodes; i++) {

            mediaDecoder = mMediaDecoders.valueAt(i);
            if (mediaDecoder != null) {
                if (processId == NuboClientActivity.ALL_PROCESSES
                        || mediaDecoder.getProcessId() == processId) {
                    mediaDecoder.close();
                    // Removal is deferred and done in reverse order so the loop indices stay
                    // valid.
                    stack.push(i);
                }
            }
        }
        while (!stack.isEmpty()) {
            int i = stack.pop();
            mMediaDecoders.removeAt(i);
        }
    }

    /**
     * Removes the media players for process.
     *
     * @param processId the process id
     */
    public void removeMediaPlayersForProcess(int processId) {
        int numOfPlayers = mMediaPlayers.size();
        NuboMediaPlayer mediaPlayer;
        // remove what had been created before.

        Stack<Integer> stack = new Stack<Integer>();
        for (int i = 0; i < numOfPlayers; i++) {

            mediaPlayer = mMediaPlayers.valueAt(i);
            if (mediaPlayer != null) {
                if (processId == NuboClientActivity.ALL_PROCESSES
                        || mediaPlayer.getProcessId() == processId) {
                    mediaPlayer.totalRelease();
                    // Removal is deferred and done in reverse order so the loop indices stay
                    // valid.
                    stack.push(i);
                }
            }
        }
        while (!stack.isEmpty()) {
            int i = stack.pop();
            mMediaPlayers.removeAt(i);
        }
    }
}
