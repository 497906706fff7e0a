/*
 * Builds AboutDevice on a fresh NuboParams and checks that one of its info items pairs the
 * native-architecture title with the ABI of the JVM running the test.
 */
package com.taldalio.media;

import static org.junit.Assert.assertTrue;

import com.taldalio.login.AboutDevice;
import com.taldalio.login.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testutil.ActivatedApp;

@RunWith(RobolectricTestRunner.class)
public class AboutDeviceArchTest {

    @Test
    public void aboutShowsTheNativeArchitecture() {
        ActivatedApp.start("http://127.0.0.1:9");
        AboutDevice about = Robolectric.buildActivity(AboutDevice.class).setup().get();

        String title = about.getString(R.string.native_arch);
        // The expected value follows the host JVM: "aarch64" gives "arm64-v8a", and any other
        // os.arch gives "x86_64".
        String arch = System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64";
        boolean shown = false;
        for (AboutDevice.InfoItem item : about.items) {
            // Title and value must match in the same item; |= keeps shown true once any item
            // matched.
            shown |= title.equals(item.title) && arch.equals(item.value);
        }
        assertTrue(shown);
    }
}
