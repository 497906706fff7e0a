/*
 * Captures mono 16-bit PCM from the device microphone through an AudioRecord and forwards it in
 * 80-byte packets, either to a file descriptor or to an AppSrc. The constructor sizes the capture
 * buffer. setAudioRecord builds or tears down the AudioRecord and its echo-cancel and gain effects
 * to match audioParams.recordStarted. start launches a reader thread that loops until stop clears
 * status, and every path that touches audioRecord or its effects holds syncObj, so reads never
 * overlap a release. While recording is off the thread idles and now and then sends a silent
 * packet; without automatic gain control it tracks the peak level and can adjust a software gain.
 */
package com.taldalio.media;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.taldalio.util.Log;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class RecordReader {
    private static String TAG = "RecordReader";
    private AudioManager.AudioParams audioParams;
    /**
     * Lock held by setAudioRecord, disableAudioRecord, stop and the reader thread around every use
     * of audioRecord and its effects.
     */
    private Object syncObj = new Object();
    private AudioRecord audioRecord;
    /**
     * Capture buffer size in bytes, fixed in the constructor and passed to each AudioRecord built
     * later.
     */
    private int inBufferSize = 0;
    private AudioMonitor audioMonitor;
    /**
     * Loop flag of the reader thread; stop sets it false and the thread leaves the loop at its
     * next check.
     */
    private boolean status = true;
    private FileOutputStream fos = null;
    private Thread inputReading = null;
    /**
     * Selects software gain in the reader loop; when true, setAudioRecord does not create
     * AutomaticGainControl.
     */
    private boolean manualGain = false;
    private AutomaticGainControl automaticGainControl = null;
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler acousticEchoCanceler;
    /**
     * Session of the current AudioRecord, used to attach effects; reset to 0 on every
     * setAudioRecord call and left 0 when recording is off or creation fails.
     */
    public int audioSessionID = 0;
    private int IN_SAMPLE_RATE;
    /**
     * Target capture buffer length in milliseconds, used when the platform minimum is unknown.
     */
    private static final float bufferSizeInMs= 50;

    public RecordReader(AudioManager.AudioParams audioParams, int IN_SAMPLE_RATE) {
        this.audioParams = audioParams;
        this.IN_SAMPLE_RATE = IN_SAMPLE_RATE;

        // Bytes for 50 ms of mono 16-bit audio at two bytes per sample, e.g. at 16000 Hz 2 * 50 *
        // 16000 / 1000 = 1600 bytes.
        inBufferSize = (int)(2 * bufferSizeInMs * IN_SAMPLE_RATE / 1000);
        int minBufferSize = AudioRecord.getMinBufferSize(IN_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        float finalMsTime = bufferSizeInMs;
        // Use the platform minimum whenever it is known, also when it exceeds the 50 ms target,
        // since a smaller buffer fails; a negative error code from getMinBufferSize keeps the
        // target.
        if (minBufferSize > 0) {
            inBufferSize = minBufferSize;
            // Converts the chosen size back to milliseconds for the log, e.g. a 1280-byte minimum
            // at 16000 Hz gives 1280 * 1000 / 32000 = 40 ms.
            finalMsTime = ((minBufferSize * 1000) / (2 * IN_SAMPLE_RATE));
        }
        Log.i(TAG, "bufferSizeInMs: " + (int)finalMsTime + ", inBufferSizeBytes: " + inBufferSize
                + ", minBufferSize: " + minBufferSize + ", IN_SAMPLE_RATE: " + IN_SAMPLE_RATE);

        audioMonitor = AudioMonitor.getInstance();
    }

    /**
     * Releases the effects before the AudioRecord they are attached to and nulls each reference,
     * so a second call does nothing; callers must hold syncObj.
     */
    private void disableAudioRecordInp() {
        if (audioRecord != null) {
            if (acousticEchoCanceler != null) {
                acousticEchoCanceler.release();
                acousticEchoCanceler = null;
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }
            if (automaticGainControl != null) {
                automaticGainControl.release();
                automaticGainControl = null;
            }
            AudioMonitor.getInstance().reportEvent(TAG, "Delete old AudioRecord");
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Reads the platform property that reports support for the unprocessed audio source; it exists
     * from API 24, so older devices get false, and any value other than the string true also gives
     * false.
     */
    public static boolean isUnprocessedSupported(Context context) {
        android.media.AudioManager audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String sSupportUnprocessed = audioManager.getProperty(android.media.AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED);
            if (sSupportUnprocessed != null && sSupportUnprocessed.equals(Boolean.toString(true))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locked wrapper around disableAudioRecordInp for callers outside the reader thread.
     */
    public void disableAudioRecord() {
        Log.e(TAG, "disableAutioRecord");
        synchronized (syncObj) {
            disableAudioRecordInp();
        }
    }

    /**
     * Rebuilds capture to match audioParams.recordStarted: any existing record is released first,
     * then a new one is created only when recording is on. Returns false only when the new
     * AudioRecord fails to initialize; stopping or a successful creation returns true.
     */
    public boolean setAudioRecord() {
        audioMonitor.reportEvent(TAG, "setAudioRecord. recordStarted: " + audioParams.recordStarted);
        Log.e(TAG, "setAudioRecord. recordInputSource: " + audioParams.recordInputSource
                + ", recordStarted: " + audioParams.recordStarted);
        synchronized (syncObj) {
            disableAudioRecordInp();
            audioSessionID = 0;

            if (audioParams.recordStarted) {
                // Voice communication source; the builder is used from API 23 and the legacy
                // constructor below it, with the same format and buffer size.
                int recordInputSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioRecord = new AudioRecord.Builder()
                            .setAudioSource(recordInputSource)
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(IN_SAMPLE_RATE)
                                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                    .build())
                            .setBufferSizeInBytes(inBufferSize)
                            .build();
                } else {
                    audioRecord = new AudioRecord(recordInputSource,
                            IN_SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            inBufferSize);
                }

                // A record that fails to initialize stays assigned, so the next setAudioRecord or
                // disable call still releases it.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "Audio Record can't initialize!");
                    return false;
                }

                audioSessionID = audioRecord.getAudioSessionId();
                Log.e(TAG, "startRecording. sessID: " + audioSessionID);

                // Effects bind to the session id, so they can only be created once the record
                // exists.
                if (AcousticEchoCanceler.isAvailable()) {
                    acousticEchoCanceler = AcousticEchoCanceler.create(audioSessionID);
                    Log.e(TAG, "Created AcousticEchoCanceler");
                } else {
                    Log.e(TAG, "AcousticEchoCanceler is not available!");
                }
                // Hardware gain control is created only when software gain is off; without it the
                // reader loop does its own peak tracking.
                if (!manualGain) {
                    if (AutomaticGainControl.isAvailable()) {
                        automaticGainControl = AutomaticGainControl.create(audioSessionID);
                        Log.e(TAG, "Created AutomaticGainControl");
                    } else {
                        Log.e(TAG, "AutomaticGainControl is not available!");
                    }
                }

                // Recording starts before the effects are enabled; on API 29 and above the active
                // configuration is then logged to show the input device and the effects the
                // platform applied.
                audioRecord.startRecording();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AudioRecordingConfiguration configuration = audioRecord.getActiveRecordingConfiguration();
                    if (configuration != null) {
                        AudioDeviceInfo audioDeviceInfo = configuration.getAudioDevice();
                        Log.e(TAG, "Audio capture device: " + audioDeviceInfo.getProductName()
                                + " type: " + audioDeviceInfo.getType());
                        List<AudioEffect.Descriptor> descriptorList = configuration.getEffects();
                        for (int i = 0; i < descriptorList.size(); i++) {
                            AudioEffect.Descriptor effectDescriptor = descriptorList.get(i);
                            Log.e(TAG, "Audio effect: " + effectDescriptor.name);
                        }
                    } else {
                        Log.e(TAG, "Audio configuration is not available!");
                    }
                }

                // The listeners only log changes in the effect's enabled state or in control of
                // the effect.
                if (acousticEchoCanceler != null) {
                    acousticEchoCanceler.setEnabled(true);
                    Log.e(TAG, "acousticEchoCanceler.getEnabled(): " + acousticEchoCanceler.getEnabled());
                    acousticEchoCanceler.setEnableStatusListener(new AudioEffect.OnEnableStatusChangeListener() {
                        @Override
                        public void onEnableStatusChange(AudioEffect effect, boolean enabled) {
                            Log.e(TAG, "acousticEchoCanceler. enabled: " + enabled);
                        }
                    });
                    acousticEchoCanceler.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
                        @Override
                        public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
                            Log.e(TAG, "acousticEchoCanceler. controlGranted: " + controlGranted);
                        }
                    });
                } else {
                    Log.e(TAG, "NoiseSuppressor is not available!");
                }

                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                    Log.e(TAG, "noiseSuppressor.getEnabled(): " + noiseSuppressor.getEnabled());
                    noiseSuppressor.setEnableStatusListener(new AudioEffect.OnEnableStatusChangeListener() {
                        @Override
                        public void onEnableStatusChange(AudioEffect effect, boolean enabled) {
                            Log.e(TAG, "noiseSuppressor. enabled: " + enabled);
                        }
                    });
                    noiseSuppressor.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
                        @Override
                        public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
                            Log.e(TAG, "noiseSuppressor. controlGranted: " + controlGranted);
                        }
                    });
                } else {
                    Log.e(TAG, "NoiseSuppressor is not available!");
                }

                audioMonitor.reportEvent(TAG, "AudioRecord created.");
            } else {
                audioMonitor.reportEvent(TAG, "Recording stopped");
            }
        }

        return true;
    }

    /**
     * Opens the output stream only when no AppSrc is given, builds the record and starts the
     * reader thread; if the record fails to initialize, no thread is started.
     */
    public void start(final FileDescriptor output, final AppSrc appSrc) {
        // Packet size in bytes, i.e. 40 16-bit samples per read.
        int bytesToRead = 80;
        AudioMonitor.getInstance().reportEvent(TAG, "Starting.");

        if (appSrc == null) {
            fos = new FileOutputStream(output);
        }

        if (!setAudioRecord()) {
            return;
        }

        inputReading = new Thread(new Runnable() {
            @Override
            public void run() {
                float gain = 1;

                try {
                    // Direct buffer for AudioRecord.read, in native order so getShort decodes
                    // samples in the byte order the platform wrote.
                    ByteBuffer buffer = ByteBuffer.allocateDirect(bytesToRead)
                            .order(ByteOrder.nativeOrder());
                    // a heap buffer, so that array() below gives its bytes
                    ByteBuffer outputBuffer = ByteBuffer.allocate(bytesToRead)
                            .order(ByteOrder.nativeOrder());
                    byte[] out = outputBuffer.array();

                    // Counts idle 100 ms sleeps while recording is off.
                    int countEmpty = 0;

                    // Peak absolute sample and sample count of the current gain window, both kept
                    // across packets.
                    int maxSample = 0;
                    int windowSamples = 0;
                    int bytesRead = 0;
                    while (status) {
                        // Check audio record state to know if we should discard temporal data.
                        if (!audioParams.recordStarted || audioRecord == null) {
                            countEmpty++;
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // After 200 sleeps, about 20 seconds, one all-zero packet of
                            // out.length bytes falls through to the write below, so the consumer
                            // keeps receiving data; every other idle pass skips the write.
                            if (countEmpty == 200) {
                                countEmpty = 0;
                                bytesRead = out.length;
                                for (int i = 0; i < out.length; i++) {
                                    out[i] = 0;
                                }
                                audioMonitor.reportEvent(TAG, "Sending keep alive.");
                            } else {
                                continue;
                            }
                        } else {
                            // The null check is repeated under the lock because stop or
                            // setAudioRecord may release the record between the unlocked check and
                            // here.
                            synchronized (syncObj) {
                                if (audioRecord == null) {
                                    if (status == true) {
                                        Log.e(TAG, "audioRecord is null inside recording loop!");
                                    }
                                    continue;
                                }
                                buffer.clear();
                                bytesRead = audioRecord.read(buffer, bytesToRead);
                                // Processes the packet again when the manual gain has been changed
                                boolean reprocess = true;
                                boolean silentPacket = false;
                                while (reprocess) {
                                    buffer.position(0);
                                    outputBuffer.clear();
                                    reprocess = false;
                                    silentPacket = true;
                                    // Walks all 40 samples of the buffer; a packet counts as
                                    // silent only if every raw sample, taken before gain, is zero.
                                    while (buffer.hasRemaining()) {
                                        int sample = buffer.getShort();
                                        if (sample != 0) {
                                            silentPacket = false;
                                        }
                                        // Software gain applies only when there is no hardware AGC
                                        // and manualGain is set.
                                        if (automaticGainControl == null && manualGain) {
                                            sample = (int) (sample * gain);
                                        }
                                        if (Math.abs(sample) > maxSample) {
                                            maxSample = Math.abs(sample);
                                        }

                                        // Clamps to the 16-bit range so amplified samples saturate
                                        // rather than wrap, e.g. 30000 at gain 1.5 becomes 32767
                                        // instead of a negative value.
                                        outputBuffer.putShort((short) (Math.max(Math.min(sample, Short.MAX_VALUE), Short.MIN_VALUE)));
                                    }

                                    if (automaticGainControl == null) {
                                        // Each packet adds 40 samples, so a window of 8000 samples
                                        // spans 200 packets.
                                        windowSamples += 40;
                                        if (windowSamples >= 8000) {
                                            Log.e(TAG, "max: " + maxSample + ", gain: " + gain);
                                            if (manualGain) {
                                                // A window peak between 400 and 5000 raises gain by
                                                // 1.5, e.g. a peak of 3000 at gain 1.0 gives 1.5;
                                                // because the check is gain < 10, gain can reach
                                                // about 11.4 (1.5 to the sixth). A peak above 15000
                                                // lowers it by 1.5, never below 1.0. Either change
                                                // reprocesses the current packet with the new gain.
                                                if (maxSample > 400 && maxSample < 5000 && gain < 10.0f) {
                                                    gain *= 1.5f;
                                                    reprocess = true;
                                                }
                                                if (maxSample > 15000 && gain > 1.0f) {
                                                    gain /= 1.5f;
                                                    reprocess = true;
                                                }
                                                if (gain < 1.0f) {
                                                    gain = 1.0f;
                                                }
                                            }
                                            windowSamples = 0;
                                            maxSample = 0;
                                        }
                                    }
                                }
                                // Reports each read to the monitor with its silent flag.
                                audioMonitor.reportEvent(audioMonitor.createStreamReadEvent("RecordReader.audio.read ",
                                        "Read " + bytesRead + " bytes.", silentPacket, true, 150));
                            }
                        }

                        // A non-positive read result is an AudioRecord error code and ends the
                        // thread.
                        if (bytesRead > 0) {
                            if (fos != null) {
                                fos.write(out, 0, bytesRead);
                            } else if (appSrc != null) {
                                // Copies the valid bytes into a fresh direct buffer for each
                                // packet, since out is reused by the next read.
                                ByteBuffer audioBuffer = ByteBuffer.allocateDirect(bytesRead);
                                audioBuffer.put(out, 0, bytesRead);
                                MediaBuffer gstBuffer = new MediaBuffer(audioBuffer, 0);
                                appSrc.addAppSrcBuffer(gstBuffer);
                            }

                            if (audioParams.recordStarted) {
                                audioMonitor.reportEvent(audioMonitor.createStreamReadEvent("RecordReader.fifo.write ",
                                        "Wrote " + bytesRead + " bytes.", false, false, 150));
                            }
                        } else {
                            Log.e(TAG, "Error recording audio: " + bytesRead);
                            break;
                        }
                    }
                } catch (IOException e) {
                    audioMonitor.reportEvent(TAG, "Error while writing to output stream: " + e.getMessage());
                    Log.e(TAG, "Error while writing to output stream", e);
                } finally {
                    // However the loop ends, the record and its effects are released under the
                    // lock and the stream is closed.
                    audioMonitor.reportEvent(TAG,"Finishing thread");
                    synchronized (syncObj) {
                        disableAudioRecordInp();
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch(IOException ignored) {}
                    }
                    Log.v(TAG, "Recording stopped");
                }
            }
        });
        inputReading.setName(TAG + ".inputReading");
        inputReading.start();
    }

    /**
     * Clears the loop flag, then releases the record under the lock. The reader thread sees status
     * false at its next check and runs the release and close again in its finally block, where the
     * nulled references make the release a no-op.
     */
    public void stop() {
        status = false;
        audioMonitor.reportEvent(TAG, "Stopping.");

        synchronized (syncObj) {
            disableAudioRecordInp();
        }

        if (fos != null) {
            try {
                fos.close();
            } catch(IOException e) {
                Log.e(TAG, "Error closing output stream", e);
            }
        }
    }
}
