package com.taldalio.client;

import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.await;
import static testutil.Screens.next;
import static testutil.Screens.tap;
import static testutil.Screens.type;

import app.image.MenuBarManager;
import app.image.WallpaperManager;
import app.network.NotificationService;
import app.panel.surface.SurfaceManager;
import app.sensors.SensorHub;
import app.stream.OutStreamManager;

import com.taldalio.login.ActivationLink;
import com.taldalio.login.ExistingUserActivation;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.R;
import com.taldalio.login.WelcomeScreen;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowCanvas;

import testutil.MgmtStandIn;
import testutil.PlatformStandIn;
import testutil.Screens;

/**
 * The management and platform stand-ins of the session tests, a fresh install before each test,
 * and the login that ends in the session screen.
 */
public abstract class SessionStandIns {
    /**
     * Static so one pair of servers serves every test in the class; created in startStandIns and
     * closed in stopStandIns.
     */
    static MgmtStandIn mgmt;
    static PlatformStandIn platform;

    @BeforeClass
    public static void startStandIns() throws Exception {
        mgmt = new MgmtStandIn();
        platform = new PlatformStandIn(mgmt.url);
        // A null email makes this a setting for the whole server rather than for one user.
        mgmt.admin(null, "platformPort", "" + platform.port);
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        platform.close();
        mgmt.close();
    }

    @Before
    public void freshInstall() throws Exception {
        // Points the fresh install at this class's management server.
        Screens.reset(mgmt.url);
        OutStreamManager.instance = null;
        SensorHub.instance = null;
        SurfaceManager.instance = null;
        WallpaperManager.instance = null;
        MenuBarManager.instance = null;
        NotificationService.instance = null;
        app.cache.item.GlobalResCache.instance = null;   // the window's icon is fetched in each test
    }

    @After
    public void leave() {
        // Closes the session's connection and clears the static instance, so the next test's
        // session starts fresh.
        NuboClientActivity session = NuboClientActivity.instance;
        if (session != null) {
            session.closeConnection();
            NuboClientActivity.instance = null;
        }
        Screens.close();
    }

    /** Activates email (no login factor) by the mailed link; login ends in the session screen. */
    static NuboClientActivity session(String email) throws Exception {
        mgmt.admin(email, "clientauthtype", "0");
        Screens.launch();
        next(WelcomeScreen.class);
        tap(next(GreetingActivity.class), R.id.existingUserBtn);
        ExistingUserActivation form = next(ExistingUserActivation.class);
        type(form, R.id.nuWorkEmail, email);
        tap(form, R.id.nbSendButton);
        next(ActivationLink.class);
        // The matching printed line carries the activation URL at its end; requesting it activates
        // the device, just as the user opening the mail would.
        String line = mgmt.awaitLine("EMAIL " + email + " activation link:");
        mgmt.get(line.substring(line.indexOf("http")));
        NuboClientActivity session = next(NuboClientActivity.class);
        // The platform must report the session as started before the window is checked for its
        // text.
        platform.awaitLine("SESSION started");
        shows(session, "Platform stand-in");
        return session;
    }

    /** Waits until the platform's window shows a line with text. */
    static void shows(NuboClientActivity session, String text) {
        await(() -> {
            // Returning false while window 1 does not yet exist makes await keep polling rather
            // than fail.
            if (session.windowStack.getWindowEntry(1) == null) {
                return false;
            }
            ShadowCanvas canvas = shadowOf(session.windowStack.getWindowEntry(1).canvas.canvas);
            // Searches the drawn text newest first, so a match drawn recently is found without
            // scanning the whole history.
            for (int i = canvas.getTextHistoryCount() - 1; i >= 0; i--) {
                if (canvas.getDrawnTextEvent(i).text.contains(text)) {
                    return true;
                }
            }
            return false;
        });
    }
}
