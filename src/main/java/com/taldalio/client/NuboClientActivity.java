/*
 * Hosts a remote session: it obtains or resumes a session, keeps one socket to the gateway, turns
 * the platform's commands into local windows and sends local input back. onResume starts the
 * session when no connection is open. startSession asks the management server for the gateway and
 * session id. connect then sends the start or resume command through the shared OutStreamManager
 * and starts a SocketThread, whose CommandDispatcher calls back into this activity. Touch, key,
 * IME and orientation go out on that stream. A lost main connection schedules one reconnect at a
 * time, and closeConnection tears everything down.
 */
package com.taldalio.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.camera.CameraManager;
import app.client.handlers.CommandDispatcher;
import app.client.handlers.ExitDialogListener;
import app.client.handlers.ListViewBinder;
import app.client.handlers.ReconnectTimerTask;
import app.client.handlers.RoundTripTimerTask;
import app.gl.ipc.GLSocketBridge;
import app.image.MenuBarManager;
import app.image.MenuContext;
import app.image.NotificationAdapter;
import app.image.NotificationUpdater;
import app.image.PlatformNotification;
import app.image.ScrollListener;
import app.image.SwipeListener;
import app.image.WallpaperManager;
import app.input.ImeBridge;
import app.input.InputPanel;
import app.login.ParamValidator;
import app.network.GeneralUtils;
import app.network.ParamsWrapper;
import app.network.SoftKeyboardListener;
import app.panel.Panel;
import app.panel.WindowStack;
import app.panel.surface.RemoteSurfaceView;
import app.panel.surface.SurfaceManager;
import app.sensors.OrientationListener;
import app.sensors.SensorHub;
import app.session.MgmtApiCall;
import app.session.MgmtUrls;
import app.session.NuboParams;
import app.stream.InflatingInputStream;
import app.stream.OutStreamManager;
import app.stream.VWEInputStream;
import com.taldalio.api.ClientApp;
import com.taldalio.client.SyncContacts.ContactsSyncAdapterService;
import com.taldalio.login.ActiveSession;
import com.taldalio.login.R;
import com.taldalio.login.SettingsActivity;
import com.taldalio.media.AudioManager;
import com.taldalio.media.MediaManager;
import com.taldalio.util.Log;

/**
 * The session screen: draws the windows the platform streams and sends input back.
 */
public class NuboClientActivity extends Activity implements ImeBridge.TouchKeyListener, SoftKeyboardListener {
	private static final String TAG = "nubo.NuboClientActivity";

	/**
	 * The running session activity; set in onCreate, cleared in onDestroy.
	 */
	public static NuboClientActivity instance = null;
	/**
	 * Set in onResume and cleared in onPause; read through isActive().
	 */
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
		/**
		 * process, type and id identify the channel. findChannel matches all three, and
		 * openChannel sends them in its resume command.
		 */
		public int process;
		public int type;
		public int id;
		public Connection connection;
	}

	public static class OverlayPresenter {
		public NuboClientActivity activity;
	}

	/**
	 * The socket to the platform.
	 */
	public static class Connection {
		public Socket socket;
		/**
		 * closeConnection sets this before closing the socket. A reader checks it between
		 * commands, and for the main connection a set flag means the end is not reported as a lost
		 * connection.
		 */
		public boolean closed = false;
	}

	/**
	 * The reader of the platform's commands; input is the stream it reads them from.
	 */
	public class SocketThread extends Thread {
		public VWEInputStream input;
		public final Connection connection;
		/** The channel this thread reads, or null for the session's own connection. */
		public final Channel channel;

		public SocketThread(Connection connection, Channel channel) {
			super("nubo.SocketThread");
			this.connection = connection;
			this.channel = channel;
		}

		@Override
		public void run() {
			try {
				// The socket's stream is wrapped once, before any command is read, and the
				// dispatcher reads each command's body from this same input.
				input = new VWEInputStream(new InflatingInputStream(connection.socket.getInputStream()),
						NuboClientActivity.this);
				CommandDispatcher dispatcher = new CommandDispatcher(NuboClientActivity.this, input, channel);
				while (!connection.closed) {
					// Every command begins with a header read in this fixed order: int length, int
					// process id, one command byte, int window id. The dispatcher must consume the
					// rest of the command before the next header is read.
					int length = input.readInt();
					int processId = input.readInt();
					byte cmd = input.readByte();
					int wndId = input.readInt();
					// Stamped after every header, by the main reader and the channel readers
					// alike.
					lastDataTime = System.currentTimeMillis();
					dispatcher.dispatch(length, processId, cmd, wndId);
				}
			} catch (IOException e) {
				Log.e(TAG, "SocketThread: " + e);
			}
			// Only the session's own reader reports a loss. A channel reader just ends, and a
			// connection closed on purpose is not treated as lost.
			if (channel == null && !connection.closed) {
				connectionLost();
			}
		}
	}

	/**
	 * Latency per track, reported with the round trip.
	 */
	public static class LatencyTracker {
		/** Round trips the platform answered in the last interval, by track. */
		public final Map<Integer, Long> trackLatency = new HashMap<Integer, Long>();

		/** Nothing to keep: the reply (67) brings the time stamp back. */
		public void onRoundTripSent(long time) {
		}

		public long getTrackLatency(int trackId) {
			Long latency = trackLatency.get(trackId);
			// -1 means no latency is recorded for that track.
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

	public WindowStack windowStack = null;
	public ArrayList<Panel> windowsZOrder = new ArrayList<Panel>();
	/**
	 * Windows are grouped by task id, which removeWindow derives from the task window id.
	 * taskOrder lists those ids, and an id leaves both collections when its last window is
	 * removed.
	 */
	public Map<Integer, ArrayList<Panel>> taskWindows = new HashMap<Integer, ArrayList<Panel>>();
	public ArrayList<Integer> taskOrder = new ArrayList<Integer>();
	public int topTaskId = 0;
	public Map<Integer, String> runningPackages = new HashMap<Integer, String>();
	/**
	 * Process that input and IME commands are addressed to; handleKeyBoardLayout sets it to the
	 * process of the focused InputPanel.
	 */
	public int currentProcessId = 0;
	/** The window of the input view the soft keyboard edits (handleKeyBoardLayout). */
	public int imeWndId = 0;

	/**
	 * Follows the size last passed to resizeForKeyboard: true for any size above 0.
	 */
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

	public MenuBarManager menuBarManager = null;
	public MenuContext menuContext = null;
	public NotificationAdapter notificationAdapter = null;
	public ListView notificationList = null;
	public OrientationListener orientationListener = null;
	public ArrayList<Channel> channels = new ArrayList<Channel>();
	public Timer roundTripTimer = null;

	public LatencyTracker latencyTracker = new LatencyTracker();
	/**
	 * Keys are track ids; getActiveTrackId reports activeTrackId only while it is a key here.
	 */
	public Map<Integer, Object> tracks = new ConcurrentHashMap<Integer, Object>();
	public int mainTrackId = 0;
	public boolean sessionTrackEnabled = false;
	public int sessionTrackIndex = -1;
	public boolean roundTripReset = false;
	public int roundTripCount = 0;
	/**
	 * Milliseconds since the epoch at which the last command header arrived.
	 */
	public long lastDataTime = 0;
	/**
	 * True while a reconnect is scheduled. connectionLost sets it, and sessionStarted or a failed
	 * connect clears it so that the next loss can schedule again.
	 */
	public Boolean reconnectPending = Boolean.FALSE;

	/** The phone's cameras for the platform, made when the session first starts. */
	public CameraManager cameraManager = null;
	/** The camera hash and process of the last capture through the phone's camera app. */
	public int captureHash, captureProcess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ClientApp is initialized here unless something earlier in the process already did,
		// before any manager below is created.
		if (!ClientApp.isInitialized()) {
			ClientApp.init(getApplicationContext());
		}
		// Set before the views and managers, so static helpers such as showMessage can reach this
		// activity from here on.
		instance = this;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;

		setContentView(R.layout.session);
		mainView = findViewById(R.id.mainView);
		overlayContainer = findViewById(R.id.overlayContainer);
		touchTarget = findViewById(R.id.touchTarget);
		// Needs mainView, so it runs only after the views are looked up.
		setWallpaperBackground();

		windowStack = new WindowStack(this);
		mMediaManager = MediaManager.getInstance();
		fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

		// The menu bar adds its button to mainView once its menu is marked not visible.
		menuBarManager = new MenuBarManager();
		menuBarManager.activity = this;
		MenuBarManager.instance = menuBarManager;
		menuBarManager.setMenuHidden(false);
		menuBarManager.startStatusBar(getWindowManager().getDefaultDisplay().getRotation(), mainView);

		// Platform notifications: the bell button opens the list; a tap opens the app, a swipe
		// dismisses it.
		menuContext = new MenuContext(this);
		notificationAdapter = new NotificationAdapter(this, new ArrayList<PlatformNotification>());
		notificationList = findViewById(R.id.notificationList);
		notificationList.setAdapter(notificationAdapter);
		SwipeListener swipeListener = new SwipeListener(notificationList,
				new ListViewBinder(this, notificationAdapter, notificationList));
		notificationList.setOnTouchListener(swipeListener);
		notificationList.setOnScrollListener(new ScrollListener(swipeListener));
		// The bell button toggles the list between shown and gone.
		findViewById(R.id.button_notification).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				notificationList.setVisibility(notificationList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		SensorHub.getInstance(this);
		// The runnable sends the last rotation the listener saw; the listener is enabled only
		// between onResume and onPause.
		orientationListener = new OrientationListener(this, new Runnable() {
			public void run() {
				sendOrientation(orientationListener.lastNotifiedRotation);
			}
		});
	}

	/**
	 * Public: LoginController resumes the session through it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		active = true;
		orientationListener.enable();
		// With no connection yet, or one closed by closeConnection, the session is started or
		// resumed; an open one only forwards a pending notification. A connection that failed and
		// is waiting for its reconnect is left to that reconnect.
		if (connection == null || connection.closed) {
			startSession();
		} else if (connectionState == ConnectionState.OPENED) {
			forwardNotificationIntent();
		}
	}

	@Override
	protected void onPause() {
		active = false;
		orientationListener.disable();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The connection is closed first; then cameras and media for every process are released.
		closeConnection();
		if (cameraManager != null) {
			cameraManager.releaseCameras(ALL_PROCESSES);
		}
		// the platform's players, decoders and recorders end with the session
		MediaManager media = MediaManager.getInstance();
		media.removeMediaPlayersForProcess(ALL_PROCESSES);
		media.removeMediaDecodersForProcess(ALL_PROCESSES);
		media.removeAudioRecordsForProcess(ALL_PROCESSES);
		media.removeMediaRecordersForProcess(ALL_PROCESSES);
		menuBarManager.clearActivity(this);
		// Cleared only if no newer activity has replaced it in its own onCreate.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** Back at the session screen itself (no remote window has the focus) asks to leave. */
	@Override
	public void onBackPressed() {
		// The listener receives the tapped index, so the order of items matters: 0 is settings and
		// 1 is exit.
		String[] items = { getString(R.string.exit_dialog_settings), getString(R.string.exit_dialog_exit) };
		new AlertDialog.Builder(this).setItems(items, new ExitDialogListener(this)).show();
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
		// instance is read once, so a concurrent onDestroy cannot null it between the check and
		// the post. With no activity the message is dropped. Any thread may call this, since the
		// toast is shown on the UI thread.
		final NuboClientActivity a = instance;
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Records that the GL thread threadId renders into the view; the thread gets the view's
	 * surface when it starts (GLSocketBridge.forwardToThread).
	 */
	public static void attachSurfaceToThread(RemoteSurfaceView view, int processId, int threadId) {
		view.attached = true;
		view.handle = processId;
		view.threadId = threadId;
		SurfaceManager.getInstance().surfaceThreads.put(view.wndKey, threadId);
	}

	public static void scheduleReconnect(NuboClientActivity activity, long delayMs) {
		// Each call makes its own one-shot timer on a daemon thread, which does not keep the
		// process alive. connectionLost calls this only when no reconnect is pending.
		new Timer("nubo.reconnect", true).schedule(new ReconnectTimerTask(activity, true), delayMs);
	}

	/** True while a remote window's dialog or popup is on screen. */
	public static boolean isShowing(Panel window) {
		// Every Panel passed here must be a Dialog or a PopupWindow; anything else fails the cast.
		return window instanceof Dialog ? ((Dialog) window).isShowing() : ((PopupWindow) window).isShowing();
	}

	/**
	 * Asks the management server for a session of the login token, or resumes the session whose
	 * id is known, then connects.
	 */
	public void startSession() {
		final NuboParams params = NuboParams.getInstance();
		// A stored session id and gateway mean a resume. connect(true) runs on its own thread
		// because it does socket I/O, and onResume calls this on the main thread.
		if (params.sessionId != null && !params.sessionId.isEmpty() && !params.getGatewayIp().isEmpty()) {
			new Thread(new Runnable() {
				public void run() {
					connect(true);
				}
			}, "nubo.connect").start();
			return;
		}
		// Otherwise the management server is asked for a new session. The callback stores the
		// gateway, port, TLS flag, session id and audio token in NuboParams before connecting.
		new MgmtApiCall(true, MgmtUrls.startSessionUrl(params.loginToken), null) {
			@Override
			public void callback(JSONObject res) {
				// status stays -1 when there is no reply, and a malformed reply is set back to -1,
				// so both lead to the error screen.
				int status = -1;
				String message = "no reply from the management server";
				try {
					if (res != null) {
						status = res.getInt("status");
						message = res.optString("message");
						if (ParamValidator.checkStatus(status) && status == 1) {
							params.setGatewayIp(res.getString("gateway"));
							params.setGatewayPort(res.getInt("port"));
							params.setGatewaySsl(res.optBoolean("isSSL", false));
							params.sessionId = res.getString("sessionId");
							params.audioToken = res.optString("audioToken");
							if (res.has("platformVersionCode")) {
								ClientApp.platformVersionCode = res.getInt("platformVersionCode");
							}
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "startSession: invalid reply", e);
					status = -1;
				}
				// Only 1 connects. Every status other than 1 and 3, including -1, shows the
				// message on the error screen and finishes this activity.
				if (status == 1) {
					connect(false);
				} else if (status == 3) {
					// the user's session runs on another device: ActiveSession offers to close it
					runOnUiThread(new Runnable() {
						public void run() {
							GeneralUtils.startActivityForClass(NuboClientActivity.this, ActiveSession.class);
							finish();
						}
					});
				} else {
					final String error = message;
					runOnUiThread(new Runnable() {
						public void run() {
							GeneralUtils.showErrorActivity(NuboClientActivity.this, error);
							finish();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Connects to the gateway (TLS when the session's flag says so), opens the one output stream
	 * on it, sends the session start (3) or resume (5) and starts the reader.
	 */
	public void connect(boolean resume) {
		NuboParams params = NuboParams.getInstance();
		String host = params.getGatewayIp();
		int port = params.getGatewayPort();
		boolean ssl = params.getGatewaySsl();
		try {
			Socket socket = openSocket(host, port, ssl);
			Connection c = new Connection();
			c.socket = socket;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// the display size that the density chosen in Settings gives (its label there)
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(size);
			String[] densities = getResources().getStringArray(R.array.density_values);
			// With no choice saved, the first of density_values is used. If densityDivisor returns
			// 1.5 for a 1080x2340 display, 720x1560 is sent as the size below.
			String chosen = PreferenceManager.getDefaultSharedPreferences(this).getString("density", densities[0]);
			float divisor = SettingsActivity.densityDivisor(Arrays.asList(densities).indexOf(chosen), size);
			// This runs under the activity's lock. If the activity was destroyed while the socket
			// was opening, the socket is closed and nothing is kept.
			synchronized (this) {
				if (isDestroyed()) {
					socket.close();
					return;
				}
				connection = c;
				// The main connection uses the shared OutStreamManager. The session id is set
				// before the stream opens and before the first command is sent.
				outputStreamMgr = OutStreamManager.getInstance();
				outputStreamMgr.setSessionId(params.sessionId);
				outputStreamMgr.open(socket.getOutputStream());
				outputStreamMgr.sendCmd(resume ? CommandDispatcher.RESUME_SESSION : CommandDispatcher.START_SESSION,
						-1000, params.sessionId, 0, 0, 0, (int) (size.x / divisor), (int) (size.y / divisor),
						metrics.densityDpi, params.getClientFrameRate().ordinal());
				// The reader starts only after the start or resume command is written. It gets no
				// channel, so its failure counts as a lost session.
				socketThread = new SocketThread(c, null);
				socketThread.start();
			}
		} catch (IOException e) {
			Log.e(TAG, "connect to " + host + ":" + port + " failed: " + e);
			// this attempt is over: the next one is scheduled
			reconnectPending = Boolean.FALSE;
			connectionLost();
		}
	}

	/** A plain socket, wrapped in TLS through the project's socket factory when ssl is set. */
	public final Socket openSocket(String host, int port, boolean ssl) throws IOException {
		Socket socket = new Socket();
		// The TCP connect waits at most 5000 ms. TLS is then layered over the connected socket,
		// and autoClose true makes closing the TLS socket close the plain one too.
		socket.connect(new InetSocketAddress(host, port), 5000);
		if (ssl) {
			socket = GeneralUtils.getSecurityProvider().getSSLSocketFactory().createSocket(socket, host, port, true);
		}
		// There is no read timeout: the reader blocks until a command arrives, and a dead
		// connection shows only as a failed read.
		socket.setSoTimeout(0);
		return socket;
	}

	/**
	 * The platform accepted the session: block framing starts on the output stream, the platform's
	 * display size sets the scale, and the round trip runs.
	 */
	public void sessionStarted(int width, int height) {
		outputStreamMgr.resetLimits();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// A width of 0 or less keeps the previous scale. A 1080-pixel-wide phone and a 720-pixel
		// platform display give 1.5, and sendTouchEvent divides touch coordinates by it.
		if (width > 0) {
			scaleFactor = (float) metrics.widthPixels / width;
			screenScale = scaleFactor;
		}
		// Under the same lock as closeConnection, any earlier round-trip timer is cancelled so
		// only one runs, first after 1 s and then every second.
		synchronized (this) {
			connectionState = ConnectionState.OPENED;
			// Clearing the flag lets a later loss schedule a new reconnect.
			reconnectPending = Boolean.FALSE;
			roundTripReset = true;
			if (roundTripTimer != null) {
				roundTripTimer.cancel();
			}
			roundTripTimer = new Timer();
			roundTripTimer.schedule(new RoundTripTimerTask(this), 1000, 1000);
		}
		// Once the session runs, the current rotation and any pending notification are sent, and a
		// contacts sync is started.
		sendOrientation(getWindowManager().getDefaultDisplay().getRotation());
		forwardNotificationIntent();
		ContactsSyncAdapterService.syncContacts(getApplicationContext());
		NuboParams params = NuboParams.getInstance();
		// Audio starts once per activity. audioManager stays set until closeConnection stops and
		// clears it, so the next session start after that creates a new one.
		if (params.audioSupport && audioManager == null) {
			try {
				audioManager = new AudioManager(InetAddress.getByName(params.getGatewayIp()), params.getGatewaySsl(),
						this, params.sessionId, params.email, params.audioToken);
				audioManager.start();
			} catch (UnknownHostException e) {
				Log.e(TAG, "audio: " + e);
			}
		}

		// The camera manager survives reconnects; it is released only in onDestroy.
		if (cameraManager == null) {
			cameraManager = new CameraManager(getCacheDir().getPath() + "/", this);
		}
		// the cameras' details go to the platform unless validation said not to (sendCameraDetails)
		if (params.sendCameraDetails) {
			outputStreamMgr.sendCmd(CommandDispatcher.CAMERA_INFO, -1000,
					(Object) ParamsWrapper.getInstance().wrapCameraInfo(cameraManager, cameraManager.getCameraInfos()));
		}
	}

	/**
	 * A capture through the phone's camera app (CameraManager.sendCameraIntent: 2000 a picture,
	 * 2001 a video) is uploaded for the request that started it; a picture is turned upright and,
	 * when larger than decreaseBitmapSize's 2.7 MB, scaled down to it first.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 2000 || requestCode == 2001) && resultCode == RESULT_OK && cameraManager != null) {
			String path = cameraManager.getCapturePath();
			if (requestCode == 2000) {
				// A failure to turn the picture is only logged; the size check and the upload
				// still happen.
				try {
					CameraManager.fixBitmapOrientation(this, path);
				} catch (IOException e) {
					Log.e(TAG, "onActivityResult: " + e);
				}
				File file = new File(path);
				if (file.length() > 2.7E06) {
					CameraManager.decreaseBitmapSize(this, file, 1f);
				}
			}
			cameraManager.uploadPicture(this, requestCode == 2001, captureHash, captureProcess, path);
		}
	}

	/** The platform refused the session id: it is forgotten, so the next start asks for a new one. */
	public void sessionRejected(String reason) {
		NuboParams.getInstance().sessionId = "";
		closeConnection();
		showMessage(reason);
	}

	/**
	 * The connection broke while open: reconnect (after revalidation) in 2 s, once at a time.
	 */
	public void connectionLost() {
		// The state is marked even for a destroyed activity, but only a live one schedules a
		// reconnect.
		connectionState = ConnectionState.CONNECTION_ERROR;
		if (isDestroyed()) {
			return;
		}
		synchronized (reconnectPending) {
			// Only one reconnect is pending at a time. Further losses before the session starts
			// again, or before a failed connect clears the flag, are ignored.
			if (!reconnectPending) {
				reconnectPending = true;
				scheduleReconnect(this, 2000L);
			}
		}
	}

	/**
	 * A notification the user opened (ClientApp.handleNotificationIntent) opens its app on the
	 * platform, as a tap in the notification list does (command 23).
	 */
	public void forwardNotificationIntent() {
		ClientApp app = ClientApp.getInstance();
		String packageName = app.getNuboPackageId();
		// Without an output stream the package id is kept, so onResume or sessionStarted can send
		// it later. Once sent it is cleared, so it never goes out twice.
		if (packageName != null && outputStreamMgr != null) {
			outputStreamMgr.sendCmd((byte) 23, currentProcessId, packageName);
			app.setNuboPackageId(null);
			app.clearKeyHash(null);
		}
	}

	public void sendOrientation(int rotation) {
		if (outputStreamMgr != null) {
			outputStreamMgr.sendCmd(CommandDispatcher.ORIENTATION, currentProcessId, rotation);
		}
	}

	/** Runs r on the UI thread and waits until it ran or the connection closed. */
	public void runOnUiThreadAndWait(final Runnable r) {
		// The latch is counted down even if r throws, so the waiting thread is released either
		// way.
		final CountDownLatch done = new CountDownLatch(1);
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					done.countDown();
				}
			}
		});
		// This watches the connection as it was at call time. Every 200 ms the wait gives up if
		// that connection is gone or closed, or the activity is destroyed, so a reader thread does
		// not hang when r never runs. Called on the UI thread, runOnUiThread runs r at once and
		// the wait returns immediately.
		Connection c = connection;
		try {
			while (!done.await(200, TimeUnit.MILLISECONDS)) {
				if (c == null || c.closed || isDestroyed()) {
					return;
				}
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the method returns without waiting further.
			Thread.currentThread().interrupt();
		}
	}

	/** Dismisses a remote window and drops it from the stack, its task and the z-order. */
	public void removeWindow(WindowStack.Entry e) {
		e.window.dismiss();
		windowStack.windows.remove(e);
		windowsZOrder.remove(e.window);
		// The task id is the task window id without its low 9 bits: 1537 >> 9 gives 3.
		int taskId = e.window.getTaskWndId() >> 9;
		ArrayList<Panel> windows = taskWindows.get(taskId);
		if (windows != null) {
			windows.remove(e.window);
			// A task whose last window goes is dropped from both taskWindows and taskOrder.
			if (windows.isEmpty()) {
				taskWindows.remove(taskId);
				// The cast makes remove take the value rather than the element at that index.
				taskOrder.remove((Integer) taskId);
			}
		}
		e.releaseBitmap();
	}

	/**
	 * Stores the platform's wallpaper choice (a download from the management server when a name
	 * is given) and draws it behind the windows.
	 */
	public void setWallpaper(final int type, final int resource, final String name) {
		if (name != null && !name.isEmpty()) {
			try {
				// The calling thread waits up to 15 s for the download. A timeout or failure is
				// logged, and whatever wallpaper is stored is drawn.
				WallpaperManager.getInstance(this).new DownloadWallpaperTask().execute(name).get(15, TimeUnit.SECONDS);
			} catch (Exception e) {
				Log.e(TAG, "setWallpaper: download failed", e);
			}
		} else {
			// With no name, the type and resource are stored with an empty name and nothing is
			// downloaded.
			WallpaperManager.saveWallpaper(this, type, resource, "");
		}
		runOnUiThread(new Runnable() {
			public void run() {
				setWallpaperBackground();
			}
		});
	}

	public final void setWallpaperBackground() {
		Bitmap wallpaper = WallpaperManager.getInstance(this).fitToScreen(getResources().getDisplayMetrics());
		// A null bitmap leaves the current background unchanged.
		if (wallpaper != null) {
			mainView.setBackground(new BitmapDrawable(getResources(), wallpaper));
		}
	}

	public void sendTouchEvent(int processId, int wndId, MotionEvent event) {
		if (outputStreamMgr == null) {
			return;
		}
		// a copy: the event is recycled after dispatch, the stream writes it later
		MotionEvent remote = MotionEvent.obtain(event);
		// Local pixels become platform pixels: at scale 1.5 a touch at (300, 600) is sent as (200,
		// 400). At scale 1 no transform is applied.
		if (scaleFactor != 1f) {
			Matrix toRemote = new Matrix();
			toRemote.setScale(1f / scaleFactor, 1f / scaleFactor);
			remote.transform(toRemote);
		}
		outputStreamMgr.sendCmd(CommandDispatcher.TOUCH_EVENT, processId, wndId, remote);
	}

	public void sendKeyEvent(int processId, int wndId, KeyEvent event) {
		if (outputStreamMgr != null) {
			// The key event is copied as well before it is queued.
			outputStreamMgr.sendCmd(CommandDispatcher.KEY_EVENT, processId, wndId, new KeyEvent(event));
		}
	}

	/** Back hides the soft keyboard, and the remote window takes its full size again. */
	public void handleBackKey() {
		if (keyboardVisible) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
			// resizeForKeyboard with 0 clears keyboardVisible and sends size 0 to the platform.
			resizeForKeyboard(mainView, 0);
		}
	}

	public void sendCommitText(String text, int newCursorPosition) {
		sendIme(CommandDispatcher.IME_COMMIT_TEXT, text, newCursorPosition);
	}

	public void sendComposingText(String text, int newCursorPosition) {
		sendIme(CommandDispatcher.IME_COMPOSING_TEXT, text, newCursorPosition);
	}

	public void sendComposingRegion(int start, int end) {
		sendIme(CommandDispatcher.IME_COMPOSING_REGION, start, end);
	}

	public void sendDeleteSurroundingText(int leftLength, int rightLength) {
		sendIme(CommandDispatcher.IME_DELETE_SURROUNDING, leftLength, rightLength);
	}

	public void sendFinishComposingText() {
		sendIme(CommandDispatcher.IME_FINISH_COMPOSING);
	}

	public void sendSetSelection(int start, int end) {
		sendIme(CommandDispatcher.IME_SET_SELECTION, start, end);
	}

	public void sendEditorAction(int editorAction) {
		sendIme(CommandDispatcher.IME_EDITOR_ACTION, editorAction);
	}

	public void sendImeKeyEvent(KeyEvent event) {
		sendIme(CommandDispatcher.IME_KEY_EVENT, new KeyEvent(event));
	}

	/** An IME command for the focused process and the window the keyboard edits. */
	public final void sendIme(byte cmd, Object... args) {
		if (outputStreamMgr == null) {
			return;
		}
		Object[] all = new Object[args.length + 1];
		// Every IME command carries the keyboard's window first: with imeWndId 7,
		// sendComposingRegion(2, 5) sends 7, 2, 5 to currentProcessId.
		all[0] = imeWndId;
		System.arraycopy(args, 0, all, 1, args.length);
		outputStreamMgr.sendCmd(cmd, currentProcessId, all);
	}

	@Override
	public void handleKeyBoardLayout(View view) {
		// A view that is not an InputPanel keeps the previous window and process, so IME commands
		// go where they went before.
		if (view instanceof InputPanel) {
			imeWndId = ((InputPanel) view).getWndId();
			currentProcessId = ((InputPanel) view).getProcessId();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	public void resizeForKeyboard(View mainView, int size) {
		// The flag is updated even when there is no stream to tell the platform.
		keyboardVisible = size > 0;
		if (outputStreamMgr != null) {
			outputStreamMgr.sendCmd(CommandDispatcher.KEYBOARD_RESIZE, currentProcessId, size);
		}
	}

	public void showHomeScreen() {
		if (outputStreamMgr != null) {
			outputStreamMgr.sendCmd(CommandDispatcher.HOME, currentProcessId);
		}
	}

	public void showRecentApps() {
		if (outputStreamMgr != null) {
			outputStreamMgr.sendCmd(CommandDispatcher.RECENTS, currentProcessId);
		}
	}

	/**
	 * Runs a notification of the platform on the list (NotificationUpdater). A CANCEL for an
	 * entry the list no longer holds is the user's swipe (DismissAnimationListener removed it):
	 * that one goes to the platform instead.
	 */
	public void handlePlatformNotification(String action, String title, String text, String packageName,
			Context context) throws IOException {
		final PlatformNotification notification = new PlatformNotification(action, title, text, packageName, context);
		// The list's adapter is changed only on the UI thread, so the whole decision runs there.
		runOnUiThread(new Runnable() {
			public void run() {
				if (notification.action == PlatformNotification.TYPE_CANCEL && !listHolds(notification.packageName)) {
					if (outputStreamMgr != null) {
						outputStreamMgr.sendCmd(CommandDispatcher.NOTIFICATION_CANCEL, currentProcessId,
								notification.packageName, null);
					}
				} else {
					new NotificationUpdater(menuContext, notification, notificationAdapter).run();
				}
			}
		});
	}

	public final boolean listHolds(String packageName) {
		// A linear scan of the list. A null package name never matches, so a CANCEL without one
		// always goes to the platform.
		for (int i = 0; i < notificationAdapter.getCount(); i++) {
			String held = notificationAdapter.getItem(i).packageName;
			if (held != null && held.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	public void hideNotificationList() {
		notificationList.setVisibility(View.GONE);
	}

	public void closeConnection() {
		// connection is read once. The state, the timer and the closed flag then change under the
		// same lock that connect and sessionStarted take.
		final Connection c = connection;
		synchronized (this) {
			connectionState = null;
			if (roundTripTimer != null) {
				roundTripTimer.cancel();
				roundTripTimer = null;
			}
			if (c != null) {
				// The flag is set before the socket closes, so the reader's failing read is not
				// reported as a lost connection.
				c.closed = true;
			}
		}
		if (outputStreamMgr != null) {
			outputStreamMgr.close();
		}
		if (c != null) {
			try {
				c.socket.close();
			} catch (IOException e) {
				Log.e(TAG, "closeConnection: " + e);
			}
		}
		// Each channel is flagged, its stream closed and its socket closed in the same order; a
		// failed close is logged and the loop goes on.
		for (Channel channel : channels) {
			channel.connection.closed = true;
			channel.outStream.close();
			try {
				channel.connection.socket.close();
			} catch (IOException e) {
				Log.e(TAG, "closeConnection: channel " + e);
			}
		}
		channels.clear();
		if (audioManager != null) {
			audioManager.stop();
			// Nulled so that the next sessionStarted creates a new audio manager.
			audioManager = null;
		}
		// Sensor listeners of every process are removed.
		SensorHub.getInstance(this).unregisterListeners(ALL_PROCESSES);
		Runnable clear = new Runnable() {
			public void run() {
				windowStack.clearWindows();
			}
		};
		// On the main thread the windows are cleared on a new thread and this returns at once. On
		// any other thread they are cleared before this returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(clear, "nubo.clearWindows").start();
		} else {
			clear.run();
		}
	}

	/** The view's surface is gone: its GL thread keeps no attach to it. */
	public void detachSurface(RemoteSurfaceView view, boolean destroyed) {
		// Only a destroyed surface drops the pending attach; otherwise nothing changes.
		if (destroyed) {
			view.pendingAttach = null;
		}
	}

	public void reportDecoderState(int trackId, int state, int streamId) {
		if (outputStreamMgr != null) {
			outputStreamMgr.sendCmd(CommandDispatcher.DECODER_STATE, trackId, state, streamId);
		}
	}

	public void onOverlayClosed(boolean byUser) {
		overlayContainer.setVisibility(View.GONE);
	}

	public Channel findChannel(int process, int type, int id) {
		synchronized (channels) {
			for (Channel channel : channels) {
				// A channel matches only when process, type and id are all equal; with no match,
				// null is returned.
				if (channel.process == process && channel.type == type && channel.id == id) {
					return channel;
				}
			}
		}
		return null;
	}

	/**
	 * A second connection to the gateway for one channel (camera, audio): it attaches to the
	 * session with command 5 and the channel's type, and has its own output stream and reader.
	 */
	public Channel openChannel(int process, int type, int id) {
		NuboParams params = NuboParams.getInstance();
		Channel channel = new Channel();
		channel.process = process;
		channel.type = type;
		channel.id = id;
		try {
			channel.connection = new Connection();
			channel.connection.socket = openSocket(params.getGatewayIp(), params.getGatewayPort(), params.getGatewaySsl());
			// Each channel gets its own OutStreamManager rather than the shared one, so its
			// commands go only over its own socket.
			channel.outStream = new OutStreamManager();
			channel.outStream.setSessionId(params.sessionId);
			channel.outStream.open(channel.connection.socket.getOutputStream());
			// The resume command carries the channel's type, process and id in the places where
			// the main connection sends zeros.
			channel.outStream.sendCmd(CommandDispatcher.RESUME_SESSION, -1000, params.sessionId, type, process, id,
					0, 0, 0, 0);
			// The reader gets the channel, so its end never triggers connectionLost.
			new SocketThread(channel.connection, channel).start();
		} catch (IOException e) {
			// On failure nothing is added to channels and null is returned.
			Log.e(TAG, "openChannel: " + e);
			return null;
		}
		// Added only after the socket, stream, command and reader are all set up.
		synchronized (channels) {
			channels.add(channel);
		}
		return channel;
	}

	/** The track of the decoder the platform set up last (CommandDispatcher.mediaDecoder). */
	public int activeTrackId = -1;

	/** That track while its decoder runs, else -1. */
	public int getActiveTrackId() {
		// For example, activeTrackId 4 with no entry 4 in tracks gives -1.
		return tracks.containsKey(activeTrackId) ? activeTrackId : -1;
	}
}
