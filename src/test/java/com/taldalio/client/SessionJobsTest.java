/*
 * Runs whole sessions against the management and platform servers through the session(email)
 * helper of SessionStandIns, with a separate user in each test. A test acts on the app's views,
 * receivers or services and then waits for the platform to print the matching RECEIVED line. Or it
 * sends a platform command and uses await to poll until the app reflects it, with shows checking
 * what the platform's screen displays. touch builds the one-pointer events fed to views, and
 * dialogAfter finds the next MaterialDialog. Some steps recreate the platform or sign in again to
 * check resume and restart.
 */
package com.taldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.await;
import static testutil.Screens.keypad;
import static testutil.Screens.next;
import static testutil.Screens.tap;
import static testutil.Screens.type;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.image.MenuBarManager;
import app.image.WallpaperManager;
import app.input.InputPanel;
import app.network.NotificationService;
import app.panel.DialogPanel;
import app.panel.surface.RemoteSurfaceView;
import app.panel.surface.SurfaceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taldalio.api.ClientApp;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.R;
import com.taldalio.login.SettingsActivity;
import com.taldalio.login.WelcomeScreen;
import com.taldalio.util.NotifDeleteReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import testutil.AndroidKeyStoreStandIn;
import testutil.PlatformStandIn;
import testutil.Screens;

/** The session against the management and platform stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends SessionStandIns {
    /**
     * Down time and event time are both the current uptime and meta state is 0, so each call gives
     * an independent one-pointer event. A DOWN and UP pair makes a tap, and a MOVE in between
     * makes a swipe.
     */
    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void windowIsDrawnAndShowsInput() throws Exception {
        NuboClientActivity session = session("sam@example.com");
        // Earlier dialogs, or this panel before it is showing, yield null, so await keeps polling.
        DialogPanel window = (DialogPanel) await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof DialogPanel && d.isShowing() ? d : null;
        });
        InputPanel view = (InputPanel) window.getInputView();
        // The input view's bitmap is the one the window stack keeps for window 1.
        assertEquals(session.windowStack.getWindowEntry(1).bitmap, view.bitmap);
        // the first frame waits for the surface, and is drawn when it comes
        assertTrue(view.getIsReady());
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        assertFalse(view.getIsReady());

        // the window's icon is a resource of the management server, fetched once and cached
        mgmt.awaitLine("REQUEST GET /getResource packageName=com.taldalio.sample fileName=icon.png");
        // The cache key is "extres/", the package name, "/" and the file name from the request
        // above.
        assertTrue(app.cache.item.GlobalResCache.instance.get("extres/com.taldalio.sample/icon.png") != null);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 40, 60));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 60));
        // The down and up at 40,60 arrive as a single TOUCH line whose action=1 matches the value
        // of MotionEvent.ACTION_UP, the last event sent.
        platform.awaitLine("RECEIVED 6 TOUCH pid=1001 wnd=1 action=1 x=40.0 y=60.0");
        shows(session, "touch: 40,60");

        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        view.onKeyPreIme(KeyEvent.KEYCODE_H, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        input.commitText("i", 1);
        platform.awaitLine("RECEIVED 8 IME_COMMIT_TEXT pid=1001 wnd=1 text=i");
        // The H key sent through onKeyPreIme and the "i" committed through the input connection
        // are shown together, in order, as "hi".
        shows(session, "typed: hi");

        platform.command("ime hello");
        // The reverse direction: text that the platform's IME sets is read back from the view.
        await(() -> "hello".equals(view.getTextEntered()));
    }

    @Test
    public void menuBarNotificationListAndExit() throws Exception {
        NuboClientActivity session = session("kim@example.com");
        MenuBarManager menu = session.menuBarManager;
        View fab = menu.fab;
        for (int i = 0; i < 2; i++) {   // the menu shows at first: a tap hides it, the next shows it
            fab.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
            fab.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        }
        // After the two taps the menu row is visible again, so its buttons can be clicked.
        assertEquals(View.VISIBLE, menu.detailsView.findViewById(R.id.menuLL).getVisibility());
        menu.detailsView.findViewById(R.id.button_home).performClick();
        platform.awaitLine("RECEIVED 18 HOME pid=1001");
        menu.detailsView.findViewById(R.id.recent_apps_btn).performClick();
        platform.awaitLine("RECEIVED 20 RECENTS pid=1001");
        // A HOME-category intent to DeviceReceiver sends the same HOME message as the menu button.
        new DeviceReceiver().onReceive(session, new Intent().addCategory("com.taldalio.category.HOME"));
        platform.awaitLine("RECEIVED 18 HOME pid=1001");
        // The platform lists the three keys in the order they arrived.
        shows(session, "keys: home recents home");
        menu.detailsView.findViewById(R.id.about_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());

        // a platform notification: tap opens its app, swipe dismisses it
        platform.command("notify com.android.email Mail|2 new messages");
        // The notification arrives asynchronously, so the adapter count is polled.
        await(() -> session.notificationAdapter.getCount() == 1);
        // The notification button becomes visible once the list holds an entry.
        assertEquals(View.VISIBLE, session.findViewById(R.id.button_notification).getVisibility());
        assertTrue(session.notificationAdapter.getItem(0).icon != null);
        tap(session, R.id.button_notification);
        ListView list = session.notificationList;
        // The row exists only after the list is laid out, so it is polled too.
        View row = await(() -> list.getChildAt(0));
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // A down and up 10 px inside the row's top-left corner make a tap, which opens the
        // notification and hides the list.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10));
        platform.awaitLine("RECEIVED 23 NOTIFICATION_OPEN pid=1001 package=com.android.email");
        assertEquals(View.GONE, list.getVisibility());
        tap(session, R.id.button_notification);
        View again = await(() -> list.getChildAt(0));
        again.getLocationOnScreen(at);
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10));
        // Moving 290 px to the right, from 10 to 300 px past the row's left edge, before the up
        // makes a swipe that cancels the notification instead of opening it.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, at[0] + 300, at[1] + 10));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at[0] + 300, at[1] + 10));
        platform.awaitLine("RECEIVED 24 NOTIFICATION_CANCEL pid=1001 package=com.android.email key=None");
        // The swipe also removes the entry from the adapter.
        assertEquals(0, session.notificationAdapter.getCount());

        // exit dialog: settings closes the connection and opens Mgmt
        session.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking item 0 marks the connection closed before this call returns; the platform
        // reports the close later.
        shadowOf(exit).clickOnItem(0);
        assertTrue(session.connection.closed);
        assertEquals(Mgmt.class.getName(), Screens.nextIntent().getComponent().getClassName());
        platform.awaitLine("SESSION closed");
    }

    @Test
    public void deviceNotificationsCallAndEndOfSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationService notifications = NotificationService.getInstance(app);
        // Each row gives type, title and nuboPackageID; location and time are the same for all
        // three pushes.
        String[][] pushes = { { "0", "Mail", "com.android.email" }, { "1", "Meeting", "com.android.calendar,k2" },
                { "2", "Chat", "com.taldalio.messenger,k3" } };
        for (String[] push : pushes) {
            Map<String, String> data = new HashMap<>();
            data.put("type", push[0]);
            data.put("title", push[1]);
            data.put("notifyLocation", "here");
            data.put("notifyTime", "10:00");
            data.put("nuboPackageID", push[2]);
            // The titles expected below show how type and fields combine: type 0 with title Mail
            // becomes "Email from Mail", type 1 with location "here" becomes "Meeting at here",
            // and type 2 keeps its title "Chat".
            notifications.handleNotification(data);
        }
        Map<String, String> call = new HashMap<>();
        // Type 5 with title RING posts the incoming call notification. It is the only one with
        // actions, so the loop below picks it out as ring.
        call.put("type", "5");
        call.put("title", "RING");
        call.put("nuboPackageID", "com.taldalio.sip");
        call.put("notifyLocation", "Ann");
        notifications.handleNotification(call);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        Notification ring = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            if (n.actions != null) {
                ring = n;
            }
        }
        assertTrue(titles.toString(), titles.containsAll(List.of("Email from Mail", "Meeting at here", "Chat", "Incoming Phone Call")));
        // Resending type 5 with title END removes the ring's notification, after which the manager
        // holds four.
        call.put("title", "END");   // the ring stops: its notification goes
        notifications.handleNotification(call);
        assertEquals(4, shadowOf(manager).size());

        // answering opens the call's app on the platform once the session runs
        ClientApp.getInstance().handleNotificationIntent(shadowOf(ring.actions[1].actionIntent).getSavedIntent());
        NuboClientActivity session = session("lee@example.com");
        platform.awaitLine("RECEIVED 23 NOTIFICATION_OPEN pid=0 package=com.taldalio.sip");
        // actions[0] declines the call: NotifDeleteReceiver turns it into CALL_DECLINE for the
        // call's package.
        new NotifDeleteReceiver().onReceive(app, shadowOf(ring.actions[0].actionIntent).getSavedIntent());
        platform.awaitLine("RECEIVED 39 CALL_DECLINE pid=1001 package=com.taldalio.sip");

        Map<String, String> end = new HashMap<>();
        // Type 7 for package ALL with location sessionClosedBySystem ends the session and shows
        // the string of that name as a toast.
        end.put("type", "7");
        end.put("nuboPackageID", "ALL");
        end.put("notifyLocation", "sessionClosedBySystem");
        notifications.handleNotification(end);
        assertEquals(session.getString(R.string.sessionClosedBySystem), await(ShadowToast::getTextOfLatestToast));
    }

    @Test
    public void wallpaperSensorsKeyboardAndSurface() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before the session starts, so the session can find it
        // and listen to it.
        shadowOf(sensors).addSensor(accelerometer);
        NuboClientActivity session = session("ray@example.com");
        Drawable wallpaper = session.mainView.getBackground();
        // The session starts with a wallpaper drawable already set.
        assertTrue(wallpaper != null);
        platform.command("wallpaper 0 1");
        await(() -> session.mainView.getBackground() != wallpaper);
        // "wallpaper 0 1" changes the drawable and sets the static wallpaperType to 0.
        assertEquals(0, WallpaperManager.wallpaperType);
        Drawable solid = session.mainView.getBackground();
        platform.command("wallpaper 0 777");   // outside the array: its first entry
        await(() -> session.mainView.getBackground() != solid);

        // awaitLine returns the whole line, so its end can be checked: the phone reports
        // rotation=0.
        assertTrue(platform.awaitLine("RECEIVED 21 ORIENTATION").endsWith("rotation=0"));
        await(() -> shadowOf(sensors).getListeners().size() > 1);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 1f, 2f, 9.5f }).setTimestamp(1).build());
        // The values pass through unchanged, and type=1 matches the value of
        // Sensor.TYPE_ACCELEROMETER.
        platform.awaitLine("RECEIVED 64 SENSOR pid=1001 thread=1 type=1 values=1.0,2.0,9.5");
        shows(session, "sensor: 1 1.0,2.0,9.5");

        DialogPanel window = (DialogPanel) session.windowStack.getWindowEntry(1).window;
        // Polls until the window's keyboard overlay exists.
        await(() -> window.overlay);
        // A 300 px keyboard in portrait is reported as size=300. BACK in the input view then
        // reports size=0 and also forwards key code 4, KEYCODE_BACK.
        window.overlay.onKeyboardHeightChanged(300, Configuration.ORIENTATION_PORTRAIT);
        platform.awaitLine("RECEIVED 22 KEYBOARD_RESIZE pid=1001 size=300");
        ((InputPanel) window.getInputView()).onKeyPreIme(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        platform.awaitLine("RECEIVED 22 KEYBOARD_RESIZE pid=1001 size=0");
        platform.awaitLine("RECEIVED 7 KEY pid=1001 wnd=999999 action=0 code=4");

        platform.command("surface");
        // Once the platform's command is handled, the surface is found under process 1001 and key
        // 7.
        RemoteSurfaceView surface = await(() -> SurfaceManager.getInstance().getSurfaceMap(1001).get(7L));
        // The test calls surfaceCreated as the system would; the platform then receives state=1
        // for key 7.
        surface.surfaceCreated(surface.holder);
        platform.awaitLine("RECEIVED 34 SURFACE pid=1001 key=7 state=1");
        platform.command("attach 3");
        // "attach 3" marks the surface as attached to thread 3.
        await(() -> surface.attached && surface.threadId == 3);
    }

    @Test
    public void roundTripResumeOnANewPlatformAndDensityAtTheNextSignIn() throws Exception {
        NuboClientActivity session = session("eve@example.com");
        Point real = new Point();
        session.getWindowManager().getDefaultDisplay().getRealSize(real);
        String started = platform.awaitLine("RECEIVED 3 START_SESSION");
        // START_SESSION carries the display's real size and, before any Settings change,
        // frameRate=0.
        assertTrue(started, started.contains(" size=" + real.x + "x" + real.y + " ") && started.endsWith(" frameRate=0"));
        platform.awaitLine("RECEIVED 17 ROUND_TRIP");

        // Settings' low frame rate (as its confirmation stores it) reaches the resumed session;
        // the user now has a passcode, which the re-validation asks for
        PreferenceManager.getDefaultSharedPreferences(session).edit().putString("frame_rate", "low").commit();
        // The admin call sets client auth type 1 with passcode 135790 for this user.
        mgmt.admin("eve@example.com", "clientauthtype", "1", "passcode", "135790");
        int port = platform.port;
        platform.close();
        // A new platform on the same port replaces the closed one, and the client's reconnection
        // goes through EnterPasscode.
        platform = new PlatformStandIn(mgmt.url, port);
        EnterPasscode enter = next(EnterPasscode.class);
        keypad(enter, "passcode", "135790");
        tap(enter, R.id.epPasscodeOK);
        // the one session screen comes back (the login screens above it close) and resumes
        Intent back = Screens.started(NuboClientActivity.class);
        // The singleTask launch mode is why the existing session instance comes back instead of a
        // new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                session.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        Screens.resume(session);
        String resumed = platform.awaitLine("RECEIVED 5 RESUME_SESSION");
        // The low frame rate stored at the start of this step reaches RESUME_SESSION as
        // frameRate=1.
        assertTrue(resumed, resumed.endsWith(" frameRate=1"));
        platform.awaitLine("SESSION resumed");
        // The connection state is polled until OPENED before the screen is checked.
        await(() -> session.connectionState == NuboClientActivity.ConnectionState.OPENED);
        shows(session, "Platform stand-in");

        // Settings' low density signs the user out, which ends the session; the next sign-in
        // starts a new one at that density
        session.menuBarManager.detailsView.findViewById(R.id.about_btn).performClick();
        SettingsActivity settings = next(SettingsActivity.class);
        // The session is paused while Settings covers it.
        Screens.pause(session);
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings);
        // callChangeListener with "low" raises the confirmation dialog, and its positive button
        // accepts the change.
        prefs.findPreference("density").callChangeListener("low");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Screens.started(WelcomeScreen.class);
        platform.awaitLine("SESSION closed");
        // The session screen finishes along with the sign-out.
        assertTrue(session.isFinishing());
        // Launching again goes through WelcomeScreen and the passcode once more.
        Screens.launch();
        next(WelcomeScreen.class);
        enter = next(EnterPasscode.class);
        keypad(enter, "passcode", "135790");
        tap(enter, R.id.epPasscodeOK);
        NuboClientActivity again = next(NuboClientActivity.class);
        String restarted = platform.awaitLine("RECEIVED 3 START_SESSION");
        // The new session asks for half the real size in each dimension, using integer division,
        // so 1080x1920 would become 540x960, and it keeps frameRate=1.
        assertTrue(restarted, restarted.contains(" size=" + real.x / 2 + "x" + real.y / 2 + " ") && restarted.endsWith(" frameRate=1"));
        shows(again, "Platform stand-in");
    }

    @Test
    public void fingerprintRequestIsAnswered() throws Exception {
        // The AndroidKeyStore is replaced before the session starts, since the fingerprint path
        // needs it.
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        // Hardware is present, with one enrolled fingerprint.
        fingerprints.setDefaultFingerprints(1);
        session("fay@example.com");
        // The first request is answered without any dialog being checked.
        platform.command("fingerprint 0 Confirm payment");
        // authenticationSucceeds throws IllegalStateException until a scan is in progress, so the
        // lambda returns false and retries until the call goes through.
        await(() -> {
            try {
                fingerprints.authenticationSucceeds();   // once the request is scanning
                return true;
            } catch (IllegalStateException notYet) {
                return false;
            }
        });
        // Requests are numbered 1, 2 and 3 in order; status=0 follows a successful scan.
        platform.awaitLine("RECEIVED 36 FINGERPRINT_RESULT request=1 status=0");

        platform.command("fingerprint 1 Confirm payment");
        // null accepts whichever MaterialDialog is latest.
        MaterialDialog dialog = dialogAfter(null);
        assertEquals("Confirm payment", dialog.getTitleView().getText().toString());
        assertEquals(app.getString(R.string.fingerprint_hint), dialog.getContentView().getText().toString());
        assertTrue(dialog.getIconView().getDrawable() != null);
        fingerprints.authenticationSucceeds();
        // After the scan, the dialog text turns from the hint to the success string.
        assertEquals(app.getString(R.string.fingerprint_success), dialog.getContentView().getText().toString());
        platform.awaitLine("RECEIVED 36 FINGERPRINT_RESULT request=2 status=0");
        // The dialog has closed by the time the result line arrives.
        assertFalse(dialog.isShowing());

        // nothing enrolled: the notice shows too, and cancelling the request answers it
        fingerprints.setDefaultFingerprints(0);
        platform.command("fingerprint 1 Confirm again");
        // Passing the previous dialog skips it by identity, so this waits for the new one.
        MaterialDialog again = dialogAfter(dialog);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The notice is the dialog shown just before the request's own, second to last in the
        // list.
        MaterialDialog notice = (MaterialDialog) shown.get(shown.size() - 2);
        assertEquals(app.getString(R.string.no_fingerprint_registered), notice.getContentView().getText().toString());
        again.getActionButton(DialogAction.NEGATIVE).performClick();
        // Cancelling with the negative button answers request 3 with status=3.
        platform.awaitLine("RECEIVED 36 FINGERPRINT_RESULT request=3 status=3");
    }

    @Test
    public void notificationListAfterATapAndCancelAll() throws Exception {
        NuboClientActivity session = session("bo@example.com");
        platform.command("notify com.android.email Mail|1 new message");
        platform.command("notify com.android.calendar Meeting|at ten");
        await(() -> session.notificationAdapter.getCount() == 2);
        ListView list = session.notificationList;
        int[] at = new int[2];
        tap(session, R.id.button_notification);
        // The second row, the calendar notification, is tapped.
        View row = await(() -> list.getChildAt(1));
        row.getLocationOnScreen(at);
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10));
        platform.awaitLine("RECEIVED 23 NOTIFICATION_OPEN pid=1001 package=com.android.calendar");
        // shown again, a touch on the divider below the first row opens nothing
        tap(session, R.id.button_notification);
        View first = await(() -> list.getChildAt(0));
        first.getLocationOnScreen(at);
        // The gap between the first row's bottom and the second row's top is the divider.
        assertTrue(list.getChildAt(1).getTop() > first.getBottom());
        // The touch lands first.getHeight() below the row's top, on its bottom edge in screen
        // coordinates, inside that gap.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + first.getHeight()));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at[0] + 10, at[1] + first.getHeight()));
        // The list staying visible shows that nothing was opened.
        assertEquals(View.VISIBLE, list.getVisibility());

        platform.command("cancel-all com.android.email");
        // cancel-all for the email package leaves only the calendar entry.
        await(() -> session.notificationAdapter.getCount() == 1);
    }

    @Test
    public void downloadedWallpapersKeepTheGraphicsBitmap() throws Exception {
        // a screen showing the first graphic wallpaper, which the session starts with
        android.graphics.drawable.BitmapDrawable graphic = (android.graphics.drawable.BitmapDrawable)
                RuntimeEnvironment.getApplication().getDrawable(R.drawable.wallpaper_graphic_1);
        NuboClientActivity session = session("cy@example.com");
        for (String rgb : new String[] { "ff0000", "0000ff" }) {
            platform.command("wallpaper -1 -1 /wallpapers/" + rgb + ".png");
            // Each downloaded PNG is one solid colour, so pixel (5,5) must equal the opaque form
            // of its RGB; "ff0000", for example, gives 0xffff0000.
            await(() -> ((android.graphics.drawable.BitmapDrawable) session.mainView.getBackground()).getBitmap()
                    .getPixel(5, 5) == (0xff000000 | Integer.parseInt(rgb, 16)));
        }
        // Replacing the background twice must leave the resource's own bitmap, fetched before the
        // session started, unrecycled.
        assertFalse(graphic.getBitmap().isRecycled());
    }

    @Test
    public void orphanPopupFrameWhileMarkedAndSurfaceAfterTheScreen() throws Exception {
        NuboClientActivity session = session("dan@example.com");
        platform.command("popup 9");   // its parent is not on the stack
        // The popup still becomes window entry 2.
        await(() -> session.windowStack.getWindowEntry(2) != null);

        // the frame waits for the window's surface while the window is marked not ready
        InputPanel view = (InputPanel) session.windowStack.getWindowEntry(1).window.getInputView();
        // Captures any exception thrown on the drawing thread, since an uncaught one there would
        // not fail the test on its own.
        Throwable[] failed = new Throwable[1];
        Thread frame = new Thread(view::drawFrame);
        frame.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        frame.start();
        // A TIMED_WAITING state shows drawFrame is waiting for the surface; only then is the
        // window marked not ready.
        while (frame.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        view.setIsReady(false);
        // join returning with no captured exception shows drawFrame left its wait without failing.
        frame.join();
        assertEquals(null, failed[0]);

        // the system destroys the surface after the session screen is gone
        platform.command("surface");
        RemoteSurfaceView surface = await(() -> SurfaceManager.getInstance().getSurfaceMap(1001).get(7L));
        // Screens.close ends the session screen first, so surfaceDestroyed runs after it is gone
        // and must not throw.
        Screens.close();
        surface.surfaceDestroyed(surface.holder);
    }

    /** The material dialog shown after previous, once there is one. */
    static MaterialDialog dialogAfter(Dialog previous) {
        // await keeps polling while this returns null.
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The comparison is by identity, so the dialog passed in is skipped even while it is
            // still the latest.
            return d instanceof MaterialDialog && d != previous ? (MaterialDialog) d : null;
        });
    }
}
