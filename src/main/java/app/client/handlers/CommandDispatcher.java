/*
 * Reads each platform message's payload and acts on it, after the caller has already read the
 * header. Every case reads its fields one by one from the shared VWEInputStream, so each must read
 * exactly its command's fields, in wire order, even when the target is unknown. Window, IME and
 * surface changes go to the UI thread with values captured first. Drawing, sensors, audio and
 * decoders act on the reader's thread. The five media and camera commands carry an int id and an
 * op; a per-family method reads that op's arguments and keeps the objects it builds in the
 * managers under that id.
 */
package app.client.handlers;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.widget.RelativeLayout;

import com.karumi.dexter.Dexter;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.media.MediaDecoder;
import com.taldalio.media.MediaManager;
import com.taldalio.media.NuboAudioRecord;
import com.taldalio.media.NuboMediaPlayer;
import com.taldalio.media.NuboMediaRecorder;
import com.taldalio.util.Log;

import java.io.IOException;

import app.camera.CameraManager;
import app.camera.CameraPermissionListener;
import app.camera.PictureSaver;
import app.gl.ipc.GLSocketBridge;
import app.input.ImeBridge;
import app.input.InputPanel;
import app.panel.PopupPanel;
import app.panel.WindowStack;
import app.panel.surface.RemoteSurfaceView;
import app.panel.surface.SurfaceCreateTask;
import app.panel.surface.SurfaceManager;
import app.panel.surface.SurfaceResizeTask;
import app.sensors.SensorHub;
import app.stream.VWEInputStream;

/**
 * Runs the platform's commands as the session's reader (NuboClientActivity.SocketThread) reads
 * them, and holds the command codes of both directions, defined here once.
 * <p>
 * Every platform message starts with a header of int length (the whole message, header
 * included), int processId, byte command and int wndId; the payload follows, read with the
 * argument readers of VWEInputStream (their caches are per processId). A command the client does
 * not know is skipped by its length.
 */
public class CommandDispatcher {
    /**
     * Tag for every error this class logs: unknown commands, unknown ops, a missing GL renderer
     * and camera failures.
     */
    private static final String TAG = "nubo.CommandDispatcher";

    /** Bytes of the message header: length, processId, command, wndId. */
    public static final int HEADER_SIZE = 13;

    // ---- platform -> client ----
    /** Reply to START_SESSION/RESUME_SESSION: int width, int height of the platform's display. */
    public static final byte SESSION_STARTED = 65;
    /** The platform refuses the session: String reason. */
    public static final byte SESSION_REJECTED = 66;
    /** Reply to command 17: int trackId, long the client's time stamp. */
    public static final byte ROUND_TRIP_REPLY = 67;
    /** int taskId: the platform's top task; the header's processId is the focused process. */
    public static final byte TOP_TASK = 68;
    /**
     * int taskWndId (task << 9 | window), byte WindowType, int width, int height, int flags,
     * int parentWndId (popups), int x, int y, byte activityStatus.
     */
    public static final byte WINDOW_CREATE = 69;
    /** Rect dirty, boolean focus: the window's canvas is ready to be shown. */
    public static final byte WINDOW_SHOW = 70;
    /**
     * No payload: the window named by the header's wndId is removed, and an unknown wndId is
     * ignored.
     */
    public static final byte WINDOW_REMOVE = 71;
    /** int width, int height. */
    public static final byte WINDOW_RESIZE = 72;
    /** int x, int y, int width, int height, boolean focusable (popups). */
    public static final byte POPUP_POSITION = 73;
    /** Rect clip, Matrix, int color. */
    public static final byte DRAW_COLOR = 74;
    /** Rect clip, Matrix, RectF, Paint. */
    public static final byte DRAW_RECT = 75;
    /** Rect clip, Matrix, String (readString), float x, float y, Paint. */
    public static final byte DRAW_TEXT = 76;
    /** Rect clip, Matrix, Bitmap (readBitmap), RectF destination or null (at 0,0), Paint. */
    public static final byte DRAW_BITMAP = 77;
    /** String action (ADD, CANCEL, CANCEL_ALL), String title, String text, String packageName. */
    public static final byte NOTIFICATION = 78;
    /**
     * String text, int inputType, int imeOptions, String hint, String actionLabel, int selection
     * start, int selection end: the remote field the window's input view edits.
     */
    public static final byte IME_TEXT = 79;
    /** int selection start, int selection end. */
    public static final byte IME_CURSOR = 80;
    /** int threadId, int sensorType, int sampling period in microseconds. */
    public static final byte SENSOR_ON = 81;
    /** Unregisters the process's sensors. */
    public static final byte SENSOR_OFF = 82;
    /** int type, int resource, String name (a path on the management server, or null). */
    public static final byte WALLPAPER = 83;
    /** int packetNum, long sendTime: the network test's reply (SocketTestTask). */
    public static final byte NETWORK_TEST_REPLY = 84;
    /**
     * long key, int width, int height, int left, int top, boolean onTop, int surfaceType, int
     * visibility.
     */
    public static final byte SURFACE_CREATE = 85;
    /** long key, int width, int height, int left, int top, int visibility. */
    public static final byte SURFACE_RESIZE = 86;
    /** long key, int threadId: the GL thread that renders into the surface. */
    public static final byte SURFACE_ATTACH = 87;
    /** int threadId, int previous requestId, byte[] data for the GL thread. */
    public static final byte GL_FORWARD = 88;
    /** int requestId, boolean showDialog, String title; answered with command 36. */
    public static final byte FINGERPRINT = 89;
    /**
     * boolean playbackStarted, int playbackStreamType, boolean recordStarted, int
     * recordInputSource, boolean speakerPhoneOn, boolean topProcess.
     */
    public static final byte AUDIO_PARAMS = 90;
    /** byte[] one Opus frame for the audio channel. */
    public static final byte AUDIO_PACKET = 91;
    /** int hash, int op, the op's arguments: a platform media player (NuboMediaPlayer). */
    public static final byte MEDIA_PLAYER = 92;
    /** int key, int op, the op's arguments: a platform decoder (MediaDecoder, DecoderStartTask). */
    public static final byte MEDIA_DECODER = 93;
    /** int hash, int op, the op's arguments: a platform AudioRecord (NuboAudioRecord). */
    public static final byte AUDIO_RECORD = 94;
    /** int hash, int op, the op's arguments: a platform MediaRecorder (NuboMediaRecorder). */
    public static final byte MEDIA_RECORDER = 95;
    /** int hash, int op, the op's arguments: a camera of the phone (CameraManager). */
    public static final byte CAMERA = 96;

    // ---- client -> platform (sendCmd(code, cmdArg, args...)); the tree's own senders use 14,
    // 17, 19, 23, 25-37, 38 (audio channel), 61-64 ----
    /**
     * cmdArg none; String sessionId, int channelType (0 the session, else a channel's type), int
     * process, int channelId, int width, int height (the size of Settings' density), int densityDpi,
     * int frameRate (NuboParams.getClientFrameRate's ordinal, 0 the server's choice). Sent raw
     * (SendCommand).
     */
    public static final byte START_SESSION = 3;
    /** As START_SESSION, to resume a session (or attach a channel) after a new connection. */
    public static final byte RESUME_SESSION = 5;
    /** cmdArg processId; int wndId, MotionEvent (in the platform's pixels). */
    public static final byte TOUCH_EVENT = 6;
    /** cmdArg processId; int wndId, KeyEvent. */
    public static final byte KEY_EVENT = 7;
    /** IME commands, cmdArg processId; int wndId, then: String text, int newCursorPosition. */
    public static final byte IME_COMMIT_TEXT = 8;
    /** String text, int newCursorPosition. */
    public static final byte IME_COMPOSING_TEXT = 9;
    /** int start, int end. */
    public static final byte IME_COMPOSING_REGION = 10;
    /** int before, int after. */
    public static final byte IME_DELETE_SURROUNDING = 11;
    /**
     * None of the client-to-platform codes has a case in dispatch. A platform message carrying one
     * falls to the default branch and is skipped. Their values (3 to 42) never overlap the 65 to
     * 96 range that dispatch reads.
     */
    public static final byte IME_FINISH_COMPOSING = 12;
    /** int start, int end. */
    public static final byte IME_SET_SELECTION = 13;
    /** int editorAction. */
    public static final byte IME_EDITOR_ACTION = 15;
    /** KeyEvent. */
    public static final byte IME_KEY_EVENT = 16;
    /** cmdArg processId. */
    public static final byte HOME = 18;
    /** cmdArg processId. */
    public static final byte RECENTS = 20;
    /** cmdArg processId; int rotation (Surface.ROTATION_*). */
    public static final byte ORIENTATION = 21;
    /** cmdArg processId; int keyboard height in the platform's pixels (0: hidden). */
    public static final byte KEYBOARD_RESIZE = 22;
    /** cmdArg processId; String packageName, String keyHash or null: a notification dismissed. */
    public static final byte NOTIFICATION_CANCEL = 24;
    /** cmdArg processId; String packageName: an incoming call declined. */
    public static final byte CALL_DECLINE = 39;
    /** cmdArg processId; int threadId, int requestId, byte[] response of a GL thread. */
    public static final byte GL_RESPONSE = 40;
    /** cmdArg trackId; int state, int streamId. */
    public static final byte DECODER_STATE = 41;
    /** cmdArg -1000; CameraInfoHolder[] the phone's cameras (ParamsWrapper.wrapCameraInfo). */
    public static final byte CAMERA_INFO = 42;

    /**
     * Target of every command. It owns the window stack, managers, tracks and flags that the cases
     * read and write, and it is the context for UI-thread posts.
     */
    public final NuboClientActivity activity;
    /**
     * Positioned just after a header when dispatch starts. A case that reads one field too few or
     * too many shifts every later header on this connection, so reads must match the documented
     * layout exactly.
     */
    public final VWEInputStream in;
    /** The secondary channel this reader serves, or null for the session's own connection. */
    public final NuboClientActivity.Channel channel;

    /**
     * One dispatcher per connection reader; channel is null for the session's own socket and set
     * for a secondary channel, which changes how SESSION_STARTED is handled.
     */
    public CommandDispatcher(NuboClientActivity activity, VWEInputStream in, NuboClientActivity.Channel channel) {
        this.activity = activity;
        this.in = in;
        this.channel = channel;
    }

    /**
     * Reads the payload of one command and runs it. Window, view and dialog work is posted to the
     * UI thread; drawing goes into the window's canvas here, on the reader's thread.
     */
    public void dispatch(int length, final int processId, byte cmd, final int wndId) throws IOException {
        // length is used only by the default branch. Known commands are parsed by field, so their
        // payload size is implied by the reads rather than checked against length.
        switch (cmd) {
            case SESSION_STARTED: {
                int width = in.readInt();
                int height = in.readInt();
                // Both ints are always read first to keep the stream aligned. Only the main
                // connection reports the display size to the activity; a channel just resets its
                // output stream's limits.
                if (channel != null) {
                    // block framing starts on the channel's stream too
                    channel.outStream.resetLimits();
                } else {
                    activity.sessionStarted(width, height);
                }
                break;
            }
            case SESSION_REJECTED: {
                // readOptionalString can give null, so sessionRejected must cope with a rejection
                // that has no reason.
                String reason = in.readOptionalString();
                activity.sessionRejected(reason);
                break;
            }
            case ROUND_TRIP_REPLY: {
                int trackId = in.readInt();
                long clientTs = in.readLong();
                // Latency is the client's clock at arrival minus the client's own echoed send
                // time, so the two hosts' clocks never mix: sent at 1000 ms and read back at 1042
                // ms stores 42 under trackId.
                activity.latencyTracker.trackLatency.put(trackId, System.currentTimeMillis() - clientTs);
                break;
            }
            case TOP_TASK: {
                activity.topTaskId = in.readInt();
                // The focused process comes from the header, not the payload; the payload carries
                // only the task id.
                activity.currentProcessId = processId;
                break;
            }
            case WINDOW_CREATE: {
                // All nine fields are read here on the reader thread before posting, because the
                // stream may only be read in order on this thread. The runnable works from these
                // final copies.
                final int taskWndId = in.readInt();
                final byte type = in.readByte();
                final int width = in.readInt();
                final int height = in.readInt();
                final int flags = in.readInt();
                final int parentWndId = in.readInt();
                final int x = in.readInt();
                final int y = in.readInt();
                final byte status = in.readByte();
                activity.runOnUiThreadAndWait(new Runnable() {
                    public void run() {
                        // The low nine bits of taskWndId are passed as the window part: for task 3
                        // and window 5, (3 << 9) | 5 = 1541, and 1541 & 0x1ff = 5. The full
                        // taskWndId is passed again as well.
                        WindowStack.Entry e = activity.windowStack.createWindow(activity, processId, wndId,
                                taskWndId & 0x1ff, null, type, 0, x, y, status, width, height, 0, taskWndId,
                                parentWndId, flags);
                        // The bitmap must exist before the first WINDOW_SHOW, which drops the
                        // frame when e.bitmap is null.
                        e.ensureBitmap();
                        e.window.setWidth(width);
                        e.window.setHeight(height);
                    }
                });
                break;
            }
            case WINDOW_SHOW: {
                // Both fields are read before the entry lookup, so a show for an unknown or
                // bitmap-less window still leaves the stream on the next header.
                Rect dirty = in.readRect();
                final boolean focus = in.readBoolean();
                final WindowStack.Entry e = activity.windowStack.getWindowEntry(wndId);
                if (e == null || e.bitmap == null) {
                    break;
                }
                final ImeBridge view = e.window.getInputView();
                view.setBitmap(e.bitmap);
                // A null dirty rect marks the whole window: for a 480 x 800 entry it becomes
                // Rect(0, 0, 480, 800).
                view.setDirty(dirty != null ? dirty : new Rect(0, 0, e.width, e.height));
                view.setIsReady(true);
                // The first branch needs an InputPanel that is already showing, and it draws on
                // this reader thread. Any other input view, or a window not yet shown, is
                // displayed on the UI thread with the focus flag.
                if (view instanceof InputPanel && NuboClientActivity.isShowing(e.window)) {
                    // a shown window draws here; before its surface exists, the surface's
                    // arrival draws the frame (InputPanel.onSurfaceTextureAvailable)
                    if (((InputPanel) view).surfaceReady) {
                        view.drawFrame();
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            e.window.display(focus);
                        }
                    });
                }
                break;
            }
            case WINDOW_REMOVE: {
                // No payload to read, so the early lookup costs nothing; removal itself runs on
                // the UI thread through activity.removeWindow.
                final WindowStack.Entry e = activity.windowStack.getWindowEntry(wndId);
                if (e != null) {
                    activity.runOnUiThreadAndWait(new Runnable() {
                        public void run() {
                            activity.removeWindow(e);
                        }
                    });
                }
                break;
            }
            case WINDOW_RESIZE: {
                int width = in.readInt();
                int height = in.readInt();
                WindowStack.Entry e = activity.windowStack.getWindowEntry(wndId);
                if (e != null) {
                    // The resize runs on the reader thread. e.bitmap is read after resize, so the
                    // input view receives whatever bitmap resize leaves on the entry.
                    e.resize(width, height);
                    e.window.setWidth(width);
                    e.window.setHeight(height);
                    e.window.getInputView().setBitmap(e.bitmap);
                }
                break;
            }
            case POPUP_POSITION: {
                int x = in.readInt();
                int y = in.readInt();
                int width = in.readInt();
                int height = in.readInt();
                // All five fields are read before the lookup. Windows that are not PopupPanel, and
                // unknown ids, ignore the position.
                boolean focusable = in.readBoolean();
                WindowStack.Entry e = activity.windowStack.getWindowEntry(wndId);
                if (e != null && e.window instanceof PopupPanel) {
                    ((PopupPanel) e.window).updatePosition(x, y, width, height, focusable);
                }
                break;
            }
            case DRAW_COLOR: {
                // Java evaluates arguments left to right, so readRect runs before readMatrix,
                // matching the wire order. canvasOf is called even for unknown windows so that
                // clip and matrix are always read.
                Canvas canvas = canvasOf(wndId, in.readRect(), in.readMatrix());
                int color = in.readInt();
                if (canvas != null) {
                    canvas.drawColor(color);
                }
                break;
            }
            case DRAW_RECT: {
                Canvas canvas = canvasOf(wndId, in.readRect(), in.readMatrix());
                RectF rect = in.readRectF();
                // Paints come through the per-process cache, keyed by the header's processId. A
                // null rect or paint skips the draw, but only after every field has been read.
                Paint paint = in.readPaint(processId);
                if (canvas != null && rect != null && paint != null) {
                    canvas.drawRect(rect, paint);
                }
                break;
            }
            case DRAW_TEXT: {
                Canvas canvas = canvasOf(wndId, in.readRect(), in.readMatrix());
                // The text also comes through the per-process cache. The x and y floats are the
                // baseline origin that Canvas.drawText uses.
                String text = in.readString(processId);
                float x = in.readFloat();
                float y = in.readFloat();
                Paint paint = in.readPaint(processId);
                if (canvas != null && text != null && paint != null) {
                    canvas.drawText(text, x, y, paint);
                }
                break;
            }
            case DRAW_BITMAP: {
                Canvas canvas = canvasOf(wndId, in.readRect(), in.readMatrix());
                // A one-element array receives the bitmap from readBitmap. If slot 0 is still null
                // after the call, nothing is drawn, but dst and paint are still read to keep
                // alignment.
                Bitmap[] bitmap = new Bitmap[1];
                in.readBitmap(bitmap, processId);
                RectF dst = in.readRectF();
                Paint paint = in.readPaint(processId);
                if (canvas != null && bitmap[0] != null) {
                    // Without dst the bitmap is drawn at its own size at 0,0. With dst, the null
                    // source rect means the whole bitmap is scaled into dst. A null paint is
                    // accepted by both Canvas calls.
                    if (dst == null) {
                        canvas.drawBitmap(bitmap[0], 0, 0, paint);
                    } else {
                        canvas.drawBitmap(bitmap[0], null, dst, paint);
                    }
                }
                break;
            }
            case NOTIFICATION: {
                String action = in.readOptionalString();
                String title = in.readOptionalString();
                String text = in.readOptionalString();
                String packageName = in.readOptionalString();
                // The activity is passed twice: once as the handler and once as the context
                // argument.
                activity.handlePlatformNotification(action, title, text, packageName, activity);
                break;
            }
            case IME_TEXT: {
                // The seven fields are read before the lookup, so an unknown window still consumes
                // them. The replacement runs later on the UI thread, where the input view lives.
                final String text = in.readOptionalString();
                final int inputType = in.readInt();
                final int imeOptions = in.readInt();
                final String hint = in.readOptionalString();
                final String actionLabel = in.readOptionalString();
                final int startSel = in.readInt();
                final int endSel = in.readInt();
                final WindowStack.Entry e = activity.windowStack.getWindowEntry(wndId);
                if (e != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            e.window.getInputView().replaceText(text, inputType, imeOptions, hint, actionLabel,
                                    startSel, endSel);
                        }
                    });
                }
                break;
            }
            case IME_CURSOR: {
                final int startSel = in.readInt();
                final int endSel = in.readInt();
                // Cursor updates for unknown windows are dropped after their two ints are read;
                // known ones are applied on the UI thread.
                final WindowStack.Entry e = activity.windowStack.getWindowEntry(wndId);
                if (e != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            e.window.getInputView().setCursorPosition(startSel, endSel);
                        }
                    });
                }
                break;
            }
            case SENSOR_ON: {
                int threadId = in.readInt();
                int sensorType = in.readInt();
                int rate = in.readInt();
                // Registration is keyed by process and thread, so SENSOR_OFF for the same
                // processId can drop all of that process's listeners at once.
                SensorHub.getInstance(activity).registerListener(processId, threadId, sensorType, rate);
                break;
            }
            case SENSOR_OFF:
                // No payload: every listener registered for the header's processId is removed.
                SensorHub.getInstance(activity).unregisterListeners(processId);
                break;
            case WALLPAPER: {
                final int type = in.readInt();
                final int resource = in.readInt();
                final String name = in.readOptionalString();
                // Called directly on the reader thread; name may be null.
                activity.setWallpaper(type, resource, name);
                break;
            }
            case SURFACE_CREATE: {
                final long key = in.readLong();
                final int width = in.readInt();
                final int height = in.readInt();
                final int left = in.readInt();
                final int top = in.readInt();
                final boolean isTop = in.readBoolean();
                final int surfaceType = in.readInt();
                final int visibility = in.readInt();
                SurfaceManager manager = SurfaceManager.getInstance();
                // Sizes and offsets arrive in the platform's pixels and are scaled, then truncated
                // by the int cast. With scale 1.5, a width of 721 gives 1081.5, which becomes
                // 1081.
                float scale = NuboClientActivity.scaleFactor;
                // Any thread already recorded under this key in surfaceThreads is handed to the
                // create task with the process's surface map.
                activity.runOnUiThreadAndWait(new SurfaceCreateTask(manager, activity, processId, key,
                        (int) (width * scale), (int) (height * scale), (int) (left * scale), (int) (top * scale),
                        isTop, surfaceType, activity.mainView, manager.getSurfaceMap(processId), visibility,
                        manager.surfaceThreads.get(key)));
                break;
            }
            case SURFACE_RESIZE: {
                long key = in.readLong();
                float scale = NuboClientActivity.scaleFactor;
                // Constructor and method arguments are evaluated left to right, so the reads come
                // in wire order: width and height for the size, then left and top as margins, with
                // right and bottom margins 0. All four are scaled.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (in.readInt() * scale),
                        (int) (in.readInt() * scale));
                params.setMargins((int) (in.readInt() * scale), (int) (in.readInt() * scale), 0, 0);
                int visibility = in.readInt();
                SurfaceManager manager = SurfaceManager.getInstance();
                RemoteSurfaceView view = manager.getSurface(processId, key);
                // Visibility has already been read, so an unknown key drops the resize without
                // leaving unread bytes.
                if (view != null) {
                    activity.runOnUiThread(new SurfaceResizeTask(manager, params, view, visibility));
                }
                break;
            }
            case SURFACE_ATTACH: {
                long key = in.readLong();
                int threadId = in.readInt();
                SurfaceManager manager = SurfaceManager.getInstance();
                RemoteSurfaceView view = manager.getSurface(processId, key);
                if (view != null) {
                    // before its surface exists, the attach waits for surfaceChanged
                    manager.attachSurface(view, threadId, !view.surfaceReady);
                    if (view.surfaceReady) {
                        // A surface that is already ready is attached to the GL thread right away;
                        // otherwise the attach is recorded as waiting.
                        NuboClientActivity.attachSurfaceToThread(view, processId, threadId);
                    }
                }
                break;
            }
            case GL_FORWARD: {
                int threadId = in.readInt();
                int prevId = in.readInt();
                // The whole array is forwarded, its length serving as the size, together with the
                // previous request id the platform sent.
                byte[] data = in.readByteArray();
                try {
                    GLSocketBridge.forwardToThread(processId, threadId, data, data.length, prevId);
                } catch (LinkageError e) {
                    // without the GL renderer's native library the frame is logged and dropped
                    Log.e(TAG, "GL_FORWARD: no GL renderer", e);
                }
                break;
            }
            case FINGERPRINT: {
                int requestId = in.readInt();
                boolean showDialog = in.readBoolean();
                String title = in.readOptionalString();
                // The task runs on the UI thread and answers with command 36 later, so the reader
                // does not wait for the user.
                activity.runOnUiThread(new FingerprintAuthTask(activity, showDialog, requestId, title));
                break;
            }
            case AUDIO_PARAMS: {
                boolean playbackStarted = in.readBoolean();
                int playbackStreamType = in.readInt();
                boolean recordStarted = in.readBoolean();
                int recordInputSource = in.readInt();
                boolean speakerPhoneOn = in.readBoolean();
                boolean topProcess = in.readBoolean();
                // All six params are read even when there is no audio manager, so the stream stays
                // aligned and the settings are simply dropped.
                if (activity.audioManager != null) {
                    activity.audioManager.setAudioParams(playbackStarted, playbackStreamType, recordStarted,
                            recordInputSource, speakerPhoneOn, topProcess);
                }
                break;
            }
            case AUDIO_PACKET: {
                byte[] data = in.readByteArray();
                if (activity.audioManager != null) {
                    // Opus frames arriving before the audio manager exists, or without one, are
                    // discarded after being read.
                    activity.audioManager.outAudioPacket(data);
                }
                break;
            }
            case MEDIA_PLAYER:
                // Left-to-right evaluation reads the id and then the op, as the five media and
                // camera commands send them.
                mediaPlayer(processId, in.readInt(), in.readInt());
                break;
            case MEDIA_DECODER:
                mediaDecoder(processId, in.readInt(), in.readInt());
                break;
            case AUDIO_RECORD:
                audioRecord(processId, in.readInt(), in.readInt());
                break;
            case MEDIA_RECORDER:
                mediaRecorder(processId, in.readInt(), in.readInt());
                break;
            case CAMERA:
                camera(processId, in.readInt(), in.readInt());
                break;
            default:
                // The payload is read and discarded. Length covers the header too, so a 25-byte
                // message reads 12 bytes. Math.max keeps a length under 13 from making a negative
                // array size.
                Log.e(TAG, "unknown command " + cmd + ", length " + length);
                // read, not skipped: InflatingInputStream's skip would pass over socket bytes
                in.readFully(new byte[Math.max(0, length - HEADER_SIZE)]);
                break;
        }
    }

    /**
     * The canvas of the window, set to the clip and matrix; null (the arguments still read) when
     * the window is unknown.
     */
    public final Canvas canvasOf(int wndId, Rect clip, Matrix matrix) {
        // Unknown windows and windows without a canvas both give null. The caller has already read
        // the clip and matrix as arguments, so nothing is left unread.
        WindowStack.Entry e = activity.windowStack.getWindowEntry(wndId);
        if (e == null || e.canvas == null) {
            return null;
        }
        // The clip and matrix are applied to the entry's shared canvas, so they govern the single
        // draw the caller makes next.
        e.canvas.update(clip, matrix);
        return e.canvas.canvas;
    }

    /** No arguments: a new player under the hash. */
    public static final int PLAYER_CREATE = 1;
    /** String name (a stream of the management server), boolean liveStream. */
    public static final int PLAYER_SET_DATA_SOURCE = 2;
    /** long key: the surface the platform created (SURFACE_CREATE), none for audio. */
    public static final int PLAYER_SET_DISPLAY = 3;
    /** No arguments. */
    public static final int PLAYER_PREPARE_ASYNC = 4;
    /** No arguments: plays now, or once prepared. */
    public static final int PLAYER_START = 5;
    /** No arguments. */
    public static final int PLAYER_PAUSE = 6;
    /** int msec. */
    public static final int PLAYER_SEEK_TO = 7;
    /** No arguments. */
    public static final int PLAYER_STOP = 8;
    /** No arguments. */
    public static final int PLAYER_RESET = 9;
    /** No arguments: the player is released and forgotten. */
    public static final int PLAYER_RELEASE = 10;
    /** int duration in ms of the whole stream on the server. */
    public static final int PLAYER_SET_DURATION = 11;

    /**
     * One op of MEDIA_PLAYER on the player hash; the op's arguments are read here. The op runs on
     * the UI thread, where the player's listeners and polling run, on the player the hash names
     * then (MediaListeners.resetMediaPlayer puts a new one under it).
     */
    public void mediaPlayer(final int processId, final int hash, final int op) throws IOException {
        // Op arguments are read on the reader thread before posting. The && short-circuit means
        // readBoolean runs only for SET_DATA_SOURCE. For example, SEEK_TO reads one int, while
        // START reads nothing.
        final String name = op == PLAYER_SET_DATA_SOURCE ? in.readOptionalString() : null;
        final boolean liveStream = op == PLAYER_SET_DATA_SOURCE && in.readBoolean();
        final long key = op == PLAYER_SET_DISPLAY ? in.readLong() : 0;
        final int value = op == PLAYER_SEEK_TO || op == PLAYER_SET_DURATION ? in.readInt() : 0;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MediaManager media = MediaManager.getInstance();
                // The player is looked up when the runnable runs, not when the message is read.
                // For PLAYER_CREATE it is not used.
                NuboMediaPlayer player = media.getMediaPlayer(hash);
                switch (op) {
                    case PLAYER_CREATE:
                        media.addMediaPlayer(hash, new NuboMediaPlayer(hash, processId));
                        break;
                    case PLAYER_SET_DATA_SOURCE:
                        player.liveStream = liveStream;
                        player.setDataSource(name);
                        break;
                    case PLAYER_SET_DISPLAY:
                        RemoteSurfaceView view = SurfaceManager.getInstance().getSurface(processId, key);
                        // An unknown surface key passes a null holder to setDisplay.
                        player.setDisplay(view != null ? view.holder : null);
                        break;
                    case PLAYER_PREPARE_ASYNC:
                        player.prepareAsync();
                        break;
                    case PLAYER_START:
                        // start() before the prepare ends is ignored: the prepared listener starts it
                        player.playWhenPrepared = true;
                        player.start();
                        break;
                    case PLAYER_PAUSE:
                        player.pause();
                        break;
                    case PLAYER_SEEK_TO:
                        player.seekTo(value);
                        break;
                    case PLAYER_STOP:
                        player.stop();
                        break;
                    case PLAYER_RESET:
                        player.reset();
                        break;
                    case PLAYER_RELEASE:
                        // The player is released before it is removed from the map, so a later op
                        // on this hash finds nothing under it.
                        player.totalRelease();
                        media.removeMediaPlayer(hash);
                        break;
                    case PLAYER_SET_DURATION:
                        player.setDurationInServer(value);
                        break;
                    default:
                        // An unknown op is logged on the UI thread. No arguments were read for it,
                        // so any it carried are left in the stream.
                        Log.e(TAG, "unknown media player op " + op);
                        break;
                }
            }
        });
    }

    /**
     * int codecIdx, String mime, int width, int height (video), int sampleRate, int channels
     * (audio), long wndKey (the surface it draws on), int trackId, int streamId.
     */
    public static final int DECODER_INIT = 1;
    /** byte[] data, int offset, int size, long presentationTimeUs, int flags (MediaCodec's). */
    public static final int DECODER_QUEUE_INPUT = 2;
    /** No arguments. */
    public static final int DECODER_FLUSH = 3;
    /** No arguments: the decoder ends and is forgotten. */
    public static final int DECODER_RELEASE = 4;

    /** One op of MEDIA_DECODER on the decoder key; the op's arguments are read here. */
    public void mediaDecoder(int processId, int key, int op) throws IOException {
        // Decoder ops run directly on the reader thread; only the start, which must wait for the
        // surface, goes to its own thread.
        MediaManager media = MediaManager.getInstance();
        switch (op) {
            case DECODER_INIT: {
                int codecIdx = in.readInt();
                String mime = in.readOptionalString();
                int width = in.readInt();
                int height = in.readInt();
                int sampleRate = in.readInt();
                int channels = in.readInt();
                long wndKey = in.readLong();
                int trackId = in.readInt();
                int streamId = in.readInt();
                // The mime prefix picks the format: "audio/..." uses sampleRate and channels, and
                // anything else, such as "video/avc", uses width and height. The unused pair is
                // still read.
                MediaFormat format = mime.startsWith("audio/") ? MediaFormat.createAudioFormat(mime, sampleRate, channels)
                        : MediaFormat.createVideoFormat(mime, width, height);
                MediaDecoder decoder = new MediaDecoder();
                decoder.init(processId, codecIdx, format, activity);
                // pairs it with the other kind's decoder of the process (syncDecoder, both ways)
                media.addMediaDecoder(key, decoder, processId);
                // The track id maps to the decoder for later lookups, and the newest initialized
                // decoder becomes the active track.
                activity.tracks.put(trackId, decoder);
                activity.activeTrackId = trackId;
                // the task waits for the surface, starts the decoder and reports state 1
                new Thread(new DecoderStartTask(activity, processId, wndKey, decoder, trackId, streamId),
                        "nubo.DecoderStart").start();
                break;
            }
            case DECODER_QUEUE_INPUT: {
                byte[] data = in.readByteArray();
                int offset = in.readInt();
                int size = in.readInt();
                long presentationTimeUs = in.readLong();
                int flags = in.readInt();
                // The decoder is looked up by key on every buffer; data, offset, size, timestamp
                // and flags pass through unchanged.
                media.getMediaDecoder(key).queueInputBuffer(data, offset, size, presentationTimeUs, flags);
                break;
            }
            case DECODER_FLUSH:
                media.getMediaDecoder(key).flush();
                break;
            case DECODER_RELEASE:
                // Removing through values() drops one tracks entry whose decoder is this one,
                // before the manager forgets the key.
                activity.tracks.values().remove(media.getMediaDecoder(key));
                media.removeMediaDecoder(key);
                break;
            default:
                Log.e(TAG, "unknown decoder op " + op);
                break;
        }
    }

    /** int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes. */
    public static final int RECORD_CREATE = 1;
    /** No arguments: the recorded data goes to the platform (command 32). */
    public static final int RECORD_START = 2;
    /** No arguments. */
    public static final int RECORD_STOP = 3;
    /** No arguments: the record is released and forgotten. */
    public static final int RECORD_RELEASE = 4;

    /** One op of AUDIO_RECORD on the record hash; the op's arguments are read here. */
    public void audioRecord(int processId, int hash, int op) throws IOException {
        // Records are stored under both the hash and the processId, and every later op looks them
        // up with the same pair.
        MediaManager media = MediaManager.getInstance();
        switch (op) {
            case RECORD_CREATE: {
                int audioSource = in.readInt();
                int sampleRate = in.readInt();
                int channelConfig = in.readInt();
                int audioFormat = in.readInt();
                int bufferSize = in.readInt();
                // The five creation parameters are read in the order documented for RECORD_CREATE
                // and passed straight to the NuboAudioRecord constructor.
                media.addAudioRecord(hash, new NuboAudioRecord(hash, processId, audioSource, sampleRate, channelConfig,
                        audioFormat, bufferSize), processId);
                break;
            }
            case RECORD_START:
                media.getAudioRecord(hash, processId).startRecording();
                break;
            case RECORD_STOP:
                media.getAudioRecord(hash, processId).stop();
                break;
            case RECORD_RELEASE:
                // The record is released before it is removed, as for the player and recorder.
                media.getAudioRecord(hash, processId).release();
                media.removeAudioRecord(hash, processId);
                break;
            default:
                Log.e(TAG, "unknown audio record op " + op);
                break;
        }
    }

    /**
     * int outputFormat, String outputFile (its path on the platform), long maxFileSize, int
     * maxDurationMs (-1: no limit), int videoSource (-1: audio only), int videoWidth, int
     * videoHeight, int videoEncoder, int cameraHash (the camera session that records the video).
     */
    public static final int RECORDER_CREATE = 1;
    /** No arguments. */
    public static final int RECORDER_START = 2;
    /** No arguments. */
    public static final int RECORDER_STOP = 3;
    /** No arguments: the recording is uploaded to the file's folder on the platform. */
    public static final int RECORDER_RESET = 4;
    /** No arguments: as reset when not uploaded yet; the recorder is released and forgotten. */
    public static final int RECORDER_RELEASE = 5;

    /** One op of MEDIA_RECORDER on the recorder hash; the op's arguments are read here. */
    public void mediaRecorder(int processId, int hash, int op) throws IOException {
        // Recorders are also keyed by hash and processId and run on the reader thread.
        MediaManager media = MediaManager.getInstance();
        switch (op) {
            case RECORDER_CREATE: {
                int outputFormat = in.readInt();
                String outputFile = in.readOptionalString();
                long maxFileSize = in.readLong();
                int maxDurationMs = in.readInt();
                int videoSource = in.readInt();
                int videoWidth = in.readInt();
                int videoHeight = in.readInt();
                int videoEncoder = in.readInt();
                int cameraHash = in.readInt();
                // the camera of session cameraHash records the video
                CameraManager.CameraSession session = activity.cameraManager == null ? null
                        : activity.cameraManager.sessions.get(cameraHash);
                Camera camera = session != null ? session.camera : null;
                media.addMediaRecorder(hash, new NuboMediaRecorder(hash, outputFormat, outputFile, maxFileSize,
                        maxDurationMs, processId, videoSource, videoWidth, videoHeight, videoEncoder, camera), processId);
                break;
            }
            case RECORDER_START:
                media.getMediaRecorder(hash, processId).startRecording();
                break;
            case RECORDER_STOP:
                media.getMediaRecorder(hash, processId).stop();
                break;
            case RECORDER_RESET:
                media.getMediaRecorder(hash, processId).reset();
                break;
            case RECORDER_RELEASE:
                media.getMediaRecorder(hash, processId).release();
                // Release and removal mirror RECORD_RELEASE, so a later op on this hash has no
                // recorder to find.
                media.removeMediaRecorder(hash, processId);
                break;
            default:
                Log.e(TAG, "unknown media recorder op " + op);
                break;
        }
    }

    /** int cameraId: opens the camera (and its channel, type 3) for the process once CAMERA is granted. */
    public static final int CAMERA_OPEN = 1;
    /** No arguments: preview into the camera's texture; its frames (62) and events (63) go to its channel. */
    public static final int CAMERA_START_PREVIEW = 2;
    /** boolean enable: one autofocus (result as event 4), or cancel it. */
    public static final int CAMERA_AUTO_FOCUS = 3;
    /** boolean enable: focus-moving events (3) on or off. */
    public static final int CAMERA_AUTO_FOCUS_MOVE = 4;
    /** boolean enable: face detection (events 5) on or off. */
    public static final int CAMERA_FACE_DETECTION = 5;
    /** No arguments: takes a picture, sent as event 6 on the channel or uploaded. */
    public static final int CAMERA_TAKE_PICTURE = 6;
    /** boolean video: a capture through the phone's camera app, uploaded when it returns. */
    public static final int CAMERA_CAPTURE = 7;
    /** No arguments: releases the process's cameras. */
    public static final int CAMERA_RELEASE = 8;

    /**
     * One op of CAMERA on the camera hash; the op's arguments are read here. The waits for the
     * camera's session (CameraManager.waitForSession) run on this reader thread while the main
     * thread opens it; preview and picture calls run on the main thread, the camera's looper.
     */
    public void camera(final int processId, final int hash, int op) throws IOException {
        // Every camera op goes through the activity's one camera manager; preview and release also
        // hand it to UI-thread runnables.
        final CameraManager cm = activity.cameraManager;
        switch (op) {
            case CAMERA_OPEN: {
                int cameraId = in.readInt();
                // A type-3 channel for this process and camera id is opened only if one is not
                // already found, so a repeated open reuses it.
                if (activity.findChannel(processId, 3, cameraId) == null) {
                    activity.openChannel(processId, 3, cameraId);
                }
                // The permission check returns at once, and the listener does the open later. This
                // is why later ops wait for the session.
                Dexter.withActivity(activity)
                        .withPermission(Manifest.permission.CAMERA)
                        .withListener(new CameraPermissionListener(cm, cameraId, hash, processId))
                        .check();
                break;
            }
            case CAMERA_START_PREVIEW:
            case CAMERA_TAKE_PICTURE: {
                // Preview and picture share the session wait and the UI-thread post; the flag
                // chooses the branch inside the runnable.
                final boolean preview = op == CAMERA_START_PREVIEW;
                // With no session, the op is logged and dropped.
                final CameraManager.CameraSession session = cm.waitForSession(hash);
                if (session == null) {
                    Log.e(TAG, "camera: no camera " + hash);
                    break;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (preview) {
                                // Each preview start creates a new texture and stores it on the
                                // session, replacing any earlier one.
                                session.texture = new SurfaceTexture(0);
                                session.camera.setPreviewTexture(session.texture);
                                // The same callbacks object is registered as the preview, error,
                                // face-detection and zoom listener.
                                session.camera.setPreviewCallback(cm.callbacks);
                                session.camera.setErrorCallback(cm.callbacks);
                                session.camera.setFaceDetectionListener(cm.callbacks);
                                session.camera.setZoomChangeListener(cm.callbacks);
                                session.camera.startPreview();
                            } else {
                                // PictureSaver receives the hash and camera id, so the JPEG can be
                                // routed to this camera's channel or uploaded.
                                session.camera.takePicture(null, null,
                                        new PictureSaver(cm, activity, hash, session.cameraId));
                            }
                        } catch (IOException | RuntimeException e) {
                            // setPreviewTexture can throw IOException and camera calls can throw
                            // RuntimeException. Both are logged on the UI thread, and nothing
                            // reaches the reader.
                            Log.e(TAG, "camera " + hash + (preview ? ": preview" : ": picture"), e);
                        }
                    }
                });
                break;
            }
            case CAMERA_AUTO_FOCUS:
                // The enable flag is read inline and applied on the reader thread.
                cm.setAutoFocus(hash, in.readBoolean());
                break;
            case CAMERA_AUTO_FOCUS_MOVE:
                cm.setAutoFocusMoveEnabled(hash, in.readBoolean());
                break;
            case CAMERA_FACE_DETECTION:
                cm.setFaceDetection(hash, in.readBoolean());
                break;
            case CAMERA_CAPTURE: {
                boolean video = in.readBoolean();
                // onActivityResult uploads the capture for this request
                activity.captureHash = hash;
                activity.captureProcess = processId;
                // The hash and process must be stored before the intent is sent, because the
                // capture result is handled after this method returns.
                cm.sendCameraIntent(video, activity);
                break;
            }
            case CAMERA_RELEASE:
                // on the UI thread, where the camera callbacks look their sessions up
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        cm.releaseCameras(processId);
                    }
                });
                break;
            default:
                // An unknown op reads no arguments beyond the hash and op.
                Log.e(TAG, "camera: unknown op " + op);
                break;
        }
    }
}
