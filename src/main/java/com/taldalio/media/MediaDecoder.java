/*
 * Runs one Android MediaCodec decoder on its own thread, fed through a locked command queue.
 * Callers call init, then startDecoder, which creates and starts the codec and then the thread;
 * after that, queueInputBuffer and flush post commands. The run loop takes each command and feeds
 * the codec. For a packet, it queues the bytes as input and then drains one output buffer: video
 * frames go to the view's surface, and audio PCM goes to an AudioTrack. Two decoders linked
 * through syncDecoder compare their published presentation times so that neither gets far ahead of
 * the other. close() only sets flags, and the thread releases the codec and track as it exits.
 */
package com.taldalio.media;

import app.panel.surface.RemoteSurfaceView;
import app.panel.surface.RemoteTextureView;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.taldalio.client.NuboClientActivity;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Objects;

public class MediaDecoder extends Thread {

    /**
     * Length of the AudioTrack buffer in milliseconds, used to size it in startDecoder.
     */
    private final static float BUFF_SIZE_MS = 100f;
    private final static String AUDIO = "audio/";

    /**
     * Mime prefix that decides a codec gets a surface in startDecoder.
     */
    private static final String VIDEO = "video/";
    /**
     * Output rate in Hz that the AudioTrack is built and played at, whatever the input format's
     * own rate.
     */
    private static final int OUT_SAMPLE_RATE = 48000;

    //    routing object
    public String TAG = "MediaDecoder";
    /**
     * Set from the format in init and empty until then; startDecoder and the TAG both depend on
     * it.
     */
    public String mMime = "";
    private MediaFormat mFormat;
    private boolean mIsAudio = false;
    /**
     * Created only in startDecoder's audio branch, so it stays null for a video decoder.
     */
    public AudioTrack mAudioTrack = null;
    /**
     * Peer decoder, normally the other stream of the same media, whose syncPresentationTimeUs
     * gates this one's output.
     */
    public MediaDecoder syncDecoder = null;

    /**
     * Presentation time of the last packet this thread queued, read by the peer decoder's thread
     * without a lock; 0 means nothing has been queued yet, and the peer's wait skips that case.
     */
    public long syncPresentationTimeUs = 0;
    //    states object
    private MediaCodec mDecoder;
    /**
     * Set by close() from another thread; the run loop checks it on every pass and before each
     * command.
     */
    private boolean closed;
    /**
     * Shared with callers under the mCmdsQueue lock; it makes the loop drop non-flush commands and
     * cuts the sync wait short.
     */
    private boolean flushed = false;

    //    buffers object
    private ByteBuffer[] mInputBuffers = null;
    private ByteBuffer[] mOutputBuffers = null;

    //    views
    private RemoteTextureView mTextureView = null;
    private RemoteSurfaceView mSurfaceView = null;

    private int mProcessId;
    private int mCodecIdx;

    /**
     * Input buffer indexes that executeDequeueInputBuffer obtained, guarded by their own lock.
     */
    private LinkedList<Integer> mInputBufferIdxs = new LinkedList<>();
    /**
     * Pending commands in arrival order; the list also serves as the monitor that producers notify
     * and the run loop waits on.
     */
    private LinkedList<CmdItem> mCmdsQueue = new LinkedList<>();

    /**
     * The thread body: it loops until close() or until the view reports it is no longer ready,
     * running one command per pass outside the queue lock.
     */
    public void run() {
        Log.i(TAG, "Starting thread...");
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        mInputBuffers = mDecoder.getInputBuffers();
        mOutputBuffers = mDecoder.getOutputBuffers();

        CmdItem cmdItem;
        // Counts consecutive empty 40 ms waits; more than 20 of them, about 0.8 s with no input,
        // marks the stream as idle.
        int num_wakes = 0;
        boolean textureFront = false;

        // Main decoding loop
        while (!closed && isSurfaceReady()) {
            synchronized (mCmdsQueue) {
                if (mCmdsQueue.isEmpty()) {
                    try {
                        // Bounded wait: close() does not notify, so the loop wakes at least every
                        // 40 ms to recheck the closed flag and surface readiness.
                        mCmdsQueue.wait(40);
                        ++num_wakes;
                    } catch (InterruptedException e) {
                    }
                }
                if (!mCmdsQueue.isEmpty()) {
                    // Runs once per active period: textureFront keeps the UI post from repeating
                    // for each command until an idle spell resets it.
                    if (mTextureView != null && !textureFront) {
                        Log.i(TAG, "Bring mTextureView to front");
                        NuboClientActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Objects.requireNonNull(mTextureView).bringToFront();
                            }
                        });
                        textureFront = true;
                    }
                    // preparing for next decoding cycle
                    num_wakes = 0;

                    cmdItem = mCmdsQueue.remove();
                    // A command taken while flushed is set and that isn't the flush itself is
                    // dropped; the flag is then cleared, so only this one pass discards.
                    if (flushed && !cmdItem.type.equals("flush")) {
                        // DO NOTHING
                        cmdItem = null;
                    }
                    flushed = false;
                } else {
                    // After about 0.8 s idle, textureFront is cleared, so the next command posts
                    // bringToFront again.
                    if (num_wakes > 20 && mTextureView != null && textureFront) {
                        Log.i(TAG, "Send mTextureView to back");
                        NuboClientActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Objects.requireNonNull(mTextureView);
                            }
                        });
                        textureFront = false;
                    }
                    cmdItem = null;
                }
            }

            // A null item means the wait timed out or the command was discarded; the loop goes
            // back to the lock and its checks.
            if (cmdItem == null)
                continue;

            // Checked again after the lock is released, since close() or the view can change while
            // waiting.
            if (closed || !isSurfaceReady())
                break;

            if (cmdItem.type.equals("QueueInputBufferCmd")) {
                QueueInputBufferCmd cmd = (QueueInputBufferCmd) cmdItem.cmd;
                executeQueueInputBuffer(cmd);
                DequeueOutputBufferCmd dcmd = new DequeueOutputBufferCmd();
                dcmd.info = bufferInfo;
                // One second, in microseconds, for the output drain that follows this packet.
                dcmd.timeoutUs = 1_000_000;

                // Published before the wait, so the peer decoder can already compare against this
                // packet.
                this.syncPresentationTimeUs = cmd.presentationTimeUs;

                if (this.syncDecoder != null) {
                    // guarantee interleeaving
                    int counter = 0;
                    // Waits in 10 ms steps while the peer has started and is behind this packet,
                    // for at most 100 steps (about 1 s), or until a flush or close sets flushed.
                    // Example: with this packet at 2_000_000 µs and the peer at 1_950_000 µs, it
                    // sleeps until the peer passes 2_000_000 µs or the second runs out.
                    while (this.syncDecoder.syncPresentationTimeUs > 0
                            && cmd.presentationTimeUs > this.syncDecoder.syncPresentationTimeUs
                            && counter < 1_000
                            && !flushed) {
                        try {
                            Thread.sleep(10);
                            counter += 10;
                        } catch (InterruptedException e) {
                            Log.e(TAG, "InterruptedException", e);
                            break;
                        }
                    }
                    if (closed || !isSurfaceReady())
                        break;

                    // If the peer is still behind after the wait, only the output drain is
                    // skipped; the input was already queued to the codec above.
                    if (this.syncDecoder.syncPresentationTimeUs > 0)
                        if (cmd.presentationTimeUs > this.syncDecoder.syncPresentationTimeUs) {
                            Log.d(TAG, "Sync. Dropped packet. presentationTimeUs: " + cmd.presentationTimeUs + ", synced.presentationTimeUs: " + this.syncDecoder.syncPresentationTimeUs);
                        }
                        else {
                            executeDequeueOutputBuffer(dcmd);
                        }
                    else
                        executeDequeueOutputBuffer(dcmd);
                }
                else {
                    executeDequeueOutputBuffer(dcmd);
                }
            } else if (cmdItem.type.equals("DequeueInputBufferCmd")) {
                DequeueInputBufferCmd cmd = (DequeueInputBufferCmd) cmdItem.cmd;
                executeDequeueInputBuffer(cmd);
            } else if (cmdItem.type.equals("DequeueOutputBufferCmd")) {
                DequeueOutputBufferCmd cmd = (DequeueOutputBufferCmd) cmdItem.cmd;
                executeDequeueOutputBuffer(cmd);
            } else if (cmdItem.type.equals("flush")) {
                executeFlush();
            } else {
                // Any type string other than the four handled above is logged and skipped.
                Log.e(TAG, "Invalid command type: " + cmdItem.type);
            }
        }

        Log.i(TAG, "Stop thread..");
        try {
            // The codec is stopped and released whichever way the loop ended, a view gone
            // unavailable too.
            Log.e(TAG, "Stop and release decoder");
            mDecoder.stop();
            mDecoder.release();
        } catch (Exception e) {
            Log.e(TAG, "mDecoder.stop(). error", e);
        }

        // mIsAudio being true here means startDecoder built the track, because the thread starts
        // only after that branch has succeeded.
        if (mIsAudio) {
            mAudioTrack.stop();
            mAudioTrack.release();
        }
    }

    /**
     * On success it records the index under its own lock and returns it. A negative MediaCodec
     * status refreshes the input buffer array and is returned as is, and an IllegalStateException
     * from a codec in the wrong state becomes -1.
     */
    private int executeDequeueInputBuffer(DequeueInputBufferCmd cmd) {
        try {
            int bufferIndex = mDecoder.dequeueInputBuffer(cmd.timeoutUs);
            if (bufferIndex >= 0) {
                synchronized (mInputBufferIdxs) {
                    mInputBufferIdxs.add(bufferIndex);
                }
                return bufferIndex;
            } else {
                mInputBuffers = mDecoder.getInputBuffers();
                return bufferIndex;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "dequeueInputBuffer IllegalStateException ", e);
            return -1;
        }
    }

    /**
     * Drains at most one output buffer per call, waiting up to cmd.timeoutUs. Status codes are
     * only logged; a real index is played and then released, and any exception is logged and
     * swallowed, so the loop keeps running.
     */
    private void executeDequeueOutputBuffer(DequeueOutputBufferCmd cmd) {
        MediaCodec.BufferInfo bufferInfo = cmd.info;
        long timeoutUs = cmd.timeoutUs;
        int outputBufIndex;
        try {
            outputBufIndex = mDecoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            byte[] audio_buf = new byte[8196];

            switch (outputBufIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                    // Refreshes the codec's output buffer set after the change; the result isn't
                    // kept, because getOutputBuffer is used below.
                    mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED" + " format : " + mDecoder.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    // Audio PCM is copied out of the codec buffer into a byte array and written to
                    // the track, which is started on its first write or after a stop.
                    if (mIsAudio) {
                        ByteBuffer audioByteBuf = mDecoder.getOutputBuffer(outputBufIndex);
                        audioByteBuf.get(audio_buf, bufferInfo.offset, bufferInfo.size);
                        mAudioTrack.write(audio_buf, bufferInfo.offset, bufferInfo.size);

                        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                            mAudioTrack.play();
                    }

                    // True renders the frame to the surface configured for video; in both cases it
                    // hands the buffer back to the codec.
                    mDecoder.releaseOutputBuffer(outputBufIndex, true);
                    break;
            }

            // All decoded frames have been rendered, we can stop playing now. Only an audio
            // decoder has a track; it is released when the thread ends, and plays again on the
            // next write.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                if (mIsAudio)
                    mAudioTrack.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "executeDequeueOutputBuffer. error", e);
            return;
        }
    }

    /**
     * Drops all pending codec input and output; an IllegalStateException, such as from a codec not
     * running, is only logged.
     */
    private void executeFlush() {
        try {
            mDecoder.flush();
        } catch (IllegalStateException e) {
            Log.e(TAG, "executeFlush IllegalStateException ", e);
        }
    }

    private void testCodecInfo(String codecType) {
        MediaCodecInfo selectedCodecInfo = null;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            String[] types = codecInfo.getSupportedTypes();
            int j;
            for (j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(codecType)) {
                    Log.e(TAG, "testCodecInfo. selectedCodecInfo: " + codecInfo.getCanonicalName());
                    selectedCodecInfo = codecInfo;
                    break;
                }
            }
            if (selectedCodecInfo != null)
                break;
        }

        if (selectedCodecInfo != null) {
            MediaCodecInfo.CodecCapabilities codecCapabilities = selectedCodecInfo.getCapabilitiesForType(codecType);

            for (int i = 0; i < codecCapabilities.colorFormats.length; i++) {
                Log.e(TAG, "testCodecInfo. supported format: " + codecCapabilities.colorFormats[i]);
            }
        }
    }

    /**
     * Waits up to 1 s for a free codec input buffer; if none frees up, the packet is logged and
     * lost. It copies cmd.size bytes from the start of cmd.buf, sets the buffer to cover them, and
     * queues them with the caller's offset, time and flags. The inner catch handles copy or queue
     * errors and the outer one handles dequeue errors.
     */
    private void executeQueueInputBuffer(QueueInputBufferCmd cmd) {
        try {
            // waits at most 1 s (1_000_000 µs) for a free input buffer
            int index = mDecoder.dequeueInputBuffer(1_000_000);
            if (index < 0) {
                Log.e(TAG, "executeQueueInputBuffer cannot find free buffer from input buffers");
                return;
            }

            try {
                ByteBuffer inputBuf = mDecoder.getInputBuffer(index);
                inputBuf.put(cmd.buf, 0, cmd.size);
                inputBuf.position(0);
                inputBuf.limit(cmd.size);
                mDecoder.queueInputBuffer(index, cmd.offset, cmd.size, cmd.presentationTimeUs, cmd.flags);
            } catch (Exception e) {
                Log.e(TAG, "executeQueueInputBuffer. queueInputBuffer error", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "executeQueueInputBuffer. dequeueInputBuffer error", e);
        }
    }

    /**
     * A texture view takes precedence over a surface view. With no view at all, as for audio, the
     * result is true, so only a view's own flag can end the loop.
     */
    private boolean isSurfaceReady() {
        boolean res = true;
        if (mTextureView != null) {
            res = mTextureView.available;
            if (!mTextureView.available)
                Log.e(TAG, "Texture view is not ready! Closing decoder");
        }
        else if (mSurfaceView != null) {
            res = mSurfaceView.surfaceReady;
            if (!mSurfaceView.surfaceReady)
                Log.e(TAG, "Surface view is not ready! Closing decoder");
        }
        return res;
    }

    // =============================================================================================
    // =============================================================================================
    //      Public interface
    // =============================================================================================
    // =============================================================================================

    public void init(int processId, int codecIdx, MediaFormat format, Context context) {
        // Must run before startDecoder, which reads mMime and mFormat; the TAG becomes, for
        // example, "MediaDecoder_video/avc_0".
        mProcessId = processId;
        mCodecIdx = codecIdx;
        mFormat = format;
        mMime = mFormat.getString(MediaFormat.KEY_MIME);
        TAG = "MediaDecoder_" + mMime + "_" + mCodecIdx;
        Log.i(TAG, "init format: " + format);
        mIsAudio = mMime.startsWith(AUDIO);
    }

    /**
     * Returns false when no codec is made: a video decoder whose view has no surface yet, or codec
     * creation or configuration throws. The thread is started only with a codec.
     */
    public boolean startDecoder(RemoteTextureView textureView, RemoteSurfaceView surfaceView) {

        // The views are kept so that isSurfaceReady and the run loop can watch them after the
        // codec starts.
        mTextureView = textureView;
        mSurfaceView = surfaceView;

        Surface surface = null;
        // A texture view's surface is used in preference; a surface view provides one only once
        // its holder exists.
        if (mTextureView != null) {
            surface = mTextureView.surface;
        }
        else if (mSurfaceView != null) {
            if (mSurfaceView.holder != null)
                surface = mSurfaceView.holder.getSurface();
        }


        try {
            // A video mime without a surface, or a mime that is neither video nor audio, leaves
            // mDecoder null, and the check below returns false.
            if (mMime.startsWith(VIDEO) && surface != null) {
                mDecoder = MediaCodec.createDecoderByType(mMime);
                mDecoder.configure(mFormat, surface, null, 0);
                mDecoder.start();
            } else if (mMime.startsWith(AUDIO)) {
                mIsAudio = true;
                mDecoder = MediaCodec.createDecoderByType(mMime);
                mDecoder.configure(mFormat, null, null, 0);
                mDecoder.start();
                // The buffer holds 2 channels × 48000 Hz × 2 bytes × 100 ms / 1000 = 19200 bytes
                // of 16-bit stereo, i.e. 100 ms of sound.
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        OUT_SAMPLE_RATE,
                        AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, (int) (2 * OUT_SAMPLE_RATE * 2 * BUFF_SIZE_MS / 1000f), AudioTrack.MODE_STREAM);
                mAudioTrack.setPlaybackRate(OUT_SAMPLE_RATE);
            }
        } catch (Exception e) {
            Log.e(TAG, "codec '" + mMime + "' failed configuration. format: " + mFormat, e);
            return false;
        }

        if (mDecoder == null) {
            return false;
        }
        start();
        return true;
    }

    public int getProcessId() {
        return mProcessId;
    }

    public boolean isAudio() {
        return mIsAudio;
    }

    /**
     * Under the lock it drops every pending command, sets flushed and queues a single flush
     * command, so the packets already queued are never decoded; the notify wakes the loop at once.
     */
    public void flush() {
        CmdItem item = new CmdItem();
        item.type = "flush";
        synchronized (mCmdsQueue) {
            mCmdsQueue.clear();
            flushed = true;
            mCmdsQueue.add(item);
            mCmdsQueue.notifyAll();
        }
    }

    /**
     * Does not notify: the loop sees closed within one 40 ms wait, and flushed ends any sync wait
     * that is in progress.
     */
    public void close() {
        closed = true;
        flushed = true;
    }

    /**
     * The array is stored by reference, so the caller must not reuse it until the run loop has
     * copied it into the codec.
     */
    public void queueInputBuffer(byte[] buf, int offset, int size, long presentationTimeUs, int flags) {
        CmdItem item = new CmdItem();
        item.type = "QueueInputBufferCmd";
        QueueInputBufferCmd cmd = new QueueInputBufferCmd();

        cmd.buf = buf;
        cmd.offset = offset;
        cmd.size = size;
        cmd.presentationTimeUs = presentationTimeUs;
        cmd.flags = flags;
        item.cmd = cmd;

        synchronized (mCmdsQueue) {
            mCmdsQueue.add(item);
            mCmdsQueue.notifyAll();
        }
    }

    public void dequeueInputBuffer(long timeoutUs) {
    }

    public void dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
    }

    @Override
    public int hashCode() {
        // Combines both ids; for example, process 3 and codec 2 give 3 × 31 + 2 = 95.
        return mProcessId * 31 + mCodecIdx;
    }

    // =============================================================================================
    // =============================================================================================
    //      Inner classes
    // =============================================================================================
    // =============================================================================================

    public class QueueInputBufferCmd {

        public byte[] buf;
        public int offset;
        public int size;
        public long presentationTimeUs;
        public int flags;

        private QueueInputBufferCmd() {
        }
    }

    public class DequeueInputBufferCmd {

        public long timeoutUs;

        private DequeueInputBufferCmd() {
        }
    }

    public class DequeueOutputBufferCmd {

        public MediaCodec.BufferInfo info;
        public long timeoutUs;

        private DequeueOutputBufferCmd() {
        }
    }

    /**
     * One queued command: type is one of the four strings the run loop dispatches on, and cmd
     * holds the matching command object, or nothing for a flush.
     */
    public class CmdItem {

        public String type;
        public Object cmd;

        private CmdItem() {
        }
    }
}
