package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.session.NuboParams;

import com.taldalio.api.ClientApp;
import com.taldalio.login.LoginController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app under Robolectric as a user does: starts it from its launcher intent, brings up
 * each screen it starts, types, taps, and waits for the management calls' replies (their threads
 * post to the main looper, which runs here only while waiting).
 */
public final class Screens {
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private static final Set<String> shown = new HashSet<>();

    private Screens() {
    }

    /**
     * Forgets the singletons a previous test left (Robolectric keeps static fields), gives the
     * device an id (ANDROID_ID) and points the management URL setting at url, as a fresh install
     * configured for it.
     */
    public static void reset(String url) throws ReflectiveOperationException {
        close();
        shown.clear();
        ClientApp.instance = null;
        NuboParams.instance = null;
        Field controller = LoginController.class.getDeclaredField("instance");
        controller.setAccessible(true);
        controller.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d0c0ffee01");
        app.getSharedPreferences("login_details", Context.MODE_PRIVATE).edit().putString("PREF_MGMT_IP", url).commit();
    }

    /**
     * Ends the screens brought up so far, as leaving the app does, so that none of their timers
     * posts into a later test.
     */
    public static void close() {
        for (ActivityController<?> controller : controllers.values()) {
            controller.close();
        }
        controllers.clear();
    }

    /** Starts the app from its launcher intent, as the home screen does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shown.clear();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * The next intent the app starts, waiting up to 15 s of real time for it. Another start of a
     * screen already brought up since the app's launch is passed over: the app's validation can
     * run twice at once (a screen's polling and its own call), and each run starts its screen.
     */
    public static Intent nextIntent() {
        return take(null);
    }

    /** The next screen the app starts, checking it is the expected one, without bringing it up. */
    public static Intent started(Class<? extends Activity> expected) {
        Intent intent = take(expected);
        if (intent.getComponent() == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", the app started " + intent);
        }
        return intent;
    }

    /** Brings up the next screen the app starts, checking it is the expected one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        return (T) open(started(expected));
    }

    private static Intent take(Class<?> expected) {
        while (true) {
            Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (!shown.contains(name) || (expected != null && expected.getName().equals(name))) {
                return intent;
            }
        }
    }

    /** Creates, starts, resumes and shows the activity an intent names. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<?> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(controller.get(), controller);
            shown.add(cls.getName());
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the screen to the background and brings it back, as switching apps does. */
    public static void resume(Activity a) {
        controllers.get(a).pause().resume();
    }

    /** Sends the screen to the background. */
    public static void pause(Activity a) {
        controllers.get(a).pause();
    }

    /**
     * Runs the main looper, 100 ms of its clock per turn, until the supplier gives a value other
     * than null or false; fails after 15 s of real time.
     */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types text into a field. */
    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps a view. */
    public static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the keypad buttons named prefix + digit, one per digit. */
    public static void keypad(Activity a, String prefix, String digits) throws ReflectiveOperationException {
        for (char c : digits.toCharArray()) {
            tap(a, com.taldalio.login.R.id.class.getField(prefix + c).getInt(null));
        }
    }

    /** The texts the screen shows (shown text views and buttons), in layout order. */
    public static List<String> texts(Activity a) {
        List<String> texts = new ArrayList<>();
        collect(a.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
