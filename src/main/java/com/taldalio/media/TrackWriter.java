/*
 * Plays 16-bit stereo PCM read from a file descriptor through an Android AudioTrack. start()
 * builds the track with setAudioTrack() and starts a reader thread that copies 1024-byte chunks
 * from the stream into the track. The track, the LoudnessEnhancer and the audioTrackCreated flag
 * are shared between callers and that thread, always under syncObj. setAudioTrack() may be called
 * again to rebuild the track, while disableAudioTrack(), stop() and the thread's exit release it.
 * Every read and write is reported to AudioMonitor.
 */
package com.taldalio.media;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class TrackWriter {
private static String TAG = "TrackWriter";
/**
 * Length of audio the track buffer holds; outBufferSize is derived from it.
 */
private static final float bufferSizeInMs = 50.0F;

private AudioManager.AudioParams audioParams;
/**
 * Lock for audioTrack, loudnessEnhancer and audioTrackCreated, which the reader thread and callers
 * on other threads both touch.
 */
private Object      syncObj = new Object();
private int         OUT_SAMPLE_RATE,  outBufferSize = 0;
/**
 * Cleared by stop(); the reader loop runs only while it is true.
 */
private boolean     status = true;
private BufferedInputStream fis = null;
private Thread      inputReading = null;
private AudioTrack  audioTrack;
private int         wroteFrames = 0;
/**
 * Set on each new track; the reader thread clears it and first drains the bytes already queued in
 * the stream.
 */
private boolean     audioTrackCreated = false;
private int         capacity = 0;
private int         playCapacity = 0;
private LoudnessEnhancer loudnessEnhancer = null;
/**
 * Held in millibels, the unit LoudnessEnhancer.setTargetGain uses; 0 or less means no enhancer.
 */
private int targetGain = 0;
private AudioMonitor audioMonitor;
/**
 * Starts at 0; after the first track is built it keeps that track's session, so later tracks and
 * the enhancer share one session.
 */
public  int audioSessionID = 0;

public TrackWriter(AudioManager.AudioParams audioParams, int outaudioSampleRate)
    {
    this.audioParams = audioParams;
    OUT_SAMPLE_RATE = outaudioSampleRate;
    // 16-bit stereo PCM: 4 bytes per frame
    int bytesPerSecond = OUT_SAMPLE_RATE * 4;
    // At 48000 Hz this is 192000 bytes/s × 0.05 = 9600 bytes, i.e. 50 ms of audio.
    outBufferSize = (int)(bytesPerSecond * (bufferSizeInMs / 1000.0F));

    // Only logged; the track is built with outBufferSize.
    int minBufferSize   = AudioTrack.getMinBufferSize(OUT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    Log.i(TAG, "bufferSizeInMs: " + (int) bufferSizeInMs + ", outBufferSizeInBytes: " + outBufferSize + ", minBufferSize: " + minBufferSize);

    audioMonitor = AudioMonitor.getInstance();
    }

/**
 * Releases the track but leaves the reader thread running; its chunks are dropped until
 * setAudioTrack() builds a new track.
 */
public void disableAudioTrack()
    {
    Log.e(TAG, "disableAudioTrack");
    synchronized (syncObj)
        {
        if (audioTrack != null)
            {
            AudioMonitor.getInstance()
              .reportEvent(TAG, "Delete old AudioTrack");
            audioTrack.release();
            audioTrack = null;
            }
        if (loudnessEnhancer != null)
            {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
            }
        }
    }

/**
 * Replaces any existing track with a new streaming track that starts playing at once, then
 * re-attaches the enhancer if a positive gain is set.
 */
public void setAudioTrack()
    {
    Log.e(TAG, "setAudioTrack. playbackStreamType: " + audioParams.playbackStreamType + ", playbackStarted: " + audioParams.playbackStarted);
    AudioMonitor.getInstance()
      .reportEvent(TAG, "setAudioTrack. playbackStreamType: " + audioParams.playbackStreamType);
    synchronized (syncObj)
        {
        if (audioTrack != null)
            {
            AudioMonitor.getInstance()
              .reportEvent(TAG, "Delete old AudioTrack");
            audioTrack.release();
            audioTrack = null;
            }
        if (loudnessEnhancer != null)
            {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
            }
        wroteFrames = 0;
        int bufferSizeInBytes = outBufferSize;

        Log.i(TAG, "setAudioTrack. bufferSizeInBytes:" + bufferSizeInBytes + ", OUT_SAMPLE_RATE: " + OUT_SAMPLE_RATE);

        AudioAttributes.Builder attributesBuilder = null;
        // STREAM_MUSIC gets media/music attributes; every other stream type is treated as voice
        // communication/speech.
        if (audioParams.playbackStreamType == android.media.AudioManager.STREAM_MUSIC)
            {
            attributesBuilder = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            }
        else
            {
            attributesBuilder = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
            }
        AudioAttributes attribs = attributesBuilder.build();
        AudioFormat format = new AudioFormat.Builder()
          .setSampleRate(OUT_SAMPLE_RATE)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
          .build();
        audioTrack = new AudioTrack(attribs, format, bufferSizeInBytes, AudioTrack.MODE_STREAM, audioSessionID);

        // Set before play() so the reader discards input queued for the old track instead of
        // playing it late.
        audioTrackCreated = true;
        audioTrack.play();
        Log.e(TAG, "Start AudioTrack. audioSessionID: " + audioSessionID);
        AudioMonitor.getInstance()
          .reportEvent(TAG, "AudioTrack created.");

        // Only the first track's session id is kept, so the enhancer and later tracks attach to
        // the same session.
        if (audioSessionID == 0)
            {
            audioSessionID = audioTrack.getAudioSessionId();
            }
        // An enhancer failure is only logged; playback continues without it.
        if (targetGain > 0)
            {
            try
                {
                loudnessEnhancer = new LoudnessEnhancer(audioSessionID);
                loudnessEnhancer.setTargetGain(targetGain);
                loudnessEnhancer.setEnabled(true);
                }
            catch (Exception e)
                {
                Log.e(TAG, "setLoudness exception", e);
                }
            }
        else
            {
            loudnessEnhancer = null;
            }
        }
    }

/**
 * Turns a caller's gain into millibels, creating the enhancer on first use; a gain of 0 or less
 * disables and releases it.
 */
public void setLoudness(int gain)
    {
    try
        {
        // A gain of 2 becomes 2000 mB, a 20 dB target.
        targetGain = gain * 1000;
        if (targetGain > 0)
            {
            if (loudnessEnhancer == null)
                {
                if (audioSessionID == 0)
                    {
                    audioSessionID = audioTrack.getAudioSessionId();
                    }
                loudnessEnhancer = new LoudnessEnhancer(audioSessionID);
                }
            loudnessEnhancer.setTargetGain(targetGain);
            loudnessEnhancer.setEnabled(true);
            }
        else if (loudnessEnhancer != null)
            {
            loudnessEnhancer.setTargetGain(targetGain);
            loudnessEnhancer.setEnabled(false);
            loudnessEnhancer.release();
            loudnessEnhancer = null;
            }
        }
    catch (Exception e)
        {
        Log.e(TAG, "setLoudness exception", e);
        }
    }

/**
 * Starts playback; the reader thread then runs until stop(), end of stream or a read error.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public void start(FileDescriptor fd)
    {
    AudioMonitor.getInstance()
      .reportEvent(TAG, "Starting");
    setAudioTrack();

    final FileInputStream fileStream = new FileInputStream(fd);
    fis = new BufferedInputStream(fileStream);

    inputReading = new Thread(new Runnable()
        {
        @Override
        public void run()
            {
            try
                {
                byte readBuffer[] = new byte[1024];
                // Ends when stop() clears status, at end of stream, or via an IOException thrown
                // while status is still true.
                while (status)
                    {
                    int read;
                    try
                        {
                        read = fis.read(readBuffer, 0, readBuffer.length);
                        }
                    catch (IOException ioe)
                        {
                        // stop() closes fis, so a read failing after status is cleared is
                        // expected; continue re-checks status and leaves the loop.
                        if (status)
                            {
                            throw ioe;
                            }
                        else
                            {
                            Log.i(TAG, "Fifo closed...");
                            continue;
                            }
                        }
                    // end of stream: the fifo's writer is gone for good
                    if (read < 0)
                        {
                        break;
                        }

                    // True when the chunk is all zero bytes (silence), or when read is 0.
                    boolean isempty = true;
                    for (int x = 0; x < read; x++)
                        {
                        if (readBuffer[x] != 0)
                            {
                            isempty = false;
                            break;
                            }
                        }
                    audioMonitor.reportEvent(audioMonitor.createStreamReadEvent("TrackWriter.fifo.read ", "Read " + read + " bytes.", isempty, false, 150));

                    synchronized (syncObj)
                        {
                        // a freshly created track drops whatever is already queued in the fifo
                        if (audioTrackCreated)
                            {
                            audioTrackCreated = false;
                            // Counts only bytes still waiting in the underlying stream, not bytes
                            // already held in fis's buffer.
                            int avail = fileStream.available();
                            audioMonitor.reportEvent(TAG, "audioTrackCreated skipping fileStream available bytes: " + avail);
                            // read, not skip(): a pipe cannot seek, so skip() may fail on it
                            fileStream.read(new byte[avail]);
                            }

                        // Null after disableAudioTrack() or stop(); the chunk is then dropped.
                        if (audioTrack != null)
                            {
                            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
                                {
                                Log.d(TAG, "audioTrack state:" + audioTrack.getState());
                                }
                            // In streaming mode this write can block until the data is queued, and
                            // it runs under syncObj, so setAudioTrack() and stop() wait for it.
                            int wrote = audioTrack.write(readBuffer, 0, read);
                            audioMonitor.reportEvent(audioMonitor.createStreamReadEvent("TrackWriter.audio.write ", "Wrote " + wrote + " bytes.", isempty, false, 150));
                            }
                        }
                    }
                }
            catch (IOException ioe)
                {
                Log.e(TAG, "Error while reading from input stream", ioe);
                AudioMonitor.getInstance().reportEvent(TAG, "IOException: "+ioe.getMessage());
                }
            finally
                {
                // Runs however the loop ended: releases the track and enhancer, then closes the
                // stream.
                AudioMonitor.getInstance()
                  .reportEvent(TAG, "Finishing thread");
                synchronized (syncObj)
                    {
                    if (audioTrack != null)
                        {
                        audioTrack.release();
                        audioTrack = null;
                        }
                    if (loudnessEnhancer != null)
                        {
                        loudnessEnhancer.release();
                        loudnessEnhancer = null;
                        }
                    }

                if (fis != null)
                    {
                    try
                        {
                        fis.close();
                        }
                    catch (IOException e)
                        {
                        Log.e(TAG, "Unable to close reading stream", e);
                        }
                    }
                }
            }
        });
    inputReading.setName(TAG);
    inputReading.start();
    }


/**
 * Clears status and closes the stream so a blocked read returns; the reader thread then leaves its
 * loop and its finally releases the enhancer.
 */
public void stop()
    {
    AudioMonitor.getInstance()
      .reportEvent(TAG, "stop()");
    synchronized (syncObj)
        {
        status = false;
        if (audioTrack != null)
            {
            audioTrack.release();
            audioTrack = null;
            }
        if (fis != null)
            {
            try
                {
                fis.close();
                }
            catch (IOException e)
                {
                Log.e(TAG, "Unable to close reading stream", e);
                }
            }
        }
    }

}
