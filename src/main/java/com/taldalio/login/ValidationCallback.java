/*
 * Carries one validation request and hands its reply on. In service or hidden-app mode it first
 * stores the reply in the caller's holder and notifies the controller's lock, ending the wait in
 * sendValidate. It then always posts a ValidationResultHandler to the controller's handler.
 */
package com.taldalio.login;

import app.session.MgmtApiCall;
import app.session.NuboParams;

import android.app.Activity;

import org.json.JSONObject;

public class ValidationCallback extends MgmtApiCall {
	final LoginController controller;
	final JSONObject[] resultHolder; 
    final Activity activity;
	final NuboParams params;
	/**
	 * Read by ValidationResultHandler: when true, pending states poll again instead of opening a
	 * screen.
	 */
	boolean isRetry;
	final Class<?> cls;
	
	public ValidationCallback(LoginController controller, boolean isReValidateToken, String url, JSONObject postData, 
	        JSONObject[] resultHolder, Activity activity, NuboParams params, boolean isRetry, Class<?> cls){
	    
	    super(isReValidateToken, url, postData);
	    this.controller = controller;
	    this.resultHolder = resultHolder;
	    this.activity = activity;
	    this.params = params;
	    this.isRetry = isRetry;
	    this.cls = cls;
	}
	
	@Override
	public void callback(JSONObject result){
	    
	    if (NuboParams.withService || NuboParams.getInstance().hideNuboApp){
	        if (resultHolder != null) {
                resultHolder[0] = result;
                synchronized (controller.mLockObject) {
                    controller.mLockObject.notify();
                }
	        }
	    }
	    controller.sHandler.post(new ValidationResultHandler(this, result));
	}
}
