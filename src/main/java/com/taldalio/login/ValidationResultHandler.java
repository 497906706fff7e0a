/*
 * Interprets a validation reply on the controller's handler thread. It stops early on a null
 * reply, on a status-8 reply in service or hidden-app mode, or on an out-of-range status, platform
 * code or photo compression. Otherwise it stores server properties and tracks the session. Status
 * 1 fills NuboParams and controller state, then continues to client configuration or screen
 * selection. Other statuses open matching screens, show errors, or schedule another validation one
 * second later through ValidationRetryRunnable; in service or hidden-app mode, every status except
 * 1 and 301 is shown as a management error instead.
 */
package com.taldalio.login;

import app.login.ParamValidator;
import app.network.GeneralUtils;
import app.session.NuboParams;

import android.os.Handler;
import android.text.TextUtils;

import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationResultHandler implements Runnable {

	private final JSONObject result;
	/**
	 * Package-visible so ValidationRetryRunnable and VersionUpdateRunnable can reach the
	 * controller, the activity and cls.
	 */
	final ValidationCallback validation;
	public ValidationResultHandler(ValidationCallback validationCallback, JSONObject result) {
		
		this.validation = validationCallback;
		this.result = result;
	}

	@Override
	public void run() {

		//Handle mgmt request from the UI
        try{
            if(result == null){
            	Log.e("nubo.Debugger", "WelcomeScreen:: EEROR - ConnectionError");
            	// In service or hidden-app mode a null reply is dropped without opening a screen.
            	if (!NuboParams.withService && !NuboParams.getInstance().hideNuboApp)
            		GeneralUtils.startActivityForClass(validation.activity,ErrorActivity.class);
            	
                return;
            }
            else {
                // optInt turns a missing or non-numeric status into 0.
                int status = result.optInt("status");
                // A waiting retry loop sees status 8 in its holder and tries again, so here it is
                // only logged.
                if (status == 8 && (NuboParams.withService || NuboParams.getInstance().hideNuboApp)) // just keep trying...
                    Log.i("nubo.LoginController","data center unavailable");
                else {
                    String message = result.optString("message");
                    
                    // Missing fields read as 0, which passes both range checks below.
                    int platformCode = result.optInt("platformVersionCode");
                    int photoCompression = result.optInt("photoCompression");
                   	JSONObject clientProperties = result.optJSONObject("clientProperties");

                    // If any of the three checks fails, one generic error is shown and nothing is
                    // stored.
                    if (ParamValidator.checkStatus(status) && checkPlatformVersionCode(platformCode) &&
                            checkPhotoCompression(photoCompression)) {

                    	// From here on platformVersionCode holds the server platform code; it gates
                    	// sendCameraDetails (85 and up), the regid (340 and up) and getClientConf
                    	// (202 and up).
                    	ClientApp.platformVersionCode = platformCode;
                    	ClientApp.photoCompression = photoCompression;
                    	// Each property is checked on its own: a rejected key or value is logged
                    	// and skipped, while the rest are still stored.
                    	if (clientProperties != null) {
                	       	Iterator<String> keys = clientProperties.keys();
                        	while (keys.hasNext()) {
                        	    String key = keys.next();
                        	    String value = clientProperties.get(key).toString();
                        	    if (ParamValidator.validateClientProperty(key, value))
                        	        validation.params.properties.put(key,value);
                        	    else
                        	    	Log.d("nubo.LoginController", "one or more params is not valid");
                        	}
                    	}
                    	
                        int passcodeType = result.optInt("passcodetype");
                        int passcodeMinChars = result.optInt("passcodeminchars");
                        int passcodeTypeChange = result.optInt("passcodetypechange");
                        // Starts from the stored setting; the server value overrides it only when
                        // the platform code is at least 85 and the string is non-empty.
                        // Boolean.valueOf yields true only for "true" in any case, so "yes" or "1"
                        // becomes false.
                        boolean sendCameraDetails = validation.params.sendCameraDetails;
                        if (ClientApp.platformVersionCode >= 85) {
                            
                       	 	String sendCam = result.optString("sendCameraDetails");
                       	 	if (!TextUtils.isEmpty(sendCam)) {
                                sendCameraDetails = Boolean.valueOf(sendCam);
                       	 	} 
                        }
                        String eventAction = Track.TrackEvent.Validation.toString();
						// Track session data 
	                    final Track track = Track.getInstance();		// Track module instance
	                    // Every status that reaches this point is tracked before it is acted on.
	                    track.trackSession(eventAction, status, message);	// Track validation result
                        // Example: status 2 in hidden-app mode goes to showMgmtError here, so the
                        // switch cases other than 1 and 301 run only in normal mode.
                        if (status != 1 && status != 301
                                && (NuboParams.withService || NuboParams.getInstance().hideNuboApp)) {
                            LoginController.showMgmtError(status, result,
                                    validation.activity);
                            return;
                        }
                        switch (status) {
                        // Success
                        case 1: // Update data
                        	{
	                            validation.params.firstName = result
	                                    .optString("firstName");
	                            validation.params.lastName = result.optString("lastName");
	                            validation.params.jobTitle = result.optString("jobTitle");
	                            // get throws JSONException when loginToken is absent, which ends
	                            // on ErrorActivity before saveSettings runs.
	                            validation.params.loginToken = result.get("loginToken")
	                                    .toString();
	                            // An absent sendTrackData reads as an empty string and becomes
	                            // false.
	                            validation.params.sendTrackData =
	                                    Boolean.valueOf(result.optString("sendTrackData"));
	                            validation.params.trackDataUrl = result
	                                    .optString("trackDataUrl");
	                            validation.params.orgName = result.optString("orgName");
	                            validation.params.authType = result.optString("authType", "");
	                            validation.params.passcodeActivationRequired = result.optBoolean(
	                                    "passcodeActivationRequired", false);
	                            validation.params.passcodeType = passcodeType;
	                            validation.params.passcodeMinChars = passcodeMinChars;
	                            validation.params.sendCameraDetails = sendCameraDetails;
	                            
	
	                            String mgmtUrl = result
	                                    .optString("mgmtURL");
	                            // A non-empty mgmtURL switches the management URL for later
	                            // requests.
	                            if (!mgmtUrl.isEmpty()){
	                                Log.e("nubo.Debugger", "Change Management URL to: " + mgmtUrl); 
	                                validation.params.setMgmtUrl(mgmtUrl);
	                            }
	                            // Defaults 1/1/0 apply when the server omits these fields;
	                            // clientAuthType and secondAuthMethod steer nuboAuthProcess.
	                            validation.params.clientAuthType = result.optInt("clientauthtype",1);
	                            validation.params.secondAuthMethod = result.optInt("secondauthmethod", 1);
	                            validation.params.otpType = result.optInt("otptype",0);
	                            validation.params.formatWatermark(result.optString("watermark",""));
	                             
	                            validation.params.canSetBiometricToken = result.optBoolean("canSetBiometricToken", false);
	                            validation.params.canSetOtpToken = result.optBoolean("canSetOTPToken", false);
	                            // Persists the NuboParams fields set above before the controller
	                            // state is updated.
	                            validation.params.saveSettings();
	                            // authenticationRequired, disableUserAuthentication and
	                            // passcodetypechange default to false, false and 0 when absent,
	                            // and steer nuboAuthProcess and tryPassword.
	                            validation.controller.mAuthenticationRequired = result.optBoolean("authenticationRequired",false);
	                            validation.controller.mDisableUserAuthentication = result.optBoolean("disableUserAuthentication",false); 
	                            validation.controller.mPasscodeTypeChange = passcodeTypeChange;
	                            // Starts the five-minute window checked by reCheckValidation.
	                            validation.controller.mLastValidationTime = System.currentTimeMillis();
	                            // Replies with platform code 202 or above lead to a client
	                            // configuration request first, which ends in checkFingerprint and
	                            // validateAction; lower codes go straight to validateAction.
	                            if (platformCode >= 202) {
	                            	validation.controller.getClientConf(validation.activity,
	                            			validation.cls);
	                            
	                            }
	                            else 
	                            	validation.controller.validateAction(
	                                		validation.activity,validation.cls);
                            
                        	}
                        	break;
                        case 2:
                            GeneralUtils.startActivityForClass(validation.activity,
                                    ActivationExpired.class);
                            break;
                        case 4:
                            // The first status 4 opens PasswordLock; while PasswordLock is already
                            // showing, validation polls every second until the status changes or
                            // stopValidation skips a retry.
                            if(!(validation.activity instanceof PasswordLock))
                            	GeneralUtils.startActivityForClass(validation.activity, PasswordLock.class);
                            else
                            	retryAfter(1000);
                            break;
                        case 5:
                            // disableStatus is overwritten with the status itself (5 or 6).
                            validation.params.disableStatus = status;
                            validation.params.adminName = result.optString("adminName");
                            validation.params.adminEmail = result.optString("adminEmail");
                            GeneralUtils.startActivityForClass(validation.activity,
                                    DisableUserDevice.class);
                            break;
                        case 6:
                            // Differs from case 5 only in also storing orgName.
                            validation.params.disableStatus = status;
                            validation.params.adminName = result.optString("adminName");
                            validation.params.adminEmail = result.optString("adminEmail");
                            validation.params.orgName = result.optString("orgName");
                            GeneralUtils.startActivityForClass(validation.activity,
                                    DisableUserDevice.class);

                            break;
                        // Only reached in normal mode, where status 8 is shown as a management
                        // error.
                        case 8:
                            Log.i("nubo.LoginController","data center unavailable");
                            LoginController.showMgmtError(status, result,
                                    validation.activity);
                            break;
                        case 100:
                        case 101:
                        case 102:
                            // On a first pass, statuses 100 to 102 open SMSEnterCode when SMS
                            // activation is on. Otherwise they open ResetPasscodePending with a
                            // reset flag: 101 sets it for biometric, 102 for OTP, and 100 sets
                            // none. On a retry the check simply repeats after a second.
                            if (!validation.isRetry) {
                                if (NuboParams.getInstance().smsActivation) {
                                    NuboParams.getInstance().resetPasscodePending = true;
                                    GeneralUtils.startActivityForClass(validation.activity, SMSEnterCode.class);
                                } else {
                                    if(status == 101)
                                        NuboParams.getInstance().resetBiometric = true;
                                    else if (status == 102)
                                        NuboParams.getInstance().resetOtp = true;
                                    GeneralUtils.startActivityForClass(validation.activity,
                                            ResetPasscodePending.class);
                                }
                            } else
                            	retryAfter(1000);
                            break;
						case 3:
							// The dialog is built on the UI thread through VersionUpdateRunnable.
							validation.activity.runOnUiThread(new VersionUpdateRunnable(this));
							break;
                        case 0:
                       		// Status 0 is told apart by its message. An empty message gives
                       		// ErrorActivity, and any casing of "pending activation" waits for
                       		// activation. The device-id mismatch text means the activation
                       		// expired, and anything else shows code 902.
                       		if (TextUtils.isEmpty(message))
                       			GeneralUtils.startActivityForClass(validation.activity,
                                        ErrorActivity.class);
                       		else if (message.toLowerCase().contains("pending activation")) { // 'pending activation'/'Pending activation'
                       			// As with statuses 100 to 102, a retry polls again after a second
                       			// instead of reopening the activation screen.
                       			if (!validation.isRetry) {
                                    if (NuboParams.getInstance().smsActivation) {
                                        GeneralUtils.startActivityForClass(validation.activity,
                                                SMSEnterCode.class);
                                    } else {
                                        GeneralUtils.startActivityForClass(validation.activity,
                                                ActivationLink.class);
                                    }
                                } else
                                    retryAfter(1000);
                       		} else if (message.equalsIgnoreCase("device ID recived from client "+
                       				"doesnt indentical to the one in activation table")) { // device ID recived from client doesnt indentical to the one in activation table
                       			Log.e("nubo.LoginController","device ID recived from client "+
                               			"doesnt indentical to the one in activation table");
                       			GeneralUtils.startActivityForClass(validation.activity,
                                    ActivationExpired.class);
                       		} else {
                                GeneralUtils.showErrorActivity(validation.activity, String.valueOf(902)); // just an error code
                            }
                            break;
                        case 301:
                            // A non-empty mgmtURL sets fixedMgmtUrl and becomes the new URL;
                            // either way validation runs again after a second with isRetry true.
                            String mgmtUrl = result
                                    .optString("mgmtURL");
                            if (!mgmtUrl.isEmpty()){
                                validation.params.fixedMgmtUrl = true;//Move to new mgmt URL
                                validation.params.setMgmtUrl(mgmtUrl);
                            }
                            retryAfter(1000);
                            break;
                        default:
                            // Every other accepted status goes to showMgmtError.
                            LoginController.showMgmtError(status, result,
                                    validation.activity);
                            break;
                        }
                    } else {
                        Log.e( "nubo.LoginController", "one or more params is not valid");
                        GeneralUtils.showErrorActivity(validation.activity, "one or more params is not valid");
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.e("nubo.Debugger", "checkValidation: Invalid json from server", e);
            GeneralUtils.startActivityForClass(validation.activity, ErrorActivity.class);
        }
	}
	/**
	 * Accepts 0 to 1000 inclusive; 0 also covers a missing field.
	 */
	private static boolean checkPlatformVersionCode(int platformCode) {
		if (platformCode >= 0 && platformCode <= 1000)
			return true;
		Log.e("ParamValidatorUtil", "checkPlatformVersionCode ERROR platformCode: " + platformCode);
		return false;
	}
	/**
	 * Accepts 0 to 100 inclusive, with 0 also covering a missing field.
	 */
	private static boolean checkPhotoCompression(int compression) {
		if (compression >= 0 && compression <= 100)
			return true;
		Log.e("ParamValidatorUtil", "checkPhotoComperssion ERROR compression: " + compression);
		return false;
	}
	/**
	 * The Handler binds to the Looper of the thread running this result handler, so the retry runs
	 * there after the delay.
	 */
	private void retryAfter(int delay) {
        new Handler().postDelayed(new ValidationRetryRunnable(this), delay);

    }

}
