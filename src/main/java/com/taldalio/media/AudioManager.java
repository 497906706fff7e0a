/*
 * Runs the client's two-way audio. The downstream path feeds received Opus into a GStreamer
 * pipeline (gstOut), which hands decoded PCM to trackWriter. The upstream path encodes PCM from
 * recordReader in gstIn for sending. The constructor picks TLS connections, an activity channel or
 * RTP from NuboParams, start() builds the connections and pipelines, and stop() releases them.
 * setAudioParams debounces requests with a 200 ms Timer and runs SetAudioParamsRunnable, which
 * switches the Android audio system between music playback and voice call mode. adjustStreamVolume
 * keeps a volume for each stream type, up to twice the device maximum, and shows it in a
 * short-lived dialog.
 */
package com.taldalio.media;

import app.client.handlers.CloseSocketTask;
import app.session.NuboParams;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.preference.PreferenceManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.ui.GoalProgressBar;
import com.taldalio.util.Log;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class shares its simple name with the platform audio manager, so the platform class is
 * always written fully qualified. It implements the focus listener so it can be passed both to
 * AudioFocusRequest and to the pre-API-26 requestAudioFocus call.
 */
public class AudioManager implements android.media.AudioManager.OnAudioFocusChangeListener {

    /**
     * These values are passed to each connection's constructor so that it knows which direction it
     * carries.
     */
    public static final int PAYLOAD_AUDIO_DOWNSTREAM = 1; // 1 = Audio download stream
    public static final int PAYLOAD_AUDIO_UPSTREAM   = 2; // 2 = Audio upstream
    public static final int PAYLOAD_AUDIO_KEEP_ALIVE = 3; // 3 = Audio Keep Alive

    private static final String TAG = "AudioManager";

    private NuboClientActivity nuboClientActivity;
    private String mSessionID;
    private String mEmail;

    public boolean running = false;
    private InetAddress inetAddress;
    /**
     * At most one of USE_TLS and USE_CHANNEL is set by the constructor, and both false means RTP.
     * mIsSSL is handed only to the TLS connections.
     */
    private boolean mIsSSL     = false;
    private boolean USE_TLS     = false;
    private boolean USE_CHANNEL = false;
    private long lastSetAudioParams = 0;
    /**
     * The pending debounce timer, read and replaced only inside synchronized(this). Each request
     * creates a new Timer, and so a new timer thread.
     */
    private Timer setAudioParamsTimer = null;

    /**
     * hasAudioFocus is also set for a delayed grant, so no second request is made.
     * audioFocusRequest is kept so endVoiceCall can give up the same request on API 26 and later.
     */
    private boolean hasAudioFocus = false;
    private AudioFocusRequest audioFocusRequest = null;

    /**
     * gstOut decodes the downstream stream and gstIn encodes the upstream one. In channel mode
     * gstIn exists only between startIn and stopIn, that is, during a voice call.
     */
    private GstControl gstOut, gstIn;

    private AudioTLSConnection tlsOut, tlsIn;
    private AudioRTPConnection rtpOut, rtpIn;
    private String audioToken;
    private AudioChannelConnection channelOut, channelIn;
    /**
     * The dialog and its handler are created lazily on the UI thread and reused. volumeLastCall is
     * the time of the last accepted volume step.
     */
    private Dialog volumeDialog = null;
    private Handler volumeHandler = null;
    private long volumeLastCall = 0;

    /**
     * Opened in start() in channel mode and shared by channelOut and by each channelIn that
     * startIn creates.
     */
    private NuboClientActivity.Channel audioChannel;
    private RecordReader recordReader;
    private TrackWriter trackWriter;
    private AudioMonitor audioMonitor;

    // Sample rate of the recorded (upstream) audio
    private static final int IN_SAMPLE_RATE = 8000;
    // Sample rate of the played (downstream) audio
    private static final int OUT_SAMPLE_RATE = 48000 ;

    private Handler handler;
    /**
     * currentVolume may go up to twice maxVolume. maxVolume stays 0 until SetAudioParamsRunnable
     * has run once, so an earlier volume step clamps currentVolume to 0.
     */
    private int maxVolume;
    private int currentVolume;

    /**
     * The same instance is handed to RecordReader, TrackWriter and the RTP connections. In this
     * class only SetAudioParamsRunnable writes it, and it does so without a lock.
     * playbackStreamType is -1 until the first parameter change is applied.
     */
    public static class AudioParams {
        public boolean playbackStarted = false;
        public int playbackStreamType = -1;
        public boolean recordStarted = false;
        public int recordInputSource = MediaRecorder.AudioSource.DEFAULT;
        public boolean speakerPhoneOn = false;
    }

    public AudioParams audioParams;
    private android.media.AudioManager androidAudioManager;
    /**
     * A static counter shared by all instances. start() increments it under fifoSync once per
     * call.
     */
    private static int fifoidx = 1;
    private static Object fifoSync = new Object();

    /**
     * Only stores its arguments and picks the transport. No socket, pipeline or audio device is
     * opened until start().
     */
    public AudioManager(InetAddress inetAddress, boolean isSSL, NuboClientActivity nuboClientActivity, String sessionID, String email, String audioToken) {
        this.inetAddress = inetAddress;
        this.mIsSSL = isSSL;
        this.nuboClientActivity = nuboClientActivity;
        this.mSessionID = sessionID;
        this.mEmail = email;
        this.audioToken = audioToken;
        this.audioParams = new AudioParams();

        // Read once, so a later change of the session parameter does not affect this instance.
        String audioConnectionType = NuboParams.getInstance().audioConnectionType;
        // CHANNEL is honoured only together with the platformVersionCode check. If that check fails,
        // the type is not "TLS" either, so the connection falls through to RTP.
        if("CHANNEL".equals(audioConnectionType) && ClientApp.platformVersionCode >= 330) {
            Log.e(TAG, "Use channel audio!");
            USE_CHANNEL = true;
        }
        else if("TLS".equals(audioConnectionType)) {
            USE_TLS = true;
        }
        else {
            USE_TLS = false;
        }

        // The activity's mainHandler is stored here and later given to AudioFocusRequest, so focus
        // callbacks arrive on it.
        audioMonitor = AudioMonitor.getInstance();
        handler = nuboClientActivity.mainHandler;
        // Set here, not in start(): SetAudioParamsRunnable and adjustStreamVolume use it, and the
        // platform may ask for audio parameters before start().
        androidAudioManager = (android.media.AudioManager)nuboClientActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Holds one request for deferred execution. run() does not use the requested
     * playbackStreamType, recordInputSource or topProcess; it derives the stream type and input
     * source from the call state and the speakerphone flag.
     */
    public class SetAudioParamsRunnable implements Runnable {
        public int playbackStreamType;
        public boolean playbackStarted;
        public boolean recordStarted;
        public int recordInputSource;
        public boolean speakerPhoneOn;
        public boolean topProcess;


        public SetAudioParamsRunnable(
                boolean playbackStarted, 
                int playbackStreamType, 
                boolean recordStarted, 
                int recordInputSource, 
                boolean speakerPhoneOn, 
                boolean topProcess) {
            this.playbackStarted = playbackStarted;
            this.playbackStreamType = playbackStreamType;
            this.recordStarted = recordStarted;
            this.recordInputSource = recordInputSource;
            this.speakerPhoneOn = speakerPhoneOn;
            this.topProcess = topProcess;
        }

        @Override
        public void run() {
            // Stays 0 when there is no recordReader, and trackWriter then receives 0.
            int audioSessionID = 0;

            audioMonitor.reportEvent(TAG, "SetAudioParams. playbackStarted: " +
                playbackStarted + ", recordStarted: " + recordStarted);

            // Only the three flags are compared with the applied state. A request that differs
            // only in stream type or input source returns here; for example, playback true, record
            // false, speaker false sent twice applies only once.
            if( audioParams.playbackStarted == playbackStarted &&
                audioParams.recordStarted == recordStarted &&
                audioParams.speakerPhoneOn == speakerPhoneOn) {
                audioMonitor.reportEvent(TAG, "no need to configures audio session");
                return;
            }

            // configures audio parameters
            if(recordStarted && !audioParams.recordStarted) {
                AudioMonitor.getInstance().reportEvent(TAG, "Start voice call");
                audioParams.playbackStreamType = android.media.AudioManager.STREAM_VOICE_CALL;
                audioParams.recordInputSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

                if(trackWriter != null) {
                    trackWriter.disableAudioTrack(); 
                }
                if(recordReader != null) {
                    recordReader.disableAudioRecord();
                }   
                startVoiceCall();
                // In channel mode start() creates no upstream objects, so the microphone path
                // first exists here.
                if(USE_CHANNEL) {
                    startIn();
                }
            }
            else if(!recordStarted) {
                // Only outside a call: during one the stream type stays as the call start and the
                // speakerphone set it.
                Log.d(TAG, "Move to music audio");
                audioParams.playbackStreamType = android.media.AudioManager.STREAM_MUSIC;
                audioParams.recordInputSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }

            // The volume is restored from the key "volume_" plus the stream type, with the device
            // maximum as the default. For example, a music maximum of 15 and a stored value of 22
            // give currentVolume 22 and a device volume of 15. This step runs before the
            // speakerphone step below, so it uses the type chosen by the call-state branch.
            maxVolume = androidAudioManager.getStreamMaxVolume(audioParams.playbackStreamType);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NuboParams.getInstance().context);
            currentVolume = prefs.getInt("volume_" + audioParams.playbackStreamType, maxVolume);
            androidAudioManager.setStreamVolume(audioParams.playbackStreamType, Math.min(currentVolume, maxVolume), 0);


            // A call ends only on the true-to-false change of recordStarted. The steps run in this
            // order: post the task, disable the devices, stop channel upstream, then restore the
            // normal audio mode.
            if(!recordStarted && audioParams.recordStarted) {
                AudioMonitor.getInstance().reportEvent(TAG, "End voice call");

                // The call-ended task is posted to the main looper only while the activity reports an
                // active call.
                if (nuboClientActivity.callActive) {
                    // A new Handler on the main looper is made here, so the task runs on the main
                    // thread whatever thread run() is on.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new CloseSocketTask(nuboClientActivity));
                }

                //we stop the input and output streams before the end
                if(trackWriter != null) {
                    trackWriter.disableAudioTrack();
                }
                if(recordReader != null) {
                    recordReader.disableAudioRecord();
                }
                if(USE_CHANNEL) {
                    stopIn();
                }
                endVoiceCall();
            }

            Log.d(TAG, "speakerPhoneOn: " + speakerPhoneOn + ", audioParams.speakerPhoneOn: " + audioParams.speakerPhoneOn);
            // The flag is stored in audioParams, which the reader and writer share. Here it only
            // selects the stream type: the voice call stream is used only with the speaker off
            // during a call, and music is used otherwise.
            if (speakerPhoneOn != audioParams.speakerPhoneOn) {
                Log.d(TAG, "setSpeakerphoneOn: " + speakerPhoneOn);
                audioParams.speakerPhoneOn = speakerPhoneOn;

                if(!audioParams.speakerPhoneOn && recordStarted) {
                    audioParams.playbackStreamType = android.media.AudioManager.STREAM_VOICE_CALL;
                }
                else{
                    audioParams.playbackStreamType = android.media.AudioManager.STREAM_MUSIC;
                }
            }


            // These are saved last because the call start and call end checks above compare the
            // request against the previous recordStarted.
            audioParams.playbackStarted = playbackStarted;
            audioParams.recordStarted = recordStarted;          

            // The reader is set up first so its audioSessionID can be passed to the writer before
            // setAudioTrack.
            if(recordReader != null) {
                recordReader.setAudioRecord();
                audioSessionID = recordReader.audioSessionID;
            }

            if (trackWriter != null) {
                trackWriter.audioSessionID = audioSessionID;
                trackWriter.setAudioTrack();
            }

        }
    }

    /**
     * Returns at once and may be called from any thread. The work runs on a Timer thread 200 ms
     * later.
     */
    public void setAudioParams(
            boolean playbackStarted, 
            int playbackStreamType, 
            boolean recordStarted, 
            int recordInputSource, 
            boolean speakerPhoneOn, 
            boolean topProcess) {
        long now;

        // A new request cancels the previous timer. For example, calls at 0, 50 and 120 ms leave
        // only the last one, which runs at about 320 ms. cancel() does not interrupt a task that
        // has already started.
        synchronized (this) {

            // A new request cancels the pending one, so only the last of
            // several quickly following requests is applied

            now = System.currentTimeMillis();
            if(setAudioParamsTimer != null) {
                setAudioParamsTimer.cancel();
                setAudioParamsTimer = null;
            }

            final SetAudioParamsRunnable runnable = new SetAudioParamsRunnable(
                                                        playbackStarted, 
                                                        playbackStreamType,
                                                        recordStarted,
                                                        recordInputSource,
                                                        speakerPhoneOn,
                                                        topProcess);

            setAudioParamsTimer = new Timer();
            TimerTask setAudioParamsTask = new TimerTask() {
                @Override
                public void run() {
                    // ClientApp.audioPermissionRequested is static, so the permission dialog is
                    // shown at most once per process. Every later request runs the change
                    // directly, whatever the earlier answer was.
                    if( !ClientApp.audioPermissionRequested ) {
                        ClientApp.audioPermissionRequested = true;
                        // Set while the permission dialog is pending and cleared in both the grant
                        // and the denial callbacks, before the runnable runs.
                        nuboClientActivity.permissionRequestInProgress = true;
                        PermissionListener permissionListener = new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                nuboClientActivity.permissionRequestInProgress = false;
                                runnable.run();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                Log.e(TAG, "onPermissionDenied");
                                nuboClientActivity.permissionRequestInProgress = false;
                                // let the code continue
                                runnable.run();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                Log.e(TAG, "onPermissionRationaleShouldBeShown");
                                // Continues to the system permission dialog without showing a
                                // rationale of its own.
                                token.continuePermissionRequest();
                            }
                        };

                        Dexter.withActivity(nuboClientActivity)
                            .withPermission(Manifest.permission.RECORD_AUDIO)
                            .withListener(permissionListener)
                            .check();
                    }
                    else {
                        runnable.run();
                    }
                }
            };
            
            setAudioParamsTimer.schedule(setAudioParamsTask, 200);

            lastSetAudioParams = now;
        }
    }

    private void printAudioParams() {
        // Logs the platform's values for these keys, both before a call starts and when it ends.
        Log.e(TAG, "printAudioParams: " + androidAudioManager.getParameters("voip,routing,format"));
    }

    /**
     * Focus is requested only when it is not already held. The voip parameter and
     * MODE_IN_COMMUNICATION are set afterwards whether or not the request succeeded.
     */
    private void startVoiceCall() {
        Log.d(TAG, "startVoiceCall. Audio mode: " + androidAudioManager.getMode());

        // Acquire audio focus
        if (!hasAudioFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int audioFocusRequested;

                AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

                // Asks for full focus with voice communication attributes and accepts a delayed
                // grant. The listener runs on the stored handler.
                audioFocusRequest = new AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(AudioManager.this, handler)
                    .build();

                audioFocusRequested = androidAudioManager.requestAudioFocus(audioFocusRequest);
                switch (audioFocusRequested) {
                    case android.media.AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        hasAudioFocus = false;
                        Log.e(TAG, "AUDIOFOCUS_REQUEST_FAILED");
                        break;

                    case android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        hasAudioFocus = true;
                        Log.e(TAG, "AUDIOFOCUS_REQUEST_GRANTED");
                        break;

                    case android.media.AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                        hasAudioFocus = true;
                        Log.e(TAG, "AUDIOFOCUS_REQUEST_DELAYED");
                        break;

                    default:
                        break;
                }
            }
            else {
                //noinspection deprecation
                int audioFocusRequested = androidAudioManager.requestAudioFocus(
                    AudioManager.this,
                    android.media.AudioManager.STREAM_VOICE_CALL,
                    android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                );
                Log.d(TAG, "Audio focus requested: " + (audioFocusRequested == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
                if (audioFocusRequested == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    hasAudioFocus = true;
                }
            }
        }

        printAudioParams();

        // Start communication in audio manager
        androidAudioManager.setParameters("voip=on;");
        androidAudioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Reached only after a call start has set recordStarted, so on API 26 and later startVoiceCall
     * has built audioFocusRequest by then.
     */
    private void endVoiceCall() {
        Log.e(TAG, "endVoiceCall");
        printAudioParams();

        // Stop communication in audio manager: focus is given up the way it was requested
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            androidAudioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
        else {
            //noinspection deprecation
            androidAudioManager.abandonAudioFocus(AudioManager.this);
        }
        androidAudioManager.setParameters("voip=off;");

        // Release audio focus
        hasAudioFocus = false;

        androidAudioManager.setMode(android.media.AudioManager.MODE_NORMAL);
    }

    /**
     * Used only in channel mode, when a call starts. channelIn is started on gstIn's network read
     * side before the encoder pipeline runs, and recordReader is started last so that PCM goes
     * into a running pipeline. The new reader is set up later in the same run() by setAudioRecord.
     */
    private void startIn() {
        if(USE_CHANNEL) {
            Log.e(TAG, "startIn");

            gstIn = new GstControl("GSTIn", nuboClientActivity);
            recordReader = new RecordReader(audioParams, IN_SAMPLE_RATE);
            channelIn = new AudioChannelConnection("AudioChannelIn",
                                                    PAYLOAD_AUDIO_UPSTREAM,
                                                    audioChannel, mSessionID, mEmail);

            channelIn.start(gstIn.getNetFDRead(), null);

            // Encode the recorded raw PCM to Opus and write it to the network fd
            String pipeline =  "appsrc name=\"app_source\" format=2 ! " +
                      "rawaudioparse use-sink-caps=false format=pcm pcm-format=s16le " +
                      "sample-rate=" + IN_SAMPLE_RATE + " " +
                      "num-channels=1 " +
                      "!audioconvert ! " +
                      "audio/x-raw,channels=1,clock-rate=" + IN_SAMPLE_RATE + " ! " +
                      "opusenc audio-type=voice frame-size=20 bitrate-type=cbr ! fdsink fd=" + 
                      gstIn.getNetFD()[1];

            // Each 20 ms Opus frame takes 160 mono samples at 8000 Hz, which is 320 bytes of s16le
            // PCM from recordReader. CBR at the default 64 kbit/s makes every frame 160 bytes, the
            // size the connections read and send as one packet.
            gstIn.start(pipeline);

            recordReader.start(gstIn.getAudioFDWrite(), gstIn);
        }
    }

    /**
     * The reader is stopped first so no more PCM is written, then the channel, then the pipeline.
     * Each field is nulled so a later startIn or stop() creates it again or skips it.
     */
    private void stopIn() {
        Log.e(TAG, "stopIn");
        if(recordReader != null) {
            recordReader.stop();
            recordReader = null;
        }

        if(channelIn != null) {
            channelIn.stop();
            channelIn = null;
        }

        if(gstIn != null) {
            gstIn.stop();
            gstIn = null;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        String message;

        switch (focusChange) {
            case android.media.AudioManager.AUDIOFOCUS_GAIN:
                message = "onAudioFocusChange. AUDIOFOCUS_GAIN";
                break;

            case android.media.AudioManager.AUDIOFOCUS_LOSS:
                message = "onAudioFocusChange. AUDIOFOCUS_LOSS";
                break;

            case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                message = "onAudioFocusChange. AUDIOFOCUS_LOSS_TRANSIENT";
                break;

            case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                message = "onAudioFocusChange. AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;

            default:
                message = "onAudioFocusChange: " + focusChange;
                break;
        }
        Log.e(TAG, message);
    }

    /**
     * Delivers downstream data in channel mode. The data is dropped when channelOut is null: with
     * TLS or RTP, before start() or after stop().
     */
    public void outAudioPacket(byte[] data) {
        if (channelOut != null) {
            channelOut.outAudioPacket(data);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void start() {
        audioMonitor.reportEvent(TAG, "Starting");

        gstOut = new GstControl("GSTOut", nuboClientActivity);

        if(!USE_CHANNEL) {
            gstIn = new GstControl("GSTIn", nuboClientActivity);
            recordReader = new RecordReader(audioParams, IN_SAMPLE_RATE);
        }

        trackWriter = new TrackWriter(audioParams, OUT_SAMPLE_RATE);
        
        if (USE_TLS) {
            tlsOut = new AudioTLSConnection("AudioTLSOut", PAYLOAD_AUDIO_DOWNSTREAM, inetAddress, mIsSSL, mSessionID, mEmail);
            tlsIn = new AudioTLSConnection("AudioTLSIn", PAYLOAD_AUDIO_UPSTREAM, inetAddress, mIsSSL, mSessionID, mEmail);
        }
        else if(USE_CHANNEL) {
            // One channel is opened here, and the upstream connection created in startIn reuses
            // it.
            audioChannel = nuboClientActivity.openChannel(0, 4, 0);

            channelOut = new AudioChannelConnection("AudioChannelOut", 
                                                        PAYLOAD_AUDIO_DOWNSTREAM,
                                                        audioChannel, mSessionID, mEmail);
        }
        else {
            rtpOut = new AudioRTPConnection("AudioRTPOut", AudioManager.PAYLOAD_AUDIO_DOWNSTREAM, inetAddress, mSessionID, mEmail, audioParams, audioToken);
            rtpIn = new AudioRTPConnection("AudioRTPIn", AudioManager.PAYLOAD_AUDIO_UPSTREAM, inetAddress, mSessionID, mEmail, audioParams, audioToken);
        }

        synchronized(fifoSync) {
            fifoidx++;
        }

        // trackWriter was created a few lines above, so this start always runs.
        if (trackWriter != null) {
            trackWriter.start(gstOut.getAudioFDRead());
        }

        if (USE_TLS) {
            tlsOut.start(gstOut.getNetFDWrite());
        } else if(USE_CHANNEL) {
            channelOut.start(gstOut.getNetFDWrite(), gstOut);
        } else {
            rtpOut.start(gstOut.getNetFDWrite(), gstOut);
        }

        // Downstream: decode the received Opus stream for playback
        String pipeline;
        // With TLS, fdsrc reads the network side getNetFD()[0] and the decoded audio is forced to
        // 48000 Hz stereo S16LE. That is 48000 × 2 channels × 2 bytes = 192000 bytes per second,
        // or 3840 bytes per 20 ms, written to getAudioFD()[1].
        if (USE_TLS) {
            if (trackWriter == null) {
                pipeline = " fdsrc fd=" + gstOut.getNetFD()[0] + " ! opusparse    ! " +
                "opusdec  ! audioconvert ! audioresample ! autoaudiosink ";
            } else {
                pipeline = " fdsrc fd=" + gstOut.getNetFD()[0] + " ! opusparse    ! " +
                "opusdec  ! "+
                "audio/x-raw,rate="+OUT_SAMPLE_RATE+",format=S16LE,channels=2  ! "+
                "fdsink fd=" + gstOut.getAudioFD()[1];
            }
            gstOut.start(pipeline);

        } else {
            if (trackWriter == null) {
                rtpOut.setRTPConnectedEvent(new AudioRTPConnection.RTPConnectedEvent() {
                    @Override
                    public void onConnected(int port) {
                        String pipeline = "udpsrc port=" + port + " " +
                                              "caps=\"application/x-rtp, media=(string)audio, clock-rate=(int)48000, " +
                                                     "encoding-name=(string)OPUS, encoding-params=(string)2, " +
                                                     "channels=(int)2, payload=(int)96\" " +
                                              " ! rtpopusdepay ! opusdec ! audioconvert ! " +
                                              "openslessink buffer-time=20000 latency-time=5000  ";
                        gstOut.start(pipeline);
                    }
                });
            } else {
                // Channel and RTP modes share this depayloading pipeline. Its input comes from the
                // appsrc named app_source, and channelOut or rtpOut was started with gstOut
                // itself.
                pipeline = "appsrc name=\"app_source\" " +
                    "caps=\"application/x-rtp, media=(string)audio, clock-rate=(int)48000, " +
                                       "encoding-name=(string)OPUS, encoding-params=(string)2, " +
                                       "channels=(int)2, payload=(int)96\" " +
                                       "format=3 ! rtpopusdepay  !  opusdec ! " +
                                       "audio/x-raw,rate=" + OUT_SAMPLE_RATE + ",format=S16LE,channels=2  ! " +
                                       "fdsink fd=" + gstOut.getAudioFD()[1];
                gstOut.start(pipeline);
            }

        }

        // Upstream: encode the recorded audio to Opus for sending
        if (USE_TLS) {
            tlsIn.start(gstIn.getNetFDRead());
        }
        else if(!USE_CHANNEL) {
            rtpIn.start(gstIn.getNetFDRead(), null);
        }
        
        if(!USE_CHANNEL) {
            if(recordReader != null) {
            pipeline =  "appsrc name=\"app_source\" format=2 ! " +
                      "rawaudioparse use-sink-caps=false format=pcm pcm-format=s16le " +
                      "sample-rate=" + IN_SAMPLE_RATE + " " +
                      "num-channels=1 " +
                      "!audioconvert ! " +
                      "audio/x-raw,channels=1,clock-rate=" + IN_SAMPLE_RATE + " ! " +
                      "opusenc audio-type=voice frame-size=20 bitrate-type=cbr ! fdsink fd=";
            } else {
                pipeline = " autoaudiosrc  !audioconvert ! audioresample ! " +
                "audio/x-raw,channels=1,clock-rate=8000 ! " +
                "opusenc bitrate=32000 audio-type=voice bitrate-type=0 " +
                "inband-fec=true ! fdsink fd=";
            }
    
            // The fdsink target is appended after the pipeline is chosen, so both variants write
            // the encoded stream to getNetFD()[1].
            pipeline = pipeline + gstIn.getNetFD()[1];
            gstIn.start(pipeline);

            // The reader is started after the encoder pipeline, matching the order in startIn.
            if(recordReader != null) {
                recordReader.start(gstIn.getAudioFDWrite(), gstIn);
            }
        }
    }

    /**
     * direction is added as it is, so each volume key moves one step. Values above the device
     * maximum become loudness in trackWriter. For example, maxVolume 15 and currentVolume 15 plus
     * 1 give 16, a device volume of 15 and a loudness of 1. The value is clamped to 0..30.
     */
    public void adjustStreamVolume(final int direction) {
        final long now = System.currentTimeMillis();

        // The first call passes because volumeLastCall starts at 0. After that, a call less than
        // 200 ms after the last accepted one is dropped without a change.
        if( (now - volumeLastCall) < 200 ) {
// avoid a quick second call
            return;
        }
        volumeLastCall = now;

        currentVolume = currentVolume + direction;

        if(currentVolume < 0) {
            currentVolume = 0;
        }
        if(currentVolume > maxVolume * 2) {
            currentVolume = maxVolume * 2;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( NuboParams.getInstance().context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("volume_" + audioParams.playbackStreamType, currentVolume );
        // The value is saved under the current stream type's key before it is applied.
        // SetAudioParamsRunnable reads it back when it next sets the volume for that type.
        editor.commit();

        int deviceVolume = Math.min(currentVolume, maxVolume);
        androidAudioManager.setStreamVolume(audioParams.playbackStreamType, deviceVolume, 0);

        Log.e(TAG, "adjustStreamVolume. direction: " + direction + ", currentVolume: " + currentVolume + ", deviceVolume: " + deviceVolume);

        // Volume above the device maximum is applied as extra loudness
        int loudness = Math.max(currentVolume - maxVolume, 0);
        if(trackWriter != null) {
            trackWriter.setLoudness(loudness);
        }

        // The dialog is built on the UI thread through NuboClientActivity.instance. Clearing the
        // handler's queue removes any earlier pending dismiss, so the dialog closes one second
        // after the last accepted step.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (volumeDialog == null) {
                    volumeDialog = new Dialog(NuboClientActivity.instance);
                    volumeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    volumeDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    volumeHandler = new Handler();
                }
                volumeHandler.removeCallbacksAndMessages(null);

                // The layout is inflated again on every step, so each call shows fresh values in
                // the reused dialog.
                View dialogView = NuboClientActivity.instance.getLayoutInflater().inflate(R.layout.volume_dialog, null);
                volumeDialog.setContentView(dialogView);
                volumeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                volumeDialog.setCancelable(true);

                ImageView streamTypeIcon = dialogView.findViewById(R.id.streamTypeIcon);
                streamTypeIcon.setImageDrawable(volumeDialog.getContext().getResources().getDrawable(
                    audioParams.playbackStreamType == android.media.AudioManager.STREAM_VOICE_CALL
                    ? R.drawable.phone_icon : R.drawable.music_icon)
                );

                final GoalProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
                // The bar runs to twice the device maximum, and the goal marks the device limit.
                // The text shows the stored and device values, for example "18 (15)".
                progressBar.setMax(maxVolume * 2);
                progressBar.setGoal(maxVolume);
                progressBar.setProgress(currentVolume, false);

                TextView text = dialogView.findViewById(R.id.volumeText);
                text.setText("" + currentVolume + " (" + deviceVolume + ")");

                // While the dialog has focus, volume keys come back into adjustStreamVolume. The
                // listener returns true for every key, so keys go no further than this listener
                // while the dialog is shown.
                volumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.d(TAG, "dialog.setOnKeyListener. keyCode: " + keyCode);
                        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            adjustStreamVolume(-1);
                        }
                        else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            adjustStreamVolume(1);
                        }
                        return true;
                    }
                });

                volumeDialog.show();

                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        volumeDialog.dismiss();
                    }
                };
                volumeHandler.postDelayed(run, 1 * 1000);
            }
        };

        NuboClientActivity.instance.runOnUiThread(run);
    }
    /**
     * Releases the reader and writer first, then the channel connections, then the TLS and RTP
     * connections, and the pipelines last. audioChannel is only dropped, not closed, here. Each
     * field is nulled, so a second stop() finds every field null and releases nothing.
     */
    public void stop() {
        audioMonitor.reportEvent(TAG, "Stopping");

        if(recordReader != null) {
            recordReader.stop();
            recordReader = null;
        }
        if(trackWriter != null) {
            trackWriter.stop();
            trackWriter = null;
        }
        if(audioChannel != null ) {
            audioChannel = null;
        }
        if(channelIn != null) {
            channelIn.stop();
            channelIn = null;
        }
        if(channelOut != null) {
            channelOut.stop();
            channelOut = null;
        }
        if(tlsIn != null) {
            tlsIn.stop();
            tlsIn = null;
        }
        if(tlsOut != null) {
            tlsOut.stop();
            tlsOut = null;
        }
        if(rtpIn != null) {
            rtpIn.stop();
            rtpIn = null;
        }
        if(rtpOut != null) {
            rtpOut.stop();
            rtpOut = null;
        }
        if(gstIn != null) {
            gstIn.stop();
            gstIn = null;
        }
        if(gstOut != null) {
            gstOut.stop();
            gstOut = null;
        }
    }
}
