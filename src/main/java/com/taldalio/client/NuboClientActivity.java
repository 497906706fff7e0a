package com.taldalio.client;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import app.client.handlers.ReconnectTimerTask;
import app.gl.ipc.GLSocketBridge;
import app.input.ImeBridge;
import app.network.SoftKeyboardListener;
import app.panel.Panel;
import app.panel.surface.RemoteSurfaceView;
import app.stream.OutStreamManager;
import app.stream.VWEInputStream;
import com.taldalio.media.AudioManager;
import com.taldalio.media.MediaManager;

/**
 * The session screen: draws the windows the platform streams and sends input back.
 */
public class NuboClientActivity extends Activity implements ImeBridge.TouchKeyListener, SoftKeyboardListener {

	/**
	 * The running session activity; set in onCreate, cleared in onDestroy.
	 */
	public static NuboClientActivity instance = null;
	private static boolean active = false;

	/** Remote to local pixel scale, display density and the scale of the keyboard height. */
	public static float scaleFactor = 1f;
	public static float density = 1f;
	public static float screenScale = 1f;

	/** Monitors the reader waits on: a drawn panel, a destroyed surface, a popup size, a dismiss. */
	public static final Object drawLock = new Object();
	public static final Object surfaceLock = new Object();
	public static final Object sizeMonitor = new Object();
	public static final Object dismissMonitor = new Object();

	/** The view that gets the touches of the top band of a dialog. */
	public static View touchTarget = null;

	public static GLSocketBridge socketBridge = new GLSocketBridge();

	/** Process id that stands for every process. */
	public static final int ALL_PROCESSES = -1;

	public static boolean roundTripEnabled = true;

	/**
	 * Window types as the platform sends them.
	 */
	public enum WindowType {
		ACTIVITY((byte) 0), DIALOG((byte) 1), POPUPWINDOW((byte) 2);

		public final byte value;

		WindowType(byte value) {
			this.value = value;
		}
	}

	public enum ConnectionState {
		OPENED, CONNECTION_ERROR
	}

	/**
	 * A secondary channel to the platform with its own output stream.
	 */
	public static class AudioChannel {
		public OutStreamManager outStream;
	}

	public static class Channel extends AudioChannel {
	}

	public static class OverlayPresenter {
		public NuboClientActivity activity;
	}

	/**
	 * The socket to the platform.
	 */
	public static class Connection {
		public Socket socket;
		public boolean closed = false;
	}

	/**
	 * The reader of the platform's commands; cacheManager is its input stream.
	 */
	public class SocketThread extends Thread {
		public VWEInputStream cacheManager;

		@Override
		public void run() {
			// session: the reader and dispatcher of the platform's commands
		}
	}

	/**
	 * Latency per track, reported with the round trip.
	 */
	public static class LatencyTracker {
		public long lastRoundTripSent = 0;
		// session: the reader records the latency of each track here
		public final Map<Integer, Long> trackLatency = new HashMap<Integer, Long>();

		public void onRoundTripSent(long time) {
			lastRoundTripSent = time;
		}

		public long getTrackLatency(int trackId) {
			Long latency = trackLatency.get(trackId);
			return latency != null ? latency : -1L;
		}

		public void reset() {
			trackLatency.clear();
		}
	}

	public OutStreamManager outputStreamMgr = null;
	public SocketThread socketThread = null;
	public Connection connection = null;
	public ConnectionState connectionState = null;

	public ArrayList<Panel> windowsZOrder = new ArrayList<Panel>();
	public Map<Integer, ArrayList<Panel>> taskWindows = new HashMap<Integer, ArrayList<Panel>>();
	public ArrayList<Integer> taskOrder = new ArrayList<Integer>();
	public int topTaskId = 0;
	public Map<Integer, String> runningPackages = new HashMap<Integer, String>();
	public int currentProcessId = 0;

	public boolean keyboardVisible = false;
	public boolean keyboardResizeDisabled = false;
	public int portraitKeyboardOffset = 0;
	public int landscapeKeyboardOffset = 0;
	public RelativeLayout mainView = null;
	public boolean fullscreenImeDisabled = false;

	public AudioManager audioManager = null;
	public MediaManager mMediaManager = null;
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	public boolean callActive = false;
	public boolean permissionRequestInProgress = false;

	public FingerprintManager fingerprintManager = null;
	public int fingerprintStatus = 0;

	public View.OnLongClickListener recentAppsLongClickListener = null;
	public boolean notificationListTouched = false;
	public boolean notificationsCleared = false;
	public ViewGroup overlayContainer = null;

	public LatencyTracker latencyTracker = new LatencyTracker();
	public Map<Integer, Object> tracks = new HashMap<Integer, Object>();
	public int mainTrackId = 0;
	public boolean sessionTrackEnabled = false;
	public int sessionTrackIndex = -1;
	public boolean roundTripReset = false;
	public int roundTripCount = 0;
	public long lastDataTime = 0;
	public Boolean reconnectPending = Boolean.FALSE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// session: layout, window stack, menu bar, notification list, sensors, wallpaper
	}

	/**
	 * Public: LoginController resumes the session through it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		active = true;
		// session: connect and start (or resume) the session
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** True while the session activity is resumed. */
	public static boolean isActive() {
		return active;
	}

	/** True while the session activity exists. */
	public static boolean isRunning() {
		return instance != null;
	}

	public static void showMessage(final String msg) {
		final NuboClientActivity a = instance;
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public static void attachSurfaceToThread(RemoteSurfaceView view, int handle, int threadId) {
		// session: hand the view's surface to GL thread threadId
	}

	public static void scheduleReconnect(NuboClientActivity activity, long delayMs) {
		new Timer().schedule(new ReconnectTimerTask(activity, true), delayMs);
	}

	public void sendTouchEvent(int processId, int wndId, MotionEvent event) {
		// session: scale and send the touch (command code defined by the dispatcher)
	}

	public void sendKeyEvent(int processId, int wndId, KeyEvent event) {
		// session: send the key (command code defined by the dispatcher)
	}

	public void handleBackKey() {
		// session: local back handling
	}

	public void sendCommitText(String text, int newCursorPosition) {
		// session: IME command
	}

	public void sendComposingText(String text, int newCursorPosition) {
		// session: IME command
	}

	public void sendComposingRegion(int start, int end) {
		// session: IME command
	}

	public void sendDeleteSurroundingText(int leftLength, int rightLength) {
		// session: IME command
	}

	public void sendFinishComposingText() {
		// session: IME command
	}

	public void sendSetSelection(int start, int end) {
		// session: IME command
	}

	public void sendEditorAction(int editorAction) {
		// session: IME command
	}

	public void sendImeKeyEvent(KeyEvent event) {
		// session: IME command
	}

	@Override
	public void handleKeyBoardLayout(View view) {
		// session: remember the focused IME view and show the keyboard
	}

	public void resizeForKeyboard(View mainView, int size) {
		// session: tell the platform the keyboard size
	}

	public void showHomeScreen() {
		// session: send home to the platform
	}

	public void showRecentApps() {
		// session: send recents to the platform
	}

	public void handlePlatformNotification(String action, String title, String text, String packageName,
			Context context) throws IOException {
		// session: post a NotificationUpdater for the list; tell the platform of a cancel
	}

	public void hideNotificationList() {
		// session: hide the notification list
	}

	public void closeConnection() {
		// session: stop the reader, close the output stream and the socket, clear the windows
	}

	public void detachSurface(RemoteSurfaceView view, boolean destroyed) {
		// session: detach the GL thread from the view
	}

	public void reportDecoderState(int trackId, int state, int streamId) {
		// session: report the decoder state to the platform
	}

	public void onOverlayClosed(boolean byUser) {
		// session: overlay closed
	}

	public Channel findChannel(int process, int type, int id) {
		// session: look up an open secondary channel
		return null;
	}

	public Channel openChannel(int process, int type, int id) {
		// session: open a secondary socket with its own output stream
		return null;
	}

	public int getActiveTrackId() {
		// session: the active media track
		return -1;
	}
}
