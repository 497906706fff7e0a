/*
 * Processes an activation reply on the controller's handler thread. A successful reply stores the
 * activation key and email, saves settings and moves on to validation. A status of 8 in service or
 * hidden-app mode is only logged, because the retry loop in LoginController reads the same reply
 * and tries again. Other statuses go to the shared management error display. Malformed JSON, such
 * as a missing status or activationKey, ends on ErrorActivity.
 */
package com.taldalio.login;

import app.login.ParamValidator;
import app.network.GeneralUtils;
import app.session.NuboParams;

import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationResultHandler implements Runnable {

	private final JSONObject result;
	private final ActivationCallback callback;
	public ActivationResultHandler(ActivationCallback activationCallback,
			JSONObject result) {
		
		this.callback = activationCallback;
		this.result = result;
	}

	@Override
	public void run() {

	    // Handle mgmt request from the UI
	    try {
	        if (result == null) {
	            // In service or hidden-app mode a null reply shows nothing here; a waiting retry
	            // loop sees no usable reply and tries again.
	            if (!NuboParams.withService && !NuboParams.getInstance().hideNuboApp) {
		            GeneralUtils.startActivityForClass(callback.activity,
		                    ErrorActivity.class);
	            }
	            return;
	        } else {
	            int status = result.getInt("status");
	            // A status rejected by ParamValidator stops here, before any field is stored.
	            if (!ParamValidator.checkStatus(status)) {
	                GeneralUtils.showErrorActivity(callback.activity, "status param is not valid");
	                return;
	            }
                switch (status) {
                // OK
                case 0:
                    callback.params.setActivationKey(result
                            .getString("activationKey"));
                    callback.params.email= callback.email;
                    callback.params.saveSettings();
                    if(NuboParams.withService || NuboParams.getInstance().hideNuboApp)
                    {
                        try {
                            // In service or hidden-app mode this pauses the handler thread for
                            // half a second before validation starts.
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {

                        }
                    }
                    // Passes a null holder, so the validation request starts without blocking this
                    // thread.
                    callback.controller.sendValidate(callback.params, callback.activity,
                            callback.isRetry, null, null);
                    break;
                // Server error
                default:
                    if (status == 8 && (NuboParams.withService || NuboParams.getInstance().hideNuboApp)) {
                        Log.i("nubo.LoginController", "data center unavailable");
                        break;
                    }
                    //ActivationFailed
                    Log.e("nubo.LoginController", "sendActivation. status: " + status);
                    LoginController.showMgmtError(status, result,
                            callback.activity);
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e("nubo.LoginController",
                    "checkValidation: Invalid json result from server", e);
            GeneralUtils.startActivityForClass(callback.activity, ErrorActivity.class);
        }
    }
}
