package app.login;

import android.os.Handler;

import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.SettingsActivity;
import com.taldalio.login.WelcomeScreen;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to the logout request from settings. Any accepted status clears the login
 * token, ends the app's side of the session and opens WelcomeScreen; the status value itself is
 * not used otherwise.
 */
public class AboutDeviceCallback extends MgmtApiCall {
    public final SettingsActivity.SettingsFragment settingsFragment;
    public final Handler handler;

    public AboutDeviceCallback(SettingsActivity.SettingsFragment fragment, boolean isReValidateToken, String url, JSONObject mgmtParams, Handler handler) {
        super(isReValidateToken, url, null);

        this.settingsFragment = fragment;
        this.handler = handler;
    }

    @Override
    public void callback(JSONObject jObj) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The null check sits outside the try because it throws nothing.
                if (jObj == null) {
                    GeneralUtils.startActivityForClass(settingsFragment.settingsActivity, ErrorActivity.class);
                    return;
                }

                try {
                    int status = jObj.getInt("status");
                    String message = jObj.getString("message");
                    // Recorded before the status check, so rejected statuses are still tracked.
                    String eventName = Track.TrackEvent.EnterPasscode.toString();
                    Track.getInstance().trackSession(eventName, status, message);

                    if (!ParamValidator.checkStatus(status)) {
                        GeneralUtils.showErrorActivity(settingsFragment.settingsActivity, "status param is not valid");
                        return;
                    }

                    // Cleared before the welcome screen opens; the session ends with the sign-out,
                    // so the next sign-in asks for a new one.
                    NuboParams.getInstance().loginToken = "";
                    NuboParams.getInstance().sessionId = "";
                    NuboClientActivity session = NuboClientActivity.instance;
                    if (session != null) {
                        session.closeConnection();
                        session.finish();
                    }
                    GeneralUtils.startActivityForClass(settingsFragment.settingsActivity, WelcomeScreen.class);

                } catch (JSONException e) {
                    Log.e("nubo.Debugger", "AboutDevice: you should never got here!", e);
                    GeneralUtils.startActivityForClass(settingsFragment.settingsActivity, ErrorActivity.class);
                }
            }
        });
    }
}
