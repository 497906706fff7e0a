/*
 * Drives the client's login sequence against the management server. checkValidation sends either
 * activation or validation; in service or hidden-app mode it does so on a background retry thread
 * that blocks on mLockObject until a callback class stores a reply in a shared holder and
 * notifies. Replies are processed by result handlers posted to sHandler, which store session data
 * in the NuboParams singleton and may fetch client configuration. They then call back into
 * checkFingerprint, validateAction and nuboAuthProcess, which pick the next screen from the
 * server's auth type and from the validated, cancelled and preference flags.
 */
package com.taldalio.login;

import app.common.text.util.TextBuilder;
import app.network.GeneralUtils;
import app.session.ConnectionState;
import app.session.MgmtApiCall;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.biometric.BiometricManager;

import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {

	private static final String TAG = "nubo.LoginController";
	/**
	 * Pause between attempts in mgmtRetryHandler; it is also added to the blocking wait in
	 * sendActivate and sendValidate.
	 */
	private static final int THREAD_SLEEP_INTERVAL = 2000;
	/**
	 * Attempts per mgmtRetryHandler run; three failed attempts spend 6000 ms in sleeps alone, on
	 * top of the reply waits.
	 */
	private static final int MAX_NUM_OF_RETRIES = 3;
	private static final String JSON_ACTIVATION_KEY = "activationKey";
	private static final String JSON_STATUS = "status";
	private static final String JSON_MESSAGE = "message";
	private static LoginController instance;
	/**
	 * Copied from the validation reply's passcodetypechange; the value 1 makes tryPassword swap
	 * passcode types 0 and 1.
	 */
	int mPasscodeTypeChange = 0;
	/**
	 * Set from authenticationRequired on each successful validation; when true, nuboAuthProcess
	 * goes to SignIn, or shows an error in service or hidden-app mode.
	 */
	public boolean mAuthenticationRequired = false;	
	/**
	 * Set from disableUserAuthentication; it steers tryPassword away from EnterPassword and
	 * EnterPasscode towards NuboClientActivity, unless a passcode must first be selected.
	 */
	boolean mDisableUserAuthentication = false;
	/**
	 * Wall-clock time of the last validation with status 1; reCheckValidation revalidates when it
	 * is over five minutes old, and the initial 0 makes the first call revalidate.
	 */
	long mLastValidationTime = 0;
	

    /**
     * Created with the Looper of the thread that constructs the singleton; both callback classes
     * post their result handlers here.
     */
    Handler sHandler = new Handler();
	/**
	 * Monitor shared by sendActivate, sendValidate and the two callback classes: the sender waits
	 * on it, and the callback notifies it once the reply is in the holder.
	 */
	Object mLockObject = new Object();
	/**
	 * Set by stopValidation; ValidationRetryRunnable skips one scheduled retry while it is set and
	 * then clears it.
	 */
	boolean isStopValidation = false;
	private ConnectionState mConnectionState = ConnectionState.getInstance();
	
	/**
	 * Bit flags that getClientConf combines into the supportedConf query value: otp 1, fido 2,
	 * keyboard 4, spare3 8.
	 */
	public enum AuthMethod {

		otp(1), fido( 1 << 1), keyboard(1 << 2), spare3(1 << 3);// Reserved in
																// case of a
																// 4th option
		public final int code;

		public static AuthMethod[] allValues() {
			return new AuthMethod[] { otp, fido, keyboard, spare3 };
		}

		private AuthMethod(int value) {
			code = value;
		}
	}

	private LoginController() {

	}

	/**
	 * Requires secondFactorAuthType to be non-null; ClientConfResultHandler always sets it before calling
	 * here. The fingerprint gate applies only to the two fido gateway modes on API 23 and above.
	 */
	final void checkFingerprint(final Activity activity, final Class<?> cls) {
		
		if (NuboParams.getInstance().secondFactorAuthType.equals("fido") || NuboParams.getInstance().secondFactorAuthType.equals("ssenstone_fido"))
		{
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{	
				boolean fingerprintFound = true;
				final FingerprintManager mFingerprintManager = activity
						.getSystemService(FingerprintManager.class);
				// Without the fingerprint permission the method returns without starting any
				// screen or calling validateAction.
				if (activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "user needs to accept permission");
					return;
				} else {
					
					// With no enrolled fingerprint the user is sent to FingerprintMissingActivity
					// instead of continuing.
					if (!mFingerprintManager
							.hasEnrolledFingerprints()) {
						fingerprintFound = false;
					}
				}
				if (!fingerprintFound) {
					showFingerPrintMissing(activity);
					return;
				}
			}
		}
		// Reached for every other auth type, on devices below API 23, and after a successful
		// fingerprint check.
		validateAction(activity, cls);
	}

	/**
	 * Only BIOMETRIC_SUCCESS and BIOMETRIC_ERROR_NONE_ENROLLED return true, so a device with
	 * biometric hardware but nothing enrolled still qualifies for BiometricLogin.
	 */
	private boolean checkBiometricPossible(final Activity activity) {

		BiometricManager biometricManager = BiometricManager.from(activity);
		switch (biometricManager.canAuthenticate()) {
		case BiometricManager.BIOMETRIC_SUCCESS:
			Log.d(TAG, "App can authenticate using biometrics.");
			break;
		case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:

			Log.e(TAG, "No biometric features available on this device.");
			return false;
		case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
			Log.e(TAG, "Biometric features are currently unavailable.");
			return false;
		case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
			Log.e(TAG, "BIOMETRIC_ERROR_NONE_ENROLLED.");
			break;
		default:
			return false;
		}
		return true;
	}
	/**
	 * The first call also creates sHandler on the calling thread, which must therefore have a
	 * Looper.
	 */
	public static LoginController getInstance() {

		if (instance == null) {
			instance = new LoginController();
		}

		return instance;
	}
	/**
	 * Shows a management error from the reply's message. A missing or empty message gives
	 * ErrorActivity. Otherwise the message is shown, except in hidden-app mode, where the
	 * activation key is cleared and the current activity class is started again.
	 */
	static void showMgmtError(int status, JSONObject result, Activity activity) {
		String errorMsg = null;
		try {
			errorMsg = result.getString(JSON_MESSAGE);
		} catch (JSONException e) {
		} // leave errorMsg empty
		if (!TextUtils.isEmpty(errorMsg)) {
			Log.e(TAG, "Error in management. status: " + status
					+ " errorMsg: " + errorMsg);
			if (!NuboParams.getInstance().hideNuboApp) {
				GeneralUtils.showErrorActivity(activity, errorMsg);
			} else {
				// Reset the activation key
				NuboParams.getInstance().setActivationKey("");
				// restart the current activity
				GeneralUtils.startActivityForClass(activity,
						activity.getClass());
			}
		} else {
			Log.e(TAG, "Error in management. status: " + status);
			GeneralUtils.startActivityForClass(activity, ErrorActivity.class);
		}
	}
	/**
	 * Only raises the flag; a request already in flight continues, and just the next scheduled
	 * ValidationRetryRunnable is skipped.
	 */
	public synchronized void stopValidation()
	{
		isStopValidation = true;
	}
	/**
	 * Handles the error only in service or hidden-app mode and then returns true; in other modes
	 * it does nothing and returns false. Apart from that gate, the message handling matches
	 * showMgmtError.
	 */
	private boolean showWithServiceMgmtError(int status, JSONObject result, Activity activity) {
		if (NuboParams.withService || NuboParams.getInstance().hideNuboApp) {
			String errorMsg = null;
			try {
				errorMsg = result.getString(JSON_MESSAGE);
			} catch (JSONException e) {
			} // leave errorMsg empty
			if (errorMsg == null || errorMsg.isEmpty()) {
				Log.e(TAG, "Error in management. status: " + status);
				GeneralUtils.startActivityForClass(activity,
						ErrorActivity.class);
			} else {
				Log.e(TAG, "Error in management. status: " + status
						+ " errorMsg: " + errorMsg);
				if (!NuboParams.getInstance().hideNuboApp) {
					GeneralUtils.showErrorActivity(activity, errorMsg);
				} else {
					// Reset the activation key
					NuboParams.getInstance().setActivationKey("");
					// restart the current activity
					GeneralUtils.startActivityForClass(activity,
							activity.getClass());
				}
			}

			return true;
		}
		return false;
	}
	/**
	 * Runs activation or validation on a new thread, making up to three attempts and blocking in
	 * sendActivate or sendValidate for each reply. It stops as soon as a reply arrives with a
	 * status other than 8; otherwise it sleeps 2000 ms and tries again. After the third attempt it
	 * shows a connection error naming the other of the two configured URLs when the current one
	 * matches either.
	 */
	private void mgmtRetryHandler(final NuboParams params,
			final Activity activity, final boolean isRetry, final boolean isActivate) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				int numOfRetries = 0;
				JSONObject[] result = new JSONObject[1];
				String currentMgmtUrl = params.getMgmtUrl();
				String mgmtUrl1 = params.mgmtUrl1;
				String mgmtUrl2 = params.mgmtUrl2;
				// numOfRetries++ < 3 runs the body with counts 1, 2 and 3, so exactly three
				// attempts are made.
				while (numOfRetries++ < MAX_NUM_OF_RETRIES) {
					Log.i(TAG, "mgmtRetryHandler. currentMgmtUrl: "
							+ currentMgmtUrl + ", numOfRetries: " + numOfRetries);
					// Activation uses the VA id in hidden-app mode and the SCM provisioning user
					// id otherwise.
					if (isActivate) {
						if (NuboParams.getInstance().hideNuboApp) {
							sendActivate(params.getVaId(), activity, isRetry,
									result);
						}
						else {
							sendActivate(params.getScmProvisioningUserId(), activity, isRetry,
									result);
						}
					}
					else {
						sendValidate(params, activity, isRetry, result, null);
					}
					// A null holder means the wait timed out or the reply was null; status 8 is
					// the data-center-unavailable reply that the result handlers only log in this
					// mode.
					if (result[0] != null
							&& result[0].optInt(JSON_STATUS) != 8) {
						return;
					}
					try {
						Thread.sleep(THREAD_SLEEP_INTERVAL);
					} catch (InterruptedException e) {
					}
				}
				if (currentMgmtUrl.equals(mgmtUrl1)) {
					currentMgmtUrl = mgmtUrl2;
				} else if (currentMgmtUrl.equals(mgmtUrl2)) {
					currentMgmtUrl = mgmtUrl1;
				}
				Log.e(TAG, "mgmtRetryHandler. cannot switch mgmt url. currentMgmgtUrl: "
						+ currentMgmtUrl
						+ " mgmtUrl1: "
						+ params.mgmtUrl1
						+ " mgmtUrl2: " + params.mgmtUrl2);
				final String errMsg = ("Failed to connect to mgmt url: " + currentMgmtUrl);
				GeneralUtils.showErrorActivity(activity, errMsg);
			}
		}).start();
	}
	/**
	 * Only for clientAuthType 2 and above. secondAuthMethod 1 or 3 allows biometric login, 2 or 3
	 * allows OTP, and biometric is tried first.
	 */
	private boolean tryBiometricOTPAuth(Activity activity,NuboParams params) {

		
		if(params.clientAuthType >= 2){
			// Skipped when biometric was already validated or cancelled, or when the device
			// reports no usable biometric support.
			if(!params.biometricValidated && !params.cancelBiometric && (params.secondAuthMethod ==1 || params.secondAuthMethod == 3)
					&& checkBiometricPossible(activity))
			{
				GeneralUtils.startActivityForClass(activity, BiometricLogin.class);
				return true;
			}
			// OTPForm is skipped when cancelOtp is set, even if OTP is allowed.
			if(!params.biometricValidated && !params.cancelOtp && (params.secondAuthMethod ==2 || params.secondAuthMethod == 3)) {
				// Move to OTPForm
				GeneralUtils.startActivityForClass(activity, OTPForm.class);
				return true;
			}
		}
		return false;
		
	}
	private boolean tryPassword(Activity activity,NuboParams params)
	{
		// Offers a password or passcode screen for auth types 1, 3 and 4 while that factor is
		// neither validated nor cancelled. A validated biometric blocks it, except in type 3,
		// which requires both factors. Returns true once a screen was started.
		if ((params.clientAuthType == 1 || params.clientAuthType == 3 || params.clientAuthType == 4)
				&& !params.passwordValidated && !params.cancelPassword && (!params.biometricValidated || params.clientAuthType==3)) {
			
			int passcodeType = params.passcodeType;
			// With passcodetypechange 1 and no activation pending, the stored type flips: 0
			// becomes 1 and opens EnterPassword, and 1 becomes 0 and falls through to
			// EnterPasscode.
			if(!params.passcodeActivationRequired && mPasscodeTypeChange == 1)
			{
				if(passcodeType == 0)
					passcodeType=1;
				else
					passcodeType =0;
			}
			if (passcodeType == 1 && !NuboParams.withService && !NuboParams.getInstance().hideNuboApp && !mDisableUserAuthentication)
				GeneralUtils.startActivityForClass(activity, EnterPassword.class);
			else if (NuboParams.getInstance().passcodeActivationRequired && !NuboParams.withService && !NuboParams.getInstance().hideNuboApp)
				GeneralUtils.startActivityForClass(activity, SelectPasscode.class);
			else if (NuboParams.getInstance().passcodeActivationRequired && (NuboParams.withService || NuboParams.getInstance().hideNuboApp))
			{
				// Service and hidden-app modes cannot show passcode selection, so this case is
				// reported as an error and the method returns false.
				GeneralUtils.showErrorActivity(activity, "Returned passcodeActivationRequired from mgmt");
				return false;
			}
			else if (NuboParams.withService || NuboParams.getInstance().hideNuboApp || mDisableUserAuthentication){	
				GeneralUtils.startActivityByName(activity, NuboClientActivity.class, null, false);
				
			}
			else
				GeneralUtils.startActivityForClass(activity, EnterPasscode.class);
		
			return true;
		}
		return false;
	}
	
	/**
	 * Picks the next screen from the server's clientauthtype (clientAuthType). Returns true if a
	 * screen was started and false if validation was restarted.
	 */
	public boolean nuboAuthProcess(Activity activity)
	{
		NuboParams params = NuboParams.getInstance();
		boolean authenticated = false;
		// A server-required sign-in takes priority over every auth type.
		if(mAuthenticationRequired)
		{
			if (NuboParams.withService || NuboParams.getInstance().hideNuboApp)		
			{
				GeneralUtils.showErrorActivity(activity, "Returned authenticationRequired from mgmt");
				return false;
			}
			
			GeneralUtils.startActivityForClass(activity, SignIn.class);
			return true;
		}
		else if (params.clientAuthType == 1) {
			// For Lock state move to touch screen.
			if (params.passwordValidated)
			{	
				authenticated = true;
			}
			else
			{
				// If tryPassword cannot open a screen, for example because the password was
				// cancelled, authenticated stays false and validation restarts below.
				if (tryPassword(activity,params))	
					return true;
			}

		} else if (params.clientAuthType == 2) {
			// OTP from PC or Phone
			if (params.biometricValidated)
			{
				authenticated = true;
			}
			else
			{
				// A false return, for example after biometric and OTP were both cancelled, leaves
				// authenticated false.
				if (tryBiometricOTPAuth(activity,params))
					return true;
			}
		}
		// Combination OTP from phone and Password
		else if (params.clientAuthType == 3) {

			// Don't allow third factor when the screen is locked
			if (params.passwordValidated &&  params.biometricValidated)
			{	
				authenticated = true;
			}
			else{

				// Type 3 needs both factors: the password is offered first, then biometric or OTP.
				if(!params.passwordValidated)
				{
					if (tryPassword(activity,params))
						return true;
				}
				if (tryBiometricOTPAuth(activity,params))
					return true;
				
			}
		} else if (params.clientAuthType == 4) {
			// Type 4 accepts either factor; authUserPreference 3 goes straight to the password,
			// otherwise biometric or OTP is tried first.
			if (!params.passwordValidated && !params.biometricValidated)
			{	

				if (params.authUserPreference != 3)
				{
					if (tryBiometricOTPAuth(activity,params))
						return true;
				}
				if (tryPassword(activity,params))
					return true;
			}
			else
			{
				authenticated = true;
			}
		} else {
			// Any other auth type, including 0, needs no extra factor.
			authenticated = true;
		}
		// authenticated means no further factor is needed; the user goes to (or back to)
		// NuboClientActivity.
		if(authenticated) {
			// Records a disconnection timestamp in uptime milliseconds, which exclude deep sleep
			// and reset on reboot; commit writes it synchronously.
			SharedPreferences.Editor editor = activity.getSharedPreferences(
					"RECONNECTION_PREFS", Activity.MODE_PRIVATE)
					.edit();
			editor.putLong("DISCONNECTION_TIMESTAMP",
					SystemClock.uptimeMillis());
			editor.commit();

			// start the NuboClientActivity
			if (activity instanceof NuboClientActivity) {
				// An already running NuboClientActivity is resumed by calling onResume directly
				// instead of starting a new instance.
				Log.e(TAG,"nuboAuthProcess. go back to calling NuboClientActivity..");
				((NuboClientActivity) activity).onResume();
			}
			else
				GeneralUtils.startActivityByName(activity, NuboClientActivity.class, null,
				false);

			return true;
		} else {
			Log.e(TAG,
					"Some authentication options cancelled. re-start validation process");
			// Reached when a needed factor was cancelled or could not be offered; a fresh
			// sendValidate clears the cancelled and validated flags.
			checkValidation(activity, false, null);
			return false;
		}
	}
	private void showFingerPrintMissing(Activity activity) {
		GeneralUtils.startActivityForClass(activity, FingerprintMissingActivity.class);
	}
	/**
	 * Sends the activation request; the isDeviceRooted and wifiDisable checks return before any
	 * request is made.
	 */
	private void sendActivate(final String email,final Activity activity,
			final boolean isRetry,final JSONObject[] result) {


		if (ClientApp.isDeviceRooted) {
		    return;
		}
		final NuboParams params = NuboParams.getInstance();
		// The Wi-Fi gate compares networkType with 2 and loads WifiDisableActivity by name,
		// falling back to ErrorActivity if that class is absent.
		if (params.wifiDisable && ConnectionState.getInstance().networkType != 2) {
		    try {
		        // show WifiDisableActivity
		        GeneralUtils.startActivityForClass(activity, Class.forName("com.taldalio.login.WifiDisableActivity"));
		    } catch (ClassNotFoundException e) {
		        Log.e(TAG, TextBuilder.builderOf("WifiDisableActivity. Class Not Found Exception").append(e.getMessage()).toString());
		        GeneralUtils.startActivityForClass(activity, ErrorActivity.class);
		    }
			return;
		}
		final String pushToken = params.pushToken;

		// Signature computed from the email and the device id and sent along with it.
		String signature = GeneralUtils.computeHmacSha1(email,params.getDeviceId());
		
		final String url = MgmtUrls.activateUrl(email, pushToken, params.getDeviceId(),
                params.subscriberId, signature, "Y", ClientApp.versionName,
                GeneralUtils.getDeviceName(),params.hideNuboAppPackageName,null);
		// callback for mgmt link
    	ActivationCallback activationCbObject = new ActivationCallback(this,
    		    true, url, null, result, activity, params, email, isRetry);
		// Without service or hidden-app mode, or with no holder, the request is started and this
		// method returns at once.
		if(!(NuboParams.withService || NuboParams.getInstance().hideNuboApp) || (result == null))
		{
			activationCbObject.start();
		}
		else
		{	
			// The call is started while the lock is held, so a callback on another thread cannot
			// notify before wait releases the lock, and the reply is not missed. The wait lasts
			// the call's timeout plus 2000 ms; an interrupt or a timeout returns with the holder
			// possibly still empty.
			synchronized (mLockObject) {
				try {
					activationCbObject.start();
					int waitTime = MgmtApiCall.DEFAULT_TIMEOUT;
					if (NuboParams.withService)
						waitTime =  MgmtApiCall.WITH_SERVICE_DEFAULT_TIMEOUT;
					waitTime += THREAD_SLEEP_INTERVAL;
					mLockObject.wait(waitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} 
	}
	/**
	 * Entry point for a login check. With no stored activation key, normal mode opens
	 * GreetingActivity, while service and hidden-app modes activate through the retry thread.
	 * Otherwise those modes validate through the retry thread, and normal mode sends a single
	 * non-blocking validation. cls, if given, is the screen opened after success.
	 */
	@SuppressLint("InlinedApi")
	public void checkValidation(final Activity activity, boolean isRetry,
			Class<?> cls) {
		final NuboParams params = NuboParams.getInstance();
		
		boolean isActivate = false;
		if (TextUtils.isEmpty(params.activationKey)) // Check if account is activated (does key exist in preferences)
		{
			isActivate = true;	
			if (!NuboParams.withService && !NuboParams.getInstance().hideNuboApp)
			{	
				GeneralUtils.startActivityForClass(activity, GreetingActivity.class);
				return;
			}
			
		}
		
		if (params.withService || NuboParams.getInstance().hideNuboApp)
		{
			// In case we have multiple mgmt urls, we need to retry in case mgmt is unavailable
			mgmtRetryHandler(params,activity,isRetry,isActivate);
		}
		else {
			sendValidate(params, activity, isRetry, null,cls);
		}
		
	}
	
	/**
	 * Sends the validation request; the rooted and Wi-Fi gates match sendActivate, and when a
	 * holder is given, the blocking wait on mLockObject works the same way.
	 */
	final void sendValidate(final NuboParams params, final Activity activity,
			 boolean isRetry,final JSONObject[] result,
			final Class<?> cls) {

		if (ClientApp.isDeviceRooted) {
		    return;
		}
		if (params.wifiDisable && ConnectionState.getInstance().networkType != 2) {
		    try {
		        // show WifiDisableActivity
		        GeneralUtils.startActivityForClass(activity, Class.forName("com.taldalio.login.WifiDisableActivity"));
		    } catch (ClassNotFoundException e) {
		        Log.e(TAG, TextBuilder.builderOf("WifiDisableActivity. Class Not Found Exception").append(e.getMessage()).toString());
		        GeneralUtils.startActivityForClass(activity, ErrorActivity.class);
		    }
			return;
		}
		
		// Logs the caller's stack trace at error level on each send.
		Log.e(TAG, "sendValidate", new Throwable());
		
		String username = null;
		// The user name is the SCM provisioning id with the service, and the VA id otherwise,
		// including in hidden-app mode.
		if (NuboParams.withService)
			username = params.getScmProvisioningUserId();
		else
		    username=params.getVaId();

		// Clears the previous session's token and its validated and cancelled flags before the
		// request, so a failed or rejected validation leaves no earlier factor counted; status 1
		// refills the token and server settings.
		params.resetPasscodePending = false;
		params.loginToken = "";
		params.passcodeActivationRequired = false;
		params.authType = "";
		params.adminName = "";
		params.disableStatus = 0;
		params.biometricValidated = false;
		params.passwordValidated = false;
		params.cancelBiometric = false;
		params.cancelPassword = false;
		params.cancelOtp = false;
		params.canSetOtpToken = false;
		params.otpType = 0;
		params.watermark = "";
		// Create mgmt params
		String url = MgmtUrls.validateUrl(username,
		        params.getDeviceId(), ClientApp.versionName,params.hideNuboAppPackageName);  
        
		// callback for mgmt link
		ValidationCallback validationCbObject = new ValidationCallback(this, false,
				url, null, result, activity, params, isRetry, cls);
		if(!(NuboParams.withService || NuboParams.getInstance().hideNuboApp) || (result == null))
		{
			validationCbObject.start();
		}
		else
		{	
			synchronized (mLockObject) {
				try {
					validationCbObject.start();
					int waitTime = MgmtApiCall.DEFAULT_TIMEOUT;
					if (NuboParams.withService)
						waitTime =  MgmtApiCall.WITH_SERVICE_DEFAULT_TIMEOUT;
					waitTime += THREAD_SLEEP_INTERVAL;
					mLockObject.wait(waitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Requests client configuration with the current login token and a bit mask of supported auth
	 * methods. The reply is handled by ClientConfResultHandler on the calling thread's Looper,
	 * through the Handler created below.
	 */
	public void getClientConf(final Activity activity, final Class<?> cls) {

		if (ClientApp.isDeviceRooted) {
		    return;
		}
		if (NuboParams.getInstance().wifiDisable && ConnectionState.getInstance().networkType != 2) {
		    try {
		        // show WifiDisableActivity
		        GeneralUtils.startActivityForClass(activity, Class.forName("com.taldalio.login.WifiDisableActivity"));
		    } catch (ClassNotFoundException e) {
		        Log.e(TAG, TextBuilder.builderOf("WifiDisableActivity. Class Not Found Exception").append(e.getMessage()).toString());
		        GeneralUtils.startActivityForClass(activity, ErrorActivity.class);
		    }
			return;
		}

		// callback for getClientConf
		final NuboParams params = NuboParams.getInstance();
		// Example: OTP, plus an available fingerprint with fidoUserPreference not 2, plus the
		// virtual keyboard gives 1 | 2 | 4 = 7, sent as supportedConf=7; OTP alone sends 1.
		int optionSupported = 1; // OTP
		if (params.isFingerprintAvailable()  && params.fidoUserPreference != 2) {
										// 2=OTPOnly
			optionSupported |= AuthMethod.fido.code;
		}
		if (params.virtualKeyboardEnable) {
			optionSupported |= AuthMethod.keyboard.code;
		}
		String loginToken = NuboParams.getInstance().loginToken;
		String supportedConf = Integer.toString(optionSupported);
		String pathAndQuery = "/getClientConf?loginToken="
				+ MgmtUrls.encode(loginToken) + "&supportedConf="
				+ supportedConf;
		String url = NuboParams.getInstance().getMgmtUrl() + pathAndQuery;
		//adding filtered redId to solve issues with notification on old clients
		if (ClientApp.platformVersionCode >= 340) { // There is a filtered RedID
			String pushToken = NuboParams.getInstance().pushToken;
			if (pushToken == null || pushToken.length() <= 0) {
				Log.e("nubo.Debugger", "getClientConf: RedID is empty!");
			} else {
				url = TextBuilder.joinedBuilder(url, "&regid=")
						.append(MgmtUrls.encode(pushToken)).toString();
			}
		}
		Handler handler = new Handler();
		ClientConfCallback clientConfCb = new ClientConfCallback(this,
				false, url, null, handler, activity, params, cls);
		clientConfCb.start();
	}

	/**
	 * Shows a non-cancelable dialog whose OK button opens the versionupdatelink resource, or the
	 * market URL for com.taldalio.login when that string is empty, and then dismisses the dialog.
	 */
	public void showVersionUpdateDialog(final Activity activity) {

		final Dialog dialog = new Dialog(activity);
		// We'll have an xml layout for the dialog for our application
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_version_update);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		dialog.setCancelable(false);

		Button okButton = dialog.findViewById(R.id.okDialogBtn);
		okButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View arg0) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				String url = activity.getResources().getString(R.string.versionupdatelink);
				String defaultUrl = "market://details?id=com.taldalio.login";
				if(TextUtils.isEmpty(url))
				    url = defaultUrl;
				
				browserIntent.setData(Uri.parse(url));
				activity.startActivity(browserIntent);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void reCheckValidation(Activity activity) {

		// Revalidation starts a fresh checkValidation with isRetry false and no follow-up screen.
		if (System.currentTimeMillis() - mLastValidationTime > 300000) //5 minutes
		{
			Log.i(TAG, "Re-validating login after timeout");
			checkValidation(activity, false, null);
		}
	}
	/**
	 * Opens the screen chosen by the caller when one is given; otherwise nuboAuthProcess picks it
	 * from the auth state.
	 */
	public void validateAction(Activity activity, Class<?> cls)
	{
		if (cls!=null)
			GeneralUtils.startActivityForClass(activity, cls);
		else
			nuboAuthProcess(activity);
		
	}

}
