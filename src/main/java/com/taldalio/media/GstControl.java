/*
 * Wraps a native GStreamer audio pipeline. The constructor creates two native pipes, one for
 * network data and one for audio, exposes their ends through getters, and initializes GStreamer
 * with the Android context. start builds and plays the pipeline from a description string. stop
 * pauses it if playing, then finalizes native state and closes both pipes, but only after a start.
 * MediaBuffers queued by addAppSrcBuffer come out in FIFO order from getAppSrcBuffer.
 */
package com.taldalio.media;

import android.content.Context;

import com.taldalio.util.Log;

import java.io.FileDescriptor;
import java.util.LinkedList;

import org.freedesktop.gstreamer.GStreamer;

public class GstControl implements AppSrc {

    static {
        // ANDROID SPECFIC
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("nubo_audio");
        // Runs only after both libraries are loaded, since it binds to their native symbols; its
        // result is ignored.
        nativeClassInit();
    }

    private String TAG = "GstControl";
    /**
     * Opaque handle owned by the native side; Java code here does not touch it.
     */
    private long native_custom_data;      // Native code will use this to keep private data

    /**
     * Starts true, so a stop before any start still calls nativePause.
     */
    private boolean playing = true;   // Whether the media is playing
    private boolean is_playing_desired = false;   // Whether the user asked to go to PLAYING
    private boolean nativeInitialized = false;
    private FileDescriptor netFDRead;
    private FileDescriptor netFDWrite;
    private int[] netFD;

    private FileDescriptor audioFDRead;
    private FileDescriptor audioFDWrite;
    private int[] audioFD;

    public static native String getNativeArch();

    private native void nativeInit(String pipeline);   // Initialize Gst
    private native void nativeFinalize();         // Destroy Gst
    private native void nativePlay();             // Set pipeline to PLAYING
    private native void nativePause();            // Set pipeline to PAUSED
    private native void nativePushData();
    private static native boolean nativeClassInit();          // Initialize native class

    private native int[] nativeMakePipe(FileDescriptor readEnd, FileDescriptor writeEnd);
    private native void nativeClosePipe(int readFd, int writeFd);

    // Called from native code once the pipeline is ready to accept commands.
    private void onGStreamerInitialized () {

        audioMonitor.reportEvent(TAG, "Gst initialized. Restoring state, playing:" + is_playing_desired);
        // Restore previous playing state
        if (is_playing_desired) {
            // Only this callback sets playing back to true after a stop.
            nativePlay();
            playing = true;
        } else {
            nativePause();
        }

    }

    // Called from native code.
    private void setMessage(final String message) {
        Log.d(TAG, "GST: " + message);
    }

    private void setFileDescriptors(final int fdOut, final int fdIn)
    {
        Log.v(TAG, "setFileDescriptors . out: "+fdOut+", in: "+fdIn);
    }

    public LinkedList<MediaBuffer> appSrcFifo = new LinkedList<MediaBuffer>();

    @Override
    public void addAppSrcBuffer(MediaBuffer newAppSrcBuffer)
    {
        // Both queue methods lock the list itself, so producer and consumer threads can share it.
        synchronized(appSrcFifo) {
            appSrcFifo.add(newAppSrcBuffer);
        }
    }

    public MediaBuffer getAppSrcBuffer() {
        synchronized (appSrcFifo) {
            // Returns null on an empty queue instead of waiting.
            if (appSrcFifo.size() > 0) {
                return appSrcFifo.removeFirst();
            }
            else return null;
        }
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public int[] getNetFD() {
        return netFD;
    }

    public FileDescriptor getNetFDRead() {
        return netFDRead;
    }

    public FileDescriptor getNetFDWrite() {
        return netFDWrite;
    }

    public int[] getAudioFD() {
        return audioFD;
    }

    public FileDescriptor getAudioFDRead() {
        return audioFDRead;
    }

    public FileDescriptor getAudioFDWrite() {
        return audioFDWrite;
    }

    private AudioMonitor audioMonitor;

    public String getTAG() {
        return TAG;
    }

    public GstControl(String TAG, Context context) {
        this.TAG = TAG;

        netFDRead = new FileDescriptor();
        netFDWrite = new FileDescriptor();
        // Fills both descriptors and returns raw fd numbers; stop passes element 0 as the read end
        // and element 1 as the write end.
        netFD = nativeMakePipe( netFDRead, netFDWrite );

        audioFDRead = new FileDescriptor();
        audioFDWrite = new FileDescriptor();
        audioFD = nativeMakePipe( audioFDRead, audioFDWrite );

        audioMonitor = AudioMonitor.getInstance();

        // A failed init is only logged; the object is still built and later native calls go ahead.
        try {
            GStreamer.init(context);
        } catch (Exception e) {
            Log.e(TAG, "Error initializing GStreamer", e);
        }
    }

    public void start(String pipeline) {
        audioMonitor.reportEvent(TAG, "Starting");
        nativeInit(pipeline);
        // Records the wish to play so that onGStreamerInitialized plays rather than pauses when
        // the pipeline reports ready.
        is_playing_desired = true;
        nativePlay();
        nativeInitialized = true;
        audioMonitor.reportEvent(TAG, "Started");
    }

    public void stop() {
        audioMonitor.reportEvent(TAG, "Stopping...");
        if (playing) {
            audioMonitor.reportEvent(TAG, "Stopping Gst");
            nativePause();
            playing = false;
        } else {
            audioMonitor.reportEvent(TAG, "Stop. Pipleline is not playing.");
        }

        // Finalizing and closing the pipes happen at most once per start; a stop without start
        // leaves the pipes from the constructor open.
        if (nativeInitialized) {
            nativeInitialized = false;
            nativeFinalize();
            // Guards against a pipe that nativeMakePipe returned as null.
            if (netFD != null)
            {
                nativeClosePipe(netFD[0], netFD[1]);
            }
            if (audioFD != null)
            {
                nativeClosePipe(audioFD[0], audioFD[1]);
            }
        }


    }

}
