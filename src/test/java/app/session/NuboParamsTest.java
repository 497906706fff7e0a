/*
 * Checks that a management URL set on a fresh NuboParams is stored under PREF_MGMT_IP in the
 * login_details preferences in a form that does not start with "http", and that a second fresh
 * instance reads it back without its trailing slash.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.taldalio.api.ClientApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NuboParamsTest {

    @Test
    public void freshInstallConstructsAndKeepsTheEncryptedManagementUrl() {
        Context context = RuntimeEnvironment.getApplication();
        ClientApp.init(context);
        // Clearing the static instance makes getInstance build a new object, which reads its
        // values from the stored preferences.
        NuboParams.instance = null;
        NuboParams params = NuboParams.getInstance();
        params.setMgmtUrl("http://127.0.0.1:8443/");

        String stored = context.getSharedPreferences("login_details", Context.MODE_PRIVATE)
                .getString("PREF_MGMT_IP", "");
        assertFalse(stored.startsWith("http"));

        NuboParams.instance = null;
        assertEquals("http://127.0.0.1:8443", NuboParams.getInstance().getMgmtUrl());
    }
}
