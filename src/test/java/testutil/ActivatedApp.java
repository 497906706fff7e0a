/*
 * Resets ClientApp and NuboParams and points the new NuboParams at a management URL. activate then
 * registers the device for an e-mail in order: create the user, request /activate, open the link
 * from the EMAIL line, and store the returned key. Tests that only need a configured app call
 * start; tests that need a logged-in device call activate.
 */
package testutil;

import android.provider.Settings;

import app.session.NuboParams;

import com.taldalio.api.ClientApp;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh ClientApp and NuboParams for a test, pointed at the management stand-in and, when asked,
 * with this device activated there for a user (activate, then open the e-mailed link).
 */
public final class ActivatedApp {
    private ActivatedApp() {
    }

    public static NuboParams start(MgmtStandIn mgmt) {
        return start(mgmt.url);
    }

    public static NuboParams start(String mgmtUrl) {
        // Robolectric has no ANDROID_ID, the device id NuboParams builds
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        // Clearing both singletons before init gives each test new instances instead of the
        // previous test's.
        ClientApp.instance = null;
        NuboParams.instance = null;
        ClientApp.init(RuntimeEnvironment.getApplication());
        NuboParams params = NuboParams.getInstance();
        params.setMgmtUrl(mgmtUrl);
        return params;
    }

    public static NuboParams activate(MgmtStandIn mgmt, String email) throws IOException, InterruptedException {
        NuboParams params = start(mgmt);
        // The user is created through admin first, so that /activate finds it.
        mgmt.admin(email);
        String reply = mgmt.get("/activate?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
                + "&deviceid=" + URLEncoder.encode(params.getDeviceId(), StandardCharsets.UTF_8));
        // The activation link is printed in an EMAIL line; the text from "http" on is that link,
        // which get opens as a full URL.
        String line = mgmt.awaitLine("EMAIL " + email);
        mgmt.get(line.substring(line.indexOf("http")));
        try {
            // The key is stored only after the link is opened. A reply without "activationKey"
            // becomes an IOException carrying the reply body.
            params.setActivationKey(new JSONObject(reply).getString("activationKey"));
        } catch (org.json.JSONException e) {
            throw new IOException(reply, e);
        }
        params.email = email;
        return params;
    }
}
