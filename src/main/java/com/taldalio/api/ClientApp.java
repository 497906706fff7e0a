/*
 * Bootstraps the client library for the process and exposes its entry points. The constructor,
 * reached through init, records the single instance, wraps the default uncaught-exception handler,
 * reads package and display data into static fields, restores wallpaper settings and initializes
 * logging and connection state. getInstance and getAppContext depend on that having run first.
 * start then opens either the main client activity or the welcome screen, depending on whether
 * NuboParams already holds a login token and a session ID. Service sends management calls built
 * from the shared NuboParams login token and hands each JSON reply to a ServiceCallback, while
 * Params reads and writes NuboParams fields.
 */
package com.taldalio.api;

import app.image.WallpaperManager;
import app.network.GeneralUtils;
import app.network.NotificationService;
import app.session.ConnectionState;
import app.session.MgmtApiCall;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.login.WelcomeScreen;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Mixes per-instance state (context, notification data, params) with static fields that any code
 * in the process can read without going through the instance.
 */
public class ClientApp {
	private static final String LOG_TAG = "nubo.ClientApp";

	/**
	 * Set by the constructor, so it is non-null once any ClientApp has been built; getInstance
	 * throws while it is still null.
	 */
	public static ClientApp instance;
	//Package version name
	public static String versionName = "1";
	/**
	 * Like versionName and versionCode, keeps its default when the constructor's package lookup
	 * throws NameNotFoundException.
	 */
	public static String packageName = "none";
	public static int versionCode = 0;
	public static int platformVersionCode;

	/**
	 * The Context given to the constructor; it is used to start activities, read resources and
	 * reach system services.
	 */
	public Context context;

	//Notification type from the last notification intent (-1 if none)
	public int notificationType = -1;
	//Nubo package ID supplied in the last notification(if any)
	public String nuboPackageId = null;
	//Key hash supplied in the last notification(if any)
	public String keyHash = null;

	public static boolean audioPermissionRequested;
	//Application specific parameters
	public Map<String, ?> params;

	public static int photoCompression = 70;

	// Set by FatalErrorActivity (a rooted device): LoginController then sends no more requests
	public static boolean isDeviceRooted;
	/**
	 * Read from R.bool resources in the constructor, so they follow the resource qualifiers that
	 * match the device configuration at startup.
	 */
	public static boolean isTablet, isXlarge;
	/**
	 * Fixed at 1 and 2 by the constructor; both are 0 until a ClientApp has been built.
	 */
	public static int uiModeSingle, uiModeDual;

	//Custom activities - if any
	public Map<Class<?>, Class<?>> customActivities;

	/**
	 * Each call replaces instance and the static fields and wraps the default exception handler
	 * once more; init avoids this by constructing only when instance is null.
	 */
	public ClientApp(Context context) {
		//Note singleton instance
		this.context = context;
		instance = this;
		// Wraps the default handler for the whole process. Uncaught exceptions on threads without
		// their own handler are logged by handleUncaughtException, then passed on to the handler
		// that was there before (the system's, which ends the process).
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				handleUncaughtException(e);
				// If no handler was installed earlier, the exception is only logged.
				if (previousHandler != null) {
					previousHandler.uncaughtException(t, e);
				}
			}
		});

		try {
			// Flags 0 asks for no extra package data; only the version name, package name and
			// version code are read from the result.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			packageName = pi.packageName;
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("nubo.Debugger", "ERROR: application versionName not found exception.", e);
		}

		// Runtime permissions exist only from API 23 (M); below that, permissions are granted at
		// install, so the flag is not touched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//Flag when a needed permission has not been granted yet
			for (String  permission : CheckPermissions.permissions) {
				// Permissions that CheckPermissions reports as not needed on this device are
				// skipped even when they are not granted.
				if (CheckPermissions.isPermissionNeeded(context, permission)) {
					if (ContextCompat.checkSelfPermission(context, permission) !=
							PackageManager.PERMISSION_GRANTED) {
						NuboParams.missingPermission = true;
						// One missing permission is enough to set the flag, so the scan stops at
						// the first one.
						break;
					}
				}
			}
		}

		// getAppContext reads instance, so this call works only because instance was assigned at
		// the top of the constructor.
		Log.init(this.getAppContext());
		Log.i(LOG_TAG, "Starting Nubo client version: " + versionName + " (" + versionCode + ")");
		Log.i(LOG_TAG, "Device: " + Build.MANUFACTURER +", " + Build.MODEL);
		Log.i(LOG_TAG, "Android version: " + Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		isTablet = context.getResources().getBoolean(R.bool.isTablet);
		isXlarge = context.getResources().getBoolean(R.bool.isXlarge);
		Log.i(LOG_TAG, "isTablet: " + isTablet + ", isXlarge: " + isXlarge);
		uiModeSingle = 1;
		uiModeDual = 2;
		final SharedPreferences preferences = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE);
		// Defaults apply when nothing was saved: type 1, resource 0 and an empty name.
		WallpaperManager.wallpaperType = preferences.getInt("type", 1);
		WallpaperManager.wallpaperResource =  preferences.getInt("resource", 0);
		WallpaperManager.wallpaperName = preferences.getString("resource_name", "");

		// Captured once, at construction, from the default display, in pixels.
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		// Runs last, after logging and the static fields above have been set.
		ConnectionState.init();
	}

	public static void startActivity(Activity activity, Class<?> activityClazz, Bundle bundle) {
		GeneralUtils.startActivityByName(activity, activityClazz, bundle, true);
	}

	public void handleNotificationIntent(Intent intent) {
		// The constant is the receiver of equals, so an intent with a null action is also ignored
		// rather than throwing.
		if (!"ACTION_NUBO_NOTIFICATION".equals(intent.getAction())) {
			return;
		}
		int notiType = intent.getIntExtra("notificationType", -1);
		Log.i(LOG_TAG, "handleNotificationIntent. notificationType: " + notiType);
		// A missing extra reads as -1, so an earlier type survives an intent that carries none;
		// for example, type 3 stays 3.
		if (notiType > -1) {
			notificationType = notiType;
		}
		int notificationID = intent.getIntExtra("NUBO_NOTIFICATION_ID", -1);
		if (notificationID != -1) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
			// ID 0 cancels every notification this app has shown; any other ID cancels just that
			// one.
			if (notificationID == 0) {
				manager.cancelAll();
			}else {
				manager.cancel(notificationID);
			}
		}
		// The local variable shadows the field of the same name, so the field is written through
		// getInstance().
		String nuboPackageId = intent.getStringExtra("nuboPackageID");
		if (nuboPackageId != null) {
			getInstance().nuboPackageId = nuboPackageId;
			Log.i(LOG_TAG, "handleNotificationIntent. nuboPackageID: " + nuboPackageId);
		}
		String keyHash = intent.getStringExtra("keyHash");
		if (keyHash != null) {
			getInstance().keyHash = keyHash;
			// Only the arrival of the hash is logged, not its value.
			Log.d(LOG_TAG, "handleNotificationIntent. keyHash received");
		}
	}

	public static ClientApp getInstance() {
		// Reads instance once into a local, so the null check and the return see the same value.
		ClientApp current = instance;
		if (current == null) {
			throw new RuntimeException("Nubo client library load initialized using ClientApp.init(context)");
		}
		return current;
	}

	public static void init(Context context) {
		// A second call has no effect, and the first Context stays in use.
		if (instance == null) {
			instance = new ClientApp(context);
		}
	}
	/**
	 * Starts Nubo client flows.
	 */
	public void start(Map<String, ?> params) {
		android.util.Log.e("nubo.ClientApp", "Starting Nubo..");
		// Pending call notifications are cleared on every start, before the screen is chosen.
		NotificationService.getInstance(context).cancelCallNotifications();
		final NuboParams nuboParams = NuboParams.getInstance();
		// Logged in only if both the login token (loginToken) and the session ID (sessionId, as
		// returned by getSessionId) are non-empty.
		final boolean loggedIn = !TextUtils.isEmpty(nuboParams.loginToken) && !TextUtils.isEmpty(nuboParams.sessionId);
		Intent intent = null;
		// With an existing session, params and customActivities are left as they were.
		if (loggedIn) {
			Log.e(LOG_TAG, "Session already started before - go directly to NuboClientActivity..");
			intent = new Intent(context, NuboClientActivity.class);
		}else {
			// A null params leaves the previous params and customActivities in place.
			if (params != null) {
				this.params = params;
				Object o = this.params.get("customActivities");
				// The cast is unchecked: keys and values are assumed to be Class objects, and a
				// wrong type surfaces only when an entry is used.
				if (o != null && o instanceof Map) {
					customActivities = (Map<Class<?>, Class<?>>) o;
				}
			}else {
				new HashMap<>();
			}
			intent = new Intent(context, WelcomeScreen.class);
		}
		// NEW_TASK is required because the activity is started from a Context that may not be an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static int getPlatformVersionCode() {
		return platformVersionCode;
	}

	/**
	 * Lets callers test for setup before calling getInstance, which throws when instance is null.
	 */
	public static boolean isInitialized() {
		return instance != null;
	}

	public static Context getAppContext() {
		// Reads instance with no null check, so init or the constructor must have run first.
		return instance.context;
	}


	//Calls to the Nubo management service
	public static class Service {
		/**
		 * Starts an anonymous MgmtApiCall whose callback override forwards the JSON reply to the
		 * given ServiceCallback; every call made here passes true as the first argument.
		 */
		private static void service(String url, JSONObject data, final ServiceCallback callback) {
			new MgmtApiCall(true, url, data) {
				@Override
				public void callback(JSONObject response) {
					callback.callback(response);
				}
			}.start();
		}
		/**
		 * Each method reads loginToken from NuboParams at call time, so it uses whatever token the
		 * session holds at that moment.
		 */
		public static void checkPasscode(ServiceCallback callback, String code) {
			service(MgmtUrls.checkPasscodeUrl(NuboParams.getInstance().loginToken, code), null, callback);
		}


		public static void setPasscode(ServiceCallback callback, String oldPasscode, String newPasscode) {
			// MgmtUrls.setPasscodeUrl takes the new passcode before the old one, the reverse of
			// this method's parameter order.
			service(MgmtUrls.setPasscodeUrl(NuboParams.getInstance().loginToken, newPasscode, oldPasscode), null, callback);
		}

		public static void resetPasscodeWipe(ServiceCallback callback) {
			final String loginToken = NuboParams.getInstance().loginToken;
			// action=3 is sent as a literal. The login token is passed through MgmtUrls.encode()
			// before it is appended.
			String url = NuboParams.getInstance().getMgmtUrl() + "/resetPasscode?action=3" + "&loginToken=" + MgmtUrls.encode(loginToken);
			// When withService is set, the full URL is passed through
			// MgmtUrls.withProvisioningUser() before it is sent.
			if (NuboParams.withService) {
				url = MgmtUrls.withProvisioningUser(url);
			}
			service(url, null, callback);
		}

		public static void checkBiometric(String biometricToken, ServiceCallback callback) {
			service(MgmtUrls.checkBiometricUrl(NuboParams.getInstance().loginToken, biometricToken), null, callback);
		}

		public static void resendOtpCode(ServiceCallback callback) {
			service(MgmtUrls.resendOtpCodeUrl(NuboParams.getInstance().loginToken), null, callback);
		}

		public static void checkOtpAuth(ServiceCallback callback, String otp) {
			service(MgmtUrls.checkOtpAuthUrl(NuboParams.getInstance().loginToken, otp), null, callback);
		}

		public static void checkFidoAuth(ServiceCallback callback) {
			final String loginToken = NuboParams.getInstance().loginToken;
			// The URL is built here directly and is not passed through
			// MgmtUrls.withProvisioningUser, unlike in resetPasscodeWipe.
			final String url = NuboParams.getInstance().getMgmtUrl() + "/checkFidoAuth?loginToken=" + MgmtUrls.encode(loginToken);
			service(url, null, callback);
		}

		public static void reregisterFidoAuth(ServiceCallback callback, String newFidoUsername) {
			// Passes null as the message argument; the four-argument overload supplies one along
			// with a JSON body.
			service(MgmtUrls.reregisterFidoAuthUrl(NuboParams.getInstance().loginToken, newFidoUsername, null), null, callback);
		}
		//Optionally with a request type, a device hash and/or a JSON body
		public static void checkFidoAuth(ServiceCallback callback, String requestType, String deviceHash, JSONObject jObj) {
			final String loginToken = NuboParams.getInstance().loginToken;
			String url = NuboParams.getInstance().getMgmtUrl() + "/checkFidoAuth?loginToken=" + MgmtUrls.encode(loginToken);
			// Each optional query parameter is appended only when it is non-null, after passing
			// through MgmtUrls.encode().
			if (requestType != null) {
				url += "&requestType=" + MgmtUrls.encode(requestType);
			}
			if (deviceHash != null) {
				url += "&DEVICEHASH=" + MgmtUrls.encode(deviceHash);
			}
			// With requestType, deviceHash and jObj all null, this sends the same request as
			// checkFidoAuth(callback).
			service(url, jObj, callback);
		}

		public static void reregisterFidoAuth(ServiceCallback callback, String newFidoUsername, String fidoMsg, JSONObject jObj) {
			service(MgmtUrls.reregisterFidoAuthUrl(NuboParams.getInstance().loginToken, newFidoUsername, fidoMsg), jObj, callback);
		}
	}


	/**
	 * Service response callback.
	 */
	public static interface ServiceCallback {
		/**
		 * Receives the JSON reply of one management call, forwarded from MgmtApiCall.callback.
		 */
		void callback(JSONObject res);
	}

	/**
	 * Static accessors over the NuboParams singleton, most of them mapped straight onto one of its
	 * fields, so a value changes as soon as any part of the client updates NuboParams.
	 */
	public static class Params {

		public static final int PASSCODE_TYPE = 0;
		public static final int PASSWORD_TYPE = 1;

		public static final int AUTH_PREFERENCE_UNKNOWN = 0;
		public static final int AUTH_PREFERENCE_BIOMETRIC = 1;
		public static final int AUTH_PREFERENCE_OTP = 2;
		public static final int AUTH_PREFERENCE_PASSWORD = 3;

		public static final int FIDO_USER_PREFERENCES_UNKNOWN = 0;
		public static final int FIDO_USER_PREFERENCES_FIDO = 1;
		public static final int FIDO_USER_PREFERENCES_OTP = 2;

		//Second authentication method
		public static final int SECOND_AUTH_METOD_BIOMETRIC = 1;
		public static final int SECOND_AUTH_METOD_OTP = 2;
		public static final int SECOND_AUTH_METOD_BIOMETRIC_OR_OTP = 3;

		public static final String SECOND_FACTOR_AUTH_NONE = "none";
		public static final String SECOND_FACTOR_AUTH_OTP = "otp";
		public static final String SECOND_FACTOR_AUTH_FIDO = "fido";
		public static final String SECOND_FACTOR_AUTH_SSENSTONE_OTP = "ssenstone_otp";
		public static final String SECOND_FACTOR_AUTH_SSENSTONE_FIDO = "ssenstone_fido";

		public static final int  CLIENT_AUTH_TYPE_NONE = 0;
		public static final int  CLIENT_AUTH_TYPE_PASSWORD = 1;
		public static final int  CLIENT_AUTH_TYPE_BIOMETRICOTP = 2;
		//combined all
		public static final int  CLIENT_AUTH_TYPE_PASSWORD_AND_BIOMETRICOTP = 3;
		//Any one of them
		public static final int  CLIENT_AUTH_TYPE_PASSWORD_OR_BIOMETRICOTP = 4;

		public static final int OTP_TYPE_TOTP = 0;
		public static final int OTP_TYPE_SMS = 1;

		public static int getOtpMaxTries() {
			return NuboParams.getInstance().otpMaxTries;
		}
		public static int getOtpTimeout() {
			return NuboParams.getInstance().otpTimeout;
		}
		public static String getLoginToken() {
			return NuboParams.getInstance().loginToken;
		}

		public static boolean isResetPasscodePending() {
			return NuboParams.getInstance().resetPasscodePending;
		}

		public static void setResetPasscodePending(boolean pending) {
			NuboParams.getInstance().resetPasscodePending = pending;
		}
		public static boolean isCancelPassword() {
			return NuboParams.getInstance().cancelPassword;
		}

		public static void setCancelPassword(boolean set) {
			NuboParams.getInstance().cancelPassword = set;
		}
		public static boolean isPasswordValidated() {
			return NuboParams.getInstance().passwordValidated;
		}

		public static void setPasswordValidated(boolean validated) {
			NuboParams.getInstance().passwordValidated = validated;
		}

		public static boolean isBiometricValidated() {
			return NuboParams.getInstance().biometricValidated;
		}

		public static void setBiometricValidated(boolean validated) {
			NuboParams.getInstance().biometricValidated = validated;
		}

		public static boolean isCancelBiometric() {
			return NuboParams.getInstance().cancelBiometric;
		}

		public static void setCancelBiometric(boolean set) {
			NuboParams.getInstance().cancelBiometric = set;
		}

		public static boolean isCancelOTP() {
			return NuboParams.getInstance().cancelOtp;
		}

		public static void setCancelOTP(boolean set) {
			NuboParams.getInstance().cancelOtp = set;
		}

		public static void setDisconnect(boolean disconnect) {
			NuboParams.getInstance().disconnect = disconnect;
		}

		public static String getDeviceId() {
			return NuboParams.getInstance().getDeviceId();
		}

		public static String getSessionId() {
			return NuboParams.getInstance().sessionId;
		}

		public static String getEmail() {
			return NuboParams.getInstance().getVaId();
		}

		public static String getOrgName() {
			return NuboParams.getInstance().orgName;
		}

		public static void setOrgName(String orgName) {
			NuboParams.getInstance().orgName = orgName;
		}

		public static int getPasscodeMinChars() {
			return NuboParams.getInstance().passcodeMinChars;
		}

		public static int getPasscodeType() {
			return NuboParams.getInstance().passcodeType;
		}

		public static boolean isPasscodeActivationRequired() {
			return NuboParams.getInstance().passcodeActivationRequired;
		}

		public static String getAdminName() {
			return NuboParams.getInstance().adminName;
		}

		public static void setAdminName(String adminName) {
			NuboParams.getInstance().adminName = adminName;
		}

		public static String getAdminEmail() {
			return NuboParams.getInstance().adminEmail;
		}

		public static void setAdminEmail(String adminEmail) {
			NuboParams.getInstance().adminEmail = adminEmail;
		}

		public static int getDisableStatus() {
			return NuboParams.getInstance().disableStatus;
		}

		public static void setDisableStatus(int disableStatus) {
			NuboParams.getInstance().disableStatus = disableStatus;
		}

		public static String getFidoSvcId() {
			return NuboParams.getInstance().fidoSvcId;
		}

		public static String getFidoSiteId() {
			return NuboParams.getInstance().fidoSiteId;
		}

		public static int getFidoUserPreference() {
			return NuboParams.getInstance().fidoUserPreference;
		}
		/**
		 * The only setter here that also calls saveSettings, right after the field is written.
		 */
		public static void setFidoUserPreference(int newUserPreference) {
			NuboParams.getInstance().fidoUserPreference = newUserPreference;
			NuboParams.getInstance().saveSettings();
		}

		public static String getAuthType() {
			return NuboParams.getInstance().authType;
		}

		public static String getFidoURL() {
			return NuboParams.getInstance().fidoUrl;
		}

		public static String getVirtualKeyboardTransKey() {
			return NuboParams.getInstance().virtualKeyboardTransKey;
		}

		public static boolean isVirtualKeyboardEnabled() {
			return NuboParams.getInstance().virtualKeyboardEnable;
		}

		public static String getSecondFactorAuthType() {
			return NuboParams.getInstance().secondFactorAuthType;
		}

		public static String getDefaultDomain() {
			return NuboParams.getInstance().defaultDomain;
		}

		public static boolean isSMSActivation() {
			return NuboParams.getInstance().smsActivation;
		}

	}
	/**
	 * Returns the pending notification type. If "reset" returns the pending and sets the actual to
	 * -1. If not reset just returns the actual type.
	 * @param reset
	 * @return
	 */
	public int takeNotificationType(boolean reset) {
		int ret = notificationType;
		// Example: with type 2 pending, a call with reset true returns 2 and the next call returns
		// -1; with reset false, both calls return 2.
		if (reset) {
			notificationType = -1;
		}
		return ret;
	}
	public static int screenHeight, screenWidth;

	/**
	 * Only logs; passing the exception on to the previous handler is done by the wrapper installed
	 * in the constructor.
	 */
	public void handleUncaughtException(Throwable e) {
			Log.e(LOG_TAG, "handleUncaughtException", e);
	}

	/**
	 * Unlike the three-argument overload, this one passes no Bundle and goes through
	 * GeneralUtils.startActivityForClass.
	 */
	public static void startActivity(Activity activity, Class<?> activityClazz) {
		GeneralUtils.startActivityForClass(activity, activityClazz);
	}

	public static void setBackground(View v) {
		GeneralUtils.setViewBackground(v);
	}

	public String getNuboPackageId() {
		return nuboPackageId;
	}

	public void setNuboPackageId(String nuboPackageId) {
		this.nuboPackageId = nuboPackageId;
	}

	public String getKeyHash() {
		return keyHash;
	}

	/**
	 * Sets keyHash to null whatever value is passed.
	 */
	public void clearKeyHash(String keyHash) {
		this.keyHash = null;
	}

	/**
	 * Stored in a static field of NuboActivity, so a later call replaces the earlier listener.
	 */
	public void setLifecycleListener(NuboLifecycleListener lifecycleListener) {
		NuboActivity.nuboLifecycleListener = lifecycleListener;
	}

	public void uploadIntent(Intent intent) {
		// Copies the incoming intent so its action, data and extras reach UploadFiles while the
		// caller's intent is left unchanged.
		intent = new Intent(intent);
		intent.setClass(context, UploadFiles.class);
		// NEW_TASK is added for the same reason as in start.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
