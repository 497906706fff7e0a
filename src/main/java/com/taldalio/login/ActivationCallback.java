/*
 * Carries one activation request to the management server and hands its reply on. In service or
 * hidden-app mode, callback first stores the reply in the caller's holder and notifies the
 * controller's lock, which ends the wait in sendActivate. In every mode it then posts an
 * ActivationResultHandler to the controller's handler.
 */
package com.taldalio.login;

import app.session.MgmtApiCall;
import app.session.NuboParams;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Mgmt call for activation. The email field receives the user id sendActivate sends as the email.
 */
public class ActivationCallback extends MgmtApiCall {

	final LoginController controller;
	/**
	 * One-slot array read by the mgmtRetryHandler loop; null means no caller is waiting for the
	 * reply.
	 */
	final JSONObject[] resultHolder; 
	final Activity activity;
	final NuboParams params;
	final String email;
    final boolean isRetry;
    
	public ActivationCallback(LoginController controller, boolean isReValidateToken, String url, JSONObject postData,
	        JSONObject[] resultHolder, Activity activity, NuboParams params, String email, boolean isRetry) {
		
		super(isReValidateToken, url, postData);
		this.controller = controller;
		this.resultHolder = resultHolder;
		this.activity = activity;
		this.params = params;
		this.email = email;
		this.isRetry = isRetry;
	}

	@Override
	public void callback(JSONObject result) {

	    if (NuboParams.withService || NuboParams.getInstance().hideNuboApp) {
	        if (resultHolder != null) {
	            resultHolder[0] = result;
	            synchronized (controller.mLockObject) {
	                controller.mLockObject.notify();
	            }
	        }
	    }
	    controller.sHandler.post(new ActivationResultHandler(this, result ));
	        
	}
	
}
