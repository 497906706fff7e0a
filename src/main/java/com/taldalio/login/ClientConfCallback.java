/*
 * Carries the getClientConf request and hands its reply, which may be null, to a
 * ClientConfResultHandler posted on the Handler supplied by getClientConf, so the reply is
 * processed on that Handler's thread. nextActivity travels on to checkFingerprint and
 * validateAction.
 */
package com.taldalio.login;

import app.session.MgmtApiCall;
import app.session.NuboParams;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONObject;

public class ClientConfCallback extends MgmtApiCall {
    final LoginController controller;
    final Handler handler;
    final Activity activity;
    final NuboParams params;
    final Class<?> nextActivity;
	
	public ClientConfCallback(LoginController controller, boolean isReValidateToken, String url, JSONObject postData,
	        Handler handler, Activity activity, NuboParams params, Class<?> cls) {
		
		super(isReValidateToken, url, postData);
		this.controller = controller;
		this.handler = handler;
		this.activity = activity;
		this.params = params;
		nextActivity = cls;
	}

	public void callback(JSONObject result) {
		
	handler.post(new ClientConfResultHandler(this, result));
	
	}
}
