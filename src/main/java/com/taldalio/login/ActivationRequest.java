/*
 * Carries a phone activation request to the management server along with the screen, settings,
 * number and id that the reply handler updates or uses once the reply arrives.
 */
package com.taldalio.login;

import app.session.MgmtApiCall;
import app.session.NuboParams;

import org.json.JSONObject;

/**
 * Holds what the reply handler needs: the screen, settings, number, id and field padding.
 */
public class ActivationRequest extends MgmtApiCall {
    public final SMSUserActivation activation;
    public final NuboParams params;
    public final String phoneNumber, email;
    public final int fieldPadding;

    public ActivationRequest(SMSUserActivation activation, boolean isReValidateToken, String url, JSONObject data, NuboParams params, String phoneNumber, String email, int fieldPadding) {
        super(isReValidateToken, url, null);
        this.activation = activation;
        this.params = params;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.fieldPadding = fieldPadding;
    }

    /**
     * Hands the reply to ActivationResponse through the screen's handler, so the screen and
     * settings are changed on that handler's thread rather than the calling one; a null reply is
     * handled there.
     */
    @Override 
	public void callback(JSONObject response) {
		activation.handler.post(new ActivationResponse(this, response));
	}
}
