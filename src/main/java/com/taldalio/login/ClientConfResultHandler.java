/*
 * Applies the client configuration reply by recording the virtual keyboard key, the second-factor
 * type with its OTP limits, and the FIDO settings in NuboParams, then hands control to
 * checkFingerprint. The reply must carry both status and message; otherwise the JSON exception
 * path shows ErrorActivity. A null reply also shows ErrorActivity. Status 0 shows ErrorActivity,
 * status 1 applies the settings, and any other accepted status does nothing.
 */
package com.taldalio.login;

import app.login.ParamValidator;
import app.network.GeneralUtils;
import app.session.NuboParams;

import android.text.TextUtils;

import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfResultHandler implements Runnable {
	
    private final ClientConfCallback callback;
    private final JSONObject result;
    
	public ClientConfResultHandler(ClientConfCallback clientConfCallback,
			JSONObject result) {
		this.callback = clientConfCallback;
		this.result = result;
	}


    @Override
    public void run() {

        // Cleared on every reply, including null or failed ones, before anything else is checked.
        NuboParams.getInstance().disconnect = false;
        // Call function to handle response from server
        if (result != null) {
            try {
                int status = result.getInt("status");
                // Read only to require the field: a missing message throws and lands on
                // ErrorActivity.
                result.getString("message");

                if (!ParamValidator.checkStatus(status)) {
                    GeneralUtils.showErrorActivity(callback.activity, "status param is not valid");
                    return;
                }
                
                switch (status) {
                case 0:
                    GeneralUtils.startActivityForClass(callback.activity, ErrorActivity.class);
                    break;
                case 1:
                	String mtransKey = result.optString("mtranskey");
                	// An empty or absent key keeps the previously stored one.
                	if (!TextUtils.isEmpty(mtransKey))
					    callback.params.virtualKeyboardTransKey = mtransKey;
					 
                    
                    String authType =
                            result.optString("secondFactorAuthType");
                    // An empty auth type becomes "none", so secondFactorAuthType is always non-null before
                    // checkFingerprint.
                    if (!authType.equals("")) {

						callback.params.secondFactorAuthType = authType;

                        if (!authType.equals("fido")) {

                            NuboParams params = callback.params;
                            if (authType.equals("otp")) {

								// make sure the Timeout is set with value from
								// mgmt
								int otpTimeout = result.optInt("otpTimeout");
								// optInt yields 0 when the field is missing or not a number, so an
								// absent value keeps the old timeout and only logs an error; the
								// same holds for otpMaxTries below.
								if (otpTimeout > 0)
									params.otpTimeout = otpTimeout;
								else
									Log.e("nubo.NuboParams", "error. invalid OTP timeout value");

								int maxTries = result.optInt("otpMaxTries");
								if (maxTries > 0)
									params.otpMaxTries = maxTries;
								else
									Log.e("nubo.NuboParams", "error. invalid MaxTries value");
                            }
                        }
                    } else {
                        callback.params.secondFactorAuthType = "none";
                    }
                    
                    
                    // optString gives an empty string for an absent field, so these FIDO settings
                    // are overwritten even when the server omits them.
                    callback.params.fidoUrl =
                            result.optString("fidoURL");
                    callback.params.fidoSiteId =
                            result.optString("fidoSiteId");

                    callback.params.fidoSvcId =
                            result.optString("fidoSvcId");
                    Log.e("nubo.LoginController","authType: " + authType + ", getSecondFactorAuthType: " + callback.params.secondFactorAuthType);
                    // Continues to the fingerprint gate, which ends in validateAction with the
                    // screen passed to getClientConf.
                    callback.controller.checkFingerprint(callback.activity,callback.nextActivity);

                    break;
                default:
                    break;
                }

            } catch (JSONException e) {
                Log.e("nubo.Debugger",
                        "getClientConf: you should never got here!", e);
                GeneralUtils.startActivityForClass(callback.activity,
                        ErrorActivity.class);
            }
        } else {
            GeneralUtils.startActivityForClass(callback.activity,
                    ErrorActivity.class);
        }
    }
}
