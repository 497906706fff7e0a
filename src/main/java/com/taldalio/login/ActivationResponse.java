/*
 * Acts on the management server's reply to a phone activation request, running on the activation
 * screen's handler. A null reply or bad JSON opens ErrorActivity. Otherwise the status is tracked
 * and checked by ParamValidator, then it picks the next step: 0 saves the activation key and moves
 * to SMSEnterCode, 3 saves the number and goes to CreatePlayer or an error, 1 shows the
 * invalid-number error, and 301 switches server and resubmits.
 */
package com.taldalio.login;

import app.login.ParamValidator;
import app.network.GeneralUtils;

import android.app.Activity;
import android.content.Intent;

import com.taldalio.api.Track;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationResponse implements Runnable {
    public final ActivationRequest request;
    public final JSONObject response;

    public ActivationResponse(ActivationRequest request, JSONObject response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            if (response == null) {
                GeneralUtils.startActivityForClass(request.activation, ErrorActivity.class);
            } else {
                // Both keys are required: getInt and getString throw JSONException when they are
                // missing, which ends in ErrorActivity below.
                int status = response.getInt("status");
                String statusMessage = response.getString("message");
                
     				Track.getInstance().trackSession(Track.TrackEvent.ExistingUser.toString(),
     						status, statusMessage);

                if (ParamValidator.checkStatus(status)) {
                    switch (status) {
                        case 0:
                            request.params.setActivationKey(response.getString("activationKey"));
							// request.phoneNumber holds the digits without a plus, so a code of 44
							// and number 123456789 is stored as +44123456789.
							request.params.phoneNumber = "+" + request.phoneNumber;
							request.params.email = request.email;
							
							// optString returns an empty string when mgmtURL is absent, so the
							// stored server URL changes only when the reply names a new one.
							String redirectMgmtURl = response.optString("mgmtURL");
							if(!redirectMgmtURl.isEmpty()) {
								Log.e("app.Debugger", "Change Management URL to: " + redirectMgmtURl);
								request.params.setMgmtUrl(redirectMgmtURl);
							}
                            // Saved before leaving so the key, number and any new URL persist past
                            // this screen.
                            request.params.saveSettings();
                            Activity activity = request.activation;
                            Intent intent = new Intent(activity, SMSEnterCode.class);
                            // The new task with a cleared stack leaves the activation screen off
                            // the back stack, so Back from code entry cannot return to it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                            activity.finish();
                            break;
                        case 3:
                            request.params.phoneNumber = "+" + request.phoneNumber;
                            request.params.email = request.email;
							request.params.saveSettings();
                            // When the createuserdisable resource is true, the saved number is not
                            // taken to CreatePlayer, and the screen shows its invalid-number error
                            // instead.
                            if (!request.activation.getResources().getBoolean(R.bool.createuserdisable))
                            	GeneralUtils.startActivityForClass(request.activation, CreatePlayer.class);
                            else {
                            	request.activation.showPhoneError(false);
                            }
                            break;
                        case 1:
                        	request.activation.showPhoneError(false);
                            break;
                        case 301:
                        	// management server redirect: retry against the new URL
							String urlStr = response.optString("mgmtURL");
							if(!urlStr.isEmpty())
								request.params.setMgmtUrl(urlStr);
							// The retry goes through the same checks and builds a fresh request
							// from the screen's current fields.
							request.activation.submitPhoneNumber();
                        	break;
                        default:
                            // any other status opens the error activity
                            GeneralUtils.startActivityForClass(request.activation, ErrorActivity.class);
                            break;
                    }
                } else {
                    // A status rejected by ParamValidator.checkStatus only shows a message, and Send
                    // stays disabled until onResume.
                    GeneralUtils.showErrorActivity(request.activation, "status param is not valid");
                }
            }
        } catch (JSONException e) {
            //invalid json
            Log.e("app.Debugger", "checkValidation: Invalid json result from server", e);
            GeneralUtils.startActivityForClass(request.activation, ErrorActivity.class);
        }
    }
}
