/*
 * Drives the login screens from a fresh install through greeting, e-mail, player and SMS
 * activation to the outcomes the management server's validation chooses. mgmt is the server each
 * install points at; other is a second server used as the target of a redirect or of a changed
 * management URL. activate combines greeting, the e-mail form and opening the mailed link, so
 * later tests can start from an activated device and then change server settings before
 * relaunching.
 */
package com.taldalio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.next;
import static testutil.Screens.tap;
import static testutil.Screens.texts;
import static testutil.Screens.type;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import app.session.NuboParams;

import com.taldalio.client.Mgmt;
import com.taldalio.util.JobListTextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testutil.MgmtStandIn;
import testutil.Screens;

/** The start, activation by e-mail, player or SMS, and validation's outcomes. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobsTest {
    static MgmtStandIn mgmt;
    /**
     * Second server that no install points at until a test redirects to it or types its URL.
     */
    static MgmtStandIn other;

    @BeforeClass
    public static void startStandIns() throws Exception {
        mgmt = new MgmtStandIn();
        other = new MgmtStandIn();
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        mgmt.close();
        other.close();
    }

    @Before
    public void freshInstall() throws Exception {
        // Each test starts as a new device pointed at mgmt, so greeting() shows the greeting
        // rather than a later screen.
        Screens.reset(mgmt.url);
    }

    /** Starts the app: MainActivity, the splash, then (on a new device) the greeting. */
    static GreetingActivity greeting() {
        Screens.launch();
        next(WelcomeScreen.class);
        return next(GreetingActivity.class);
    }

    /** The URL in the stand-in's last printed line that contains text. */
    static String link(MgmtStandIn server, String text) throws InterruptedException {
        String line = server.awaitLine(text);
        // Takes everything from the first "http" to the line's end; a line without it makes
        // indexOf return -1 and substring throw.
        return line.substring(line.indexOf("http"));
    }

    /**
     * Activates this device as the existing user email (after the admin's settings), opening the
     * mailed link, and returns the screen validation then chooses.
     */
    static <T extends Activity> T activate(MgmtStandIn server, String email, Class<T> expected, String... settings)
            throws Exception {
        // settings go to admin before the greeting is tapped, so validation after the link already
        // sees them; with none, only the user is set up.
        server.admin(email, settings);
        tap(greeting(), R.id.existingUserBtn);
        ExistingUserActivation form = next(ExistingUserActivation.class);
        type(form, R.id.nuWorkEmail, email);
        tap(form, R.id.nbSendButton);
        next(ActivationLink.class);
        server.get(link(server, "EMAIL " + email + " activation link:"));
        return next(expected);
    }

    @Test
    public void firstStartShowsGreeting() {
        assertTrue(greeting().findViewById(R.id.existingUserBtn).isShown());
    }

    @Test
    public void existingUserActivatesByMailedLink() throws Exception {
        mgmt.admin("anna@example.com", "firstName", "Anna");
        tap(greeting(), R.id.existingUserBtn);
        ExistingUserActivation form = next(ExistingUserActivation.class);
        tap(form, R.id.nbSendButton);
        // Sending with the field empty shows the emptyField message and stays on the form.
        assertEquals(form.getString(R.string.emptyField), form.noEmailText.getText().toString());
        type(form, R.id.nuWorkEmail, "anna@example");
        tap(form, R.id.nbSendButton);
        // An address without a dot in its domain is rejected with invalidEmail.
        assertEquals(form.getString(R.string.invalidEmail), form.noEmailText.getText().toString());
        type(form, R.id.nuWorkEmail, "anna@example.com");
        tap(form, R.id.nbSendButton);
        ActivationLink waiting = next(ActivationLink.class);
        assertTrue(texts(waiting).contains("anna@example.com"));
        // The link is opened while the waiting screen is paused; await then polls until the app
        // has started the next activity.
        Screens.pause(waiting);
        mgmt.get(link(mgmt, "EMAIL anna@example.com activation link:"));
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        Screens.resume(waiting);
        next(SelectPasscode.class);
    }

    @Test
    public void createPlayerSendsUnknownJobTitle() throws Exception {
        tap(greeting(), R.id.createPlayerBtn);
        CreatePlayer form = next(CreatePlayer.class);
        JobListTextView job = form.findViewById(R.id.jobTitle);
        type(form, R.id.jobTitle, "Dev");
        // Typing "Dev" fetches job suggestions in the background, so this polls until the adapter
        // holds at least one item.
        ListAdapter suggestions = Screens.await(() -> job.getAdapter().getCount() > 0 ? job.getAdapter() : null);
        assertEquals("Developer", suggestions.getItem(0));
        type(form, R.id.firstName, "Ben");
        type(form, R.id.lastName, "Cole");
        type(form, R.id.jobTitle, "Juggler");
        type(form, R.id.workEmail, "ben@example.com");
        tap(form, R.id.createPlayerButton);
        // A job title not in the suggestions list is still sent, and mgmt prints it as unknown.
        mgmt.awaitLine("unknown job title: Juggler");
        ActivationLink waiting = next(ActivationLink.class);
        assertTrue(texts(waiting).contains("ben@example.com"));
        // A created player's mail line differs from an existing user's, reading welcome and
        // activation link.
        mgmt.get(link(mgmt, "EMAIL ben@example.com welcome and activation link:"));
        next(SelectPasscode.class);
    }

    @Test
    public void smsActivationByPrintedCode() throws Exception {
        mgmt.admin("447911123456@example.com", "firstName", "Cara");
        GreetingActivity greeting = greeting();
        // The flags are set after the greeting shows but before its button is tapped, so the tap
        // leads to SMSUserActivation rather than the e-mail form.
        NuboParams.getInstance().smsActivation = true;
        NuboParams.getInstance().defaultDomain = "example.com";
        tap(greeting, R.id.existingUserBtn);
        SMSUserActivation phone = next(SMSUserActivation.class);
        type(phone, R.id.smsCountryCode, "44");
        type(phone, R.id.smsPhoneNumber, "07911123456");
        tap(phone, R.id.nbSendButton);
        SMSEnterCode enter = next(SMSEnterCode.class);
        // Keeps the text after the last ": " on the printed line, which is the code; the local
        // number's leading 0 is dropped after the country code 44.
        String code = mgmt.awaitLine("SMS +447911123456 activation code").replaceAll(".*: ", "");
        // The wrong code is chosen to differ from the printed one, so the first attempt always
        // fails.
        enterCode(enter, code.equals("00000") ? "11111" : "00000");
        // The send button is disabled while a code is checked; once enabled again, the error text
        // must show.
        Screens.await(() -> enter.sendButton.isEnabled());
        assertEquals(enter.getString(R.string.invalidPhoneNumber), enter.errorText.getText().toString());
        enterCode(enter, code);
        next(ActivationLink.class);
        next(SelectPasscode.class);
    }

    static void enterCode(SMSEnterCode screen, String code) {
        for (int i = 0; i < 5; i++) {
            // Fills the five single-digit fields in order; a code shorter than five characters
            // would make substring throw.
            screen.digitFields[i].setText(code.substring(i, i + 1));
        }
    }

    @Test
    public void validationOutcomesReachTheirScreens() throws Exception {
        activate(mgmt, "dora@example.com", SelectPasscode.class);
        // Each relaunch validates the already activated device again, and the admin settings
        // choose which outcome it reaches.
        mgmt.admin("dora@example.com", "versionTooOld", "true");
        Screens.launch();
        next(WelcomeScreen.class);
        Dialog update = Screens.await(() -> ShadowDialog.getLatestDialog());
        assertTrue(update.isShowing() && update.findViewById(R.id.okDialogBtn) != null);
        // versionTooOld is switched off in the same call that turns activationExpired on, so only
        // the new outcome applies.
        mgmt.admin("dora@example.com", "versionTooOld", "false", "activationExpired", "true");
        Screens.launch();
        next(WelcomeScreen.class);
        next(ActivationExpired.class);
        mgmt.admin("dora@example.com", "activationExpired", "false", "redirectTo", other.url);
        Screens.launch();
        next(WelcomeScreen.class);
        next(ActivationExpired.class);
        // After the redirect, validation is sent to other, and the stored management URL becomes
        // other's URL.
        other.awaitLine("REQUEST GET /validate");
        assertEquals(other.url, NuboParams.getInstance().getMgmtUrl());
    }

    @Test
    public void mgmtScreenChangesUrlAndErrorRetryValidates() throws Exception {
        GreetingActivity greeting = greeting();
        // A touch down on the greeting image opens the management URL screen.
        greeting.findViewById(R.id.greetingIV).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Mgmt screen = next(Mgmt.class);
        assertTrue(texts(screen).contains(mgmt.url));
        type(screen, R.id.mgmtServerET, other.url);
        // Pausing the screen saves the typed URL and returns to the greeting.
        Screens.pause(screen);
        next(GreetingActivity.class);
        assertEquals(other.url, NuboParams.getInstance().getMgmtUrl());

        // The reset points the install back at mgmt before activating, since the previous step
        // left it on other.
        Screens.reset(mgmt.url);
        activate(mgmt, "emil@example.com", SelectPasscode.class);
        // A null email makes data center unavailability apply to every user, so this relaunch ends
        // in ErrorActivity.
        mgmt.admin(null, "dataCenterUnavailable", "true");
        Screens.launch();
        next(WelcomeScreen.class);
        ErrorActivity error = next(ErrorActivity.class);
        assertTrue(texts(error).contains("data center unavailable"));
        mgmt.admin(null, "dataCenterUnavailable", "false");
        // The retry validates again, and with the flag cleared it reaches SelectPasscode.
        tap(error, R.id.errorTryAgainBtn);
        next(SelectPasscode.class);
    }

    @Test
    public void startWhileActivationPendingShowsTheLinkScreen() throws Exception {
        // Only the user is set up, and the mailed link is never opened, so the activation stays
        // pending.
        mgmt.admin("finn@example.com");
        tap(greeting(), R.id.existingUserBtn);
        ExistingUserActivation form = next(ExistingUserActivation.class);
        type(form, R.id.nuWorkEmail, "finn@example.com");
        tap(form, R.id.nbSendButton);
        next(ActivationLink.class);
        // A relaunch while the link is still unopened goes back to the link screen instead of the
        // greeting.
        Screens.launch();
        next(WelcomeScreen.class);
        next(ActivationLink.class);
    }
}
