package com.taldalio.login;

import static com.taldalio.login.ActivationJobsTest.activate;
import static com.taldalio.login.ActivationJobsTest.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.await;
import static testutil.Screens.keypad;
import static testutil.Screens.next;
import static testutil.Screens.tap;
import static testutil.Screens.texts;
import static testutil.Screens.type;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.session.NuboParams;

import com.google.common.io.BaseEncoding;
import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import testutil.AndroidKeyStoreStandIn;
import testutil.MgmtStandIn;
import testutil.Screens;

/** The login factors and the screens around them. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    static MgmtStandIn mgmt;

    @BeforeClass
    public static void startStandIn() throws Exception {
        mgmt = new MgmtStandIn();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        mgmt.close();
    }

    @Before
    public void freshInstall() throws Exception {
        Screens.reset(mgmt.url);
    }

    @After
    public void leave() {
        // Runs after every test, whether it passed or failed.
        Screens.close();
    }

    /** Login is over: the app starts the session screen (which these tests do not run). */
    static void sessionStarts() {
        // Only checks that the session activity was started; nothing in it runs, so a test must
        // relaunch to go on.
        Screens.started(NuboClientActivity.class);
    }

    /** Starts the app again on this device and returns the screen validation picks. */
    static <T extends Activity> T relaunch(Class<T> expected) {
        // WelcomeScreen always comes first on a launch here; the screen after it is the one
        // validation chose.
        Screens.launch();
        next(WelcomeScreen.class);
        return next(expected);
    }

    /** Activates email, sets the passcode 135790 and starts the app again: its passcode screen. */
    static EnterPasscode passcodeUser(String email, String... settings) throws Exception {
        SelectPasscode select = activate(mgmt, email, SelectPasscode.class, settings);
        // Done twice, once to choose the passcode and once to confirm it; a different second entry
        // sends the screen back to choosing.
        for (int i = 0; i < 2; i++) {
            keypad(select, "selectPasscode", "135790");
            tap(select, R.id.spPasscodeOK);
        }
        sessionStarts();
        return relaunch(EnterPasscode.class);
    }

    /**
     * Types the digits on the keypad and presses OK; the caller awaits whatever follows, whether a
     * new screen, an error text or a lock.
     */
    static void enterPasscode(EnterPasscode screen, String passcode) throws Exception {
        keypad(screen, "passcode", passcode);
        tap(screen, R.id.epPasscodeOK);
    }

    @Test
    public void passcodeIsSetThenChecksAndLocks() throws Exception {
        SelectPasscode select = activate(mgmt, "fay@example.com", SelectPasscode.class);
        keypad(select, "selectPasscode", "135790");
        tap(select, R.id.spPasscodeOK);
        // A confirmation that differs from the first entry must return the screen to its first
        // prompt with the entry layout shown, instead of starting the session.
        keypad(select, "selectPasscode", "135791");
        tap(select, R.id.spPasscodeOK);
        assertEquals(View.VISIBLE, select.passcodeEntryLayout.getVisibility());
        assertEquals(select.getString(R.string.selectPasscode), select.enterPasscodeText.getText().toString());
        for (int i = 0; i < 2; i++) {
            keypad(select, "selectPasscode", "135790");
            tap(select, R.id.spPasscodeOK);
        }
        sessionStarts();

        EnterPasscode enter = relaunch(EnterPasscode.class);
        // After a wrong passcode the test waits until OK is clickable again, which marks that the
        // check has answered, before it reads the error text.
        enterPasscode(enter, "246802");
        await(() -> enter.okButton.isClickable());
        assertTrue(texts(enter).contains("Wrong passcode. Try again."));
        enterPasscode(enter, "135790");
        sessionStarts();

        EnterPasscode again = relaunch(EnterPasscode.class);
        // Two wrong passcodes, each awaited so the tries are counted one at a time; the third
        // wrong one in this launch leads to PasswordLock.
        for (int i = 0; i < 2; i++) {
            enterPasscode(again, "246802");
            await(() -> again.okButton.isClickable());
        }
        enterPasscode(again, "246802");
        PasswordLock lock = next(PasswordLock.class);
        // Reaching the lock mails an unlock link by itself; resend shows a dialog and mails a
        // second link, so the test waits for the line twice.
        mgmt.awaitLine("EMAIL fay@example.com unlock link:");
        tap(lock, R.id.resendBtn);
        assertTrue(await(ShadowDialog::getLatestDialog).isShowing());
        mgmt.awaitLine("EMAIL fay@example.com unlock link:");
    }

    @Test
    public void passwordRulesLoginAndExpiry() throws Exception {
        // These settings make activation end on EnterPassword, with a minimum length of 8.
        EnterPassword screen = activate(mgmt, "gus@example.com", EnterPassword.class,
                "passcodeType", "1", "passcodeMinChars", "8");
        // Each input breaks one rule in turn: shorter than 8, longer than the 12 the message
        // names, no digit, no lower-case letter, no upper-case letter, no symbol; the expected
        // texts fill the N1 placeholder with the limit.
        String[][] rules = { { "Ab1!", screen.getString(R.string.passwordErr0).replace("N1", "8") },
                { "Abcdefghijk1!", screen.getString(R.string.passwordErr1).replace("N1", "12") },
                { "Abcdefgh!", screen.getString(R.string.passwordErr2) },
                { "abcdefg1!", screen.getString(R.string.passwordErr3) },
                { "ABCDEFG1!", screen.getString(R.string.passwordErr4) },
                { "Abcdefg12", screen.getString(R.string.passwordErr5) } };
        for (String[] rule : rules) {
            type(screen, R.id.passwordValue, rule[0]);
            tap(screen, R.id.enterPasswordButton);
            // The input serves as the assertion message, so a failure names the rule whose text
            // was wrong.
            assertEquals(rule[0], rule[1], screen.errorText.getText().toString());
        }
        // Abcdef1! has eight characters with upper and lower case, a digit and a symbol; it is
        // typed twice, to choose it and then confirm it.
        for (int i = 0; i < 2; i++) {
            type(screen, R.id.passwordValue, "Abcdef1!");
            tap(screen, R.id.enterPasswordButton);
        }
        sessionStarts();

        EnterPassword login = relaunch(EnterPassword.class);
        type(login, R.id.passwordValue, "Abcdef1!");
        tap(login, R.id.enterPasswordButton);
        sessionStarts();

        // The admin change shows at the next login: the right password is accepted, but the screen
        // turns to choosing a new one, as newPasscodeMode and the expired layout show.
        mgmt.admin("gus@example.com", "passcodeExpired", "true");
        EnterPassword expired = relaunch(EnterPassword.class);
        type(expired, R.id.passwordValue, "Abcdef1!");
        tap(expired, R.id.enterPasswordButton);
        await(() -> expired.newPasscodeMode);
        assertEquals(View.VISIBLE, expired.expiredLayout.getVisibility());
        // The new password is entered and confirmed like the first one, and then the session
        // starts.
        for (int i = 0; i < 2; i++) {
            type(expired, R.id.passwordValue, "Bcdefg2@");
            tap(expired, R.id.enterPasswordButton);
        }
        sessionStarts();
    }

    @Test
    public void forgotPasscodeResetsByMailedLink() throws Exception {
        EnterPasscode enter = passcodeUser("hal@example.com");
        tap(enter, R.id.forgetPassCode);
        tap(next(ForgotPasscode.class), R.id.fpButtonOK);
        ResetPasscodePending pending = next(ResetPasscodePending.class);
        assertTrue(texts(pending).contains("hal@example.com"));
        tap(pending, R.id.resetPasscodeCancelBtnBtn);
        mgmt.awaitLine("EVENT reset cancelled");
        EnterPasscode back = next(EnterPasscode.class);

        tap(back, R.id.forgetPassCode);
        tap(next(ForgotPasscode.class), R.id.fpButtonOK);
        ResetPasscodePending waiting = next(ResetPasscodePending.class);
        // The reset link is opened while the pending screen is paused; the test waits until the
        // app has started some activity, then resumes the pending screen, which must go on to
        // SelectPasscode.
        Screens.pause(waiting);
        mgmt.get(link(mgmt, "EMAIL hal@example.com passcode reset link:"));
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        Screens.resume(waiting);
        next(SelectPasscode.class);
    }

    @Test
    public void smsOtpCountsDownAndChecksCodes() throws Exception {
        // The named values give a 45-second code timeout, two tries and the phone number the code
        // is sent to.
        String[] sms = { "clientauthtype", "2", "secondauthmethod", "2", "otptype", "1", "secondFactorAuthType", "otp",
                "otpTimeout", "45", "otpMaxTries", "2", "phoneNumber", "+447911123457" };
        OTPForm otp = activate(mgmt, "ida@example.com", OTPForm.class, sms);
        String code = mgmt.awaitLine("OTP code for ida@example.com:").replaceAll(".*: ", "");
        await(() -> otp.timeOutText.getVisibility() == View.VISIBLE);
        // Only the digits of the countdown label are kept, so a label holding 42 parses as 42;
        // with otpTimeout 45 the value must lie in 1..45.
        int left = Integer.parseInt(otp.timeOutText.getText().toString().replaceAll("\\D", ""));
        assertTrue(left > 0 && left <= 45);
        type(otp, R.id.otpValue, code.equals("000000") ? "111111" : "000000");
        tap(otp, R.id.otpButton);
        await(() -> otp.errorText.getVisibility() == View.VISIBLE);
        // After one wrong code, with otpMaxTries 2, the message must show 1 in place of &1.
        assertEquals(otp.getString(R.string.wrongOtpCode).replace("&1", "1"), otp.errorText.getText().toString());
        type(otp, R.id.otpValue, code);
        tap(otp, R.id.otpButton);
        sessionStarts();

        OTPForm again = relaunch(OTPForm.class);
        // A relaunch sends a fresh code; two wrong entries use up both tries, and the app then
        // shows a dialog with a cancel button.
        String second = mgmt.awaitLine("OTP code for ida@example.com:").replaceAll(".*: ", "");
        for (int i = 0; i < 2; i++) {
            // Each try waits for the button to become clickable, so the second entry is not typed
            // while the first is still being checked.
            await(() -> again.otpButton.isClickable());
            type(again, R.id.otpValue, second.equals("000000") ? "111111" : "000000");
            tap(again, R.id.otpButton);
        }
        Dialog security = await(ShadowDialog::getLatestDialog);
        assertTrue(security.isShowing() && security.findViewById(R.id.cancelDialogBtn) != null);
    }

    @Test
    public void totpSecretRegisteredThenCodeLogsIn() throws Exception {
        OTPForm otp = activate(mgmt, "jo@example.com", OTPForm.class, "clientauthtype", "2", "secondauthmethod", "2");
        // With no secret yet, activation hands out an otpauth intent whose secret query parameter
        // is base32; the test plays the authenticator app with it.
        Intent authenticator = Screens.nextIntent();
        assertEquals("otpauth", authenticator.getData().getScheme());
        mgmt.awaitLine("EVENT TOTP secret registered for jo@example.com");
        type(otp, R.id.otpValue, totp(authenticator.getData().getQueryParameter("secret")));
        tap(otp, R.id.otpButton);
        sessionStarts();
    }

    /** RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits), as an authenticator app makes it. */
    static String totp(String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(BaseEncoding.base32().decode(secret), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        int offset = h[19] & 15;
        return String.format("%06d", (ByteBuffer.wrap(h, offset, 4).getInt() & 0x7fffffff) % 1000000);
    }

    /** The fingerprint sensor: keeps the prompt's request until the test puts a finger on it. */
    @Implements(BiometricPrompt.class)
    public static class Sensor {
        /**
         * Static because Robolectric makes a shadow for each prompt object while touch is called
         * on the class; each authenticate call replaces the arguments of the one before it.
         */
        static BiometricPrompt.CryptoObject crypto;
        static Executor executor;
        static BiometricPrompt.AuthenticationCallback callback;

        /**
         * Stands in for the real prompt: nothing is shown, the cancellation signal is not used and
         * no result arrives until touch.
         */
        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject cryptoObject, CancellationSignal cancel,
                Executor promptExecutor, BiometricPrompt.AuthenticationCallback promptCallback) {
            crypto = cryptoObject;
            executor = promptExecutor;
            callback = promptCallback;
        }

        /** A recognised finger: the prompt's callback gets the unlocked cipher. */
        static void touch() {
            // Waits until the app has called authenticate, then clears the callback so that a
            // later touch waits for the next prompt instead of answering this one again.
            BiometricPrompt.AuthenticationCallback cb = await(() -> callback);
            callback = null;
            // The success is posted on the prompt's own executor, with a result built by
            // reflection around the stored crypto object, so the app gets back the cipher it asked
            // to unlock.
            executor.execute(() -> cb.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                    BiometricPrompt.AuthenticationResult.class,
                    ReflectionHelpers.ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                    ReflectionHelpers.ClassParameter.from(int.class, 2))));
        }
    }

    @Test
    @Config(shadows = Sensor.class)
    public void biometricTokenRegisteredThenChecked() throws Exception {
        // Installed before activation, so that the AndroidKeyStore type, which this test later
        // loads itself, is present under Robolectric.
        AndroidKeyStoreStandIn.install();
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(BiometricManager.class));
        // The shadowed BiometricManager reports that it can authenticate, so the app goes on to
        // the fingerprint prompt.
        sensor.setCanAuthenticate(true);
        activate(mgmt, "pia@example.com", BiometricLogin.class, "clientauthtype", "2", "secondauthmethod", "1");
        Sensor.touch();
        sessionStarts();
        mgmt.awaitLine("EVENT biometric token registered for device");
        relaunch(BiometricLogin.class);
        Sensor.touch();
        sessionStarts();

        // a new enrollment invalidates the key (the cipher cannot init with it): retry shows and
        // leads to the reset
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before entries can be read or set.
        keys.load(null);
        keys.setKeyEntry("NuboBiometric", new SecretKeySpec(new byte[5], "AES"), null, null);
        BiometricLogin invalid = relaunch(BiometricLogin.class);
        assertEquals(View.VISIBLE, invalid.retryButton.getVisibility());
        tap(invalid, R.id.fingerprint_retry);
        next(ForgotPasscode.class);

        // With no biometric enrolled, a launch shows the security dialog, and its OK opens the
        // system security settings.
        sensor.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        BiometricLogin enrol = relaunch(BiometricLogin.class);
        assertTrue(enrol.securityDialog.isShowing());
        enrol.securityDialog.findViewById(R.id.okDialogBtn).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, Screens.nextIntent().getAction());
    }

    @Test
    public void signInWhenServerRequiresIt() throws Exception {
        // These settings make activation stop at SignIn, which checks the user name and password
        // against accountPassword.
        SignIn form = activate(mgmt, "kim@example.com", SignIn.class,
                "authenticationRequired", "true", "accountPassword", "open sesame");
        type(form, R.id.signInUserName, "kim");
        type(form, R.id.signInPassword, "wrong");
        tap(form, R.id.signInButton);
        // A wrong password brings the form back for another try; the right one moves on to
        // choosing a passcode.
        await(() -> form.formLayout.getVisibility() == View.VISIBLE);
        type(form, R.id.signInPassword, "open sesame");
        tap(form, R.id.signInButton);
        next(SelectPasscode.class);
    }

    @Test
    public void disabledUserOrDeviceAndVersionUpdate() throws Exception {
        // The admin name and address set at activation are the ones the disabled messages name.
        EnterPasscode enter = passcodeUser("lea@example.com", "adminName", "Dana Admin", "adminEmail", "dana@example.com");
        // Changed while the passcode screen is already open: the next check, not the next launch,
        // reports the disabled device.
        mgmt.admin("lea@example.com", "deviceDisabled", "true");
        enterPasscode(enter, "135790");
        DisableUserDevice device = next(DisableUserDevice.class);
        assertTrue(texts(device).contains("This device has been disabled. Please contact Dana Admin (dana@example.com)."));
        // Switching from a disabled device to a disabled user changes the message to the account
        // one at the next launch.
        mgmt.admin("lea@example.com", "deviceDisabled", "false", "userDisabled", "true");
        DisableUserDevice user = relaunch(DisableUserDevice.class);
        assertTrue(texts(user).contains("Your account at example.com has been disabled. Please contact Dana Admin (dana@example.com)."));

        // With versionTooOld the welcome screen shows an update dialog, and its OK opens the store
        // page for this package.
        mgmt.admin("lea@example.com", "userDisabled", "false", "versionTooOld", "true");
        Screens.launch();
        next(WelcomeScreen.class);
        Dialog update = await(ShadowDialog::getLatestDialog);
        update.findViewById(R.id.okDialogBtn).performClick();
        assertEquals("market://details?id=com.taldalio.login", Screens.nextIntent().getDataString());
    }

    @Test
    public void closeOtherSessionsProceedsToSession() throws Exception {
        EnterPasscode enter = passcodeUser("max@example.com");
        String other = "other-device-of-max";
        JSONObject key = new JSONObject(mgmt.get("/activate?email=max@example.com&deviceid=" + other));
        mgmt.get(link(mgmt, "EMAIL max@example.com activation link:"));
        JSONObject validation = new JSONObject(mgmt.get("/validate?deviceid=" + other + "&activationKey="
                + key.getString("activationKey")));
        String loginToken = validation.getString("loginToken");
        mgmt.get("/checkPasscode?loginToken=" + loginToken + "&passcode=135790");
        assertEquals(1, new JSONObject(mgmt.get("/startSession?loginToken=" + loginToken)).getInt("status"));
        enterPasscode(enter, "135790");
        sessionStarts();
        // NuboClientActivity.startSession opens ActiveSession when /startSession answers 3 (active elsewhere).
        ActiveSession active = (ActiveSession) Screens.open(new Intent(enter, ActiveSession.class));
        tap(active, R.id.closeSessBtn);
        mgmt.awaitLine("EVENT session ended (closed from another device): max@example.com device " + other);
        sessionStarts();
    }

    @Test
    public void settingsLogoutUrlAndAbout() throws Exception {
        EnterPasscode enter = passcodeUser("ned@example.com");
        // The menu's about button opens SettingsActivity; about, logout and the url are its
        // preferences, which the test clicks on the fragment directly.
        tap(enter, R.id.open_menu_btn);
        tap(enter, R.id.about_btn);
        SettingsActivity settings = next(SettingsActivity.class);
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings);
        prefs.findPreference("about").performClick();
        AboutDevice about = next(AboutDevice.class);
        assertTrue(texts(about).contains(NuboParams.getInstance().getDeviceId()));
        prefs.findPreference("logout").performClick();
        Screens.started(WelcomeScreen.class);
        assertEquals("", NuboParams.getInstance().loginToken);
        mgmt.awaitLine("EVENT logged out: ned@example.com");
        EditTextPreference url = prefs.findPreference("management_url");
        // Calling the change listener, as saving the field would, must update the management url
        // at once.
        url.callChangeListener("http://127.0.0.1:9");
        assertEquals("http://127.0.0.1:9", NuboParams.getInstance().getMgmtUrl());
    }

    @Test
    public void serviceCallsReachTheStandIn() throws Exception {
        // The calls run against the state passcodeUser left, passcode 135790, which setPasscode
        // then changes to 246813.
        passcodeUser("ola@example.com");
        assertEquals(1, service(cb -> ClientApp.Service.checkPasscode(cb, "135790")).getInt("status"));
        assertEquals(1, service(cb -> ClientApp.Service.setPasscode(cb, "135790", "246813")).getInt("status"));
        assertEquals(1, service(cb -> ClientApp.Service.checkBiometric("bio-token-1", cb)).getInt("status"));
        assertEquals(0, service(ClientApp.Service::resendOtpCode).getInt("status"));
        assertEquals("no TOTP secret is registered",
                service(cb -> ClientApp.Service.checkOtpAuth(cb, "000000")).getString("message"));
        // expireTokens 1 makes the next call meet an expired token, so it must re-validate and
        // still return its own reply.
        mgmt.admin("ola@example.com", "expireTokens", "1");
        assertEquals("fido state", service(ClientApp.Service::checkFidoAuth).getString("message"));
        // repeated after re-validation, a call sends its body again
        mgmt.admin("ola@example.com", "expireTokens", "1");
        JSONObject body = new JSONObject().put("challenge", "ola-reg");
        assertEquals(1, service(cb -> ClientApp.Service.checkFidoAuth(cb, "reg", "hash-1", body)).getInt("status"));
        assertTrue(mgmt.get("/admin/state").contains("ola-reg"));
        assertEquals(1, service(cb -> ClientApp.Service.reregisterFidoAuth(cb, "ola-fido")).getInt("status"));
        assertEquals("passcode cleared", service(ClientApp.Service::resetPasscodeWipe).getString("message"));
        // re-validation refused: the call fails with null instead of passing on the re-validation's reply
        mgmt.admin("ola@example.com", "expireTokens", "1", "deviceDisabled", "true");
        AtomicReference<String> refused = new AtomicReference<>();
        // The reply passes through String.valueOf, so a null reply is stored as the text null;
        // service() could not tell a null reply from no reply yet.
        ClientApp.Service.checkPasscode(r -> refused.set(String.valueOf(r)), "246813");
        assertEquals("null", await(refused::get));
    }

    /**
     * Lets each test pass a ClientApp.Service call as a lambda that takes the callback.
     */
    interface Call {
        void with(ClientApp.ServiceCallback callback);
    }

    /**
     * Turns a callback call into a blocking one: the callback stores the reply and await returns
     * it once it is set; a null reply looks the same as no reply.
     */
    static JSONObject service(Call call) {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        call.with(reply::set);
        return await(reply::get);
    }

    /**
     * A reset by SMS code: backspace in an empty digit clears one digit; with the server down,
     * the reset's cancel, the passcode's OK and the error screen's retry work again on return.
     */
    @Test
    public void smsResetBackspaceAndButtonsAfterAFailedRequest() throws Exception {
        EnterPasscode enter = passcodeUser("una@example.com");
        NuboParams params = NuboParams.getInstance();
        // With smsActivation set on the live params, forgetting the passcode leads to the SMS code
        // screen.
        params.smsActivation = true;
        tap(enter, R.id.forgetPassCode);
        tap(next(ForgotPasscode.class), R.id.fpButtonOK);
        SMSEnterCode sms = next(SMSEnterCode.class);
        type(sms, R.id.smsDigit1, "1");
        type(sms, R.id.smsDigit2, "2");
        // Delete, pressed and released, must clear the second digit, keep the first and leave
        // focus on the now empty second field.
        sms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        sms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("1", sms.digitFields[0].getText().toString());
        assertTrue(sms.digitFields[1].hasFocus() && sms.digitFields[1].length() == 0);

        // Points management at loopback port 9, where nothing is expected to answer, so the next
        // requests fail into ErrorActivity.
        params.setMgmtUrl("http://127.0.0.1:9");
        tap(sms, R.id.nbCreatePlayer);
        ErrorActivity error = next(ErrorActivity.class);
        // On returning to a screen whose request failed, its buttons must be clickable again:
        // first the SMS screen's, then the passcode OK, then the error screen's retry.
        Screens.resume(sms);
        assertTrue(sms.changePhoneButton.isClickable());
        enterPasscode(enter, "135790");
        next(ErrorActivity.class);
        assertTrue(enter.okButton.isClickable());
        tap(error, R.id.errorTryAgainBtn);
        next(ErrorActivity.class);
        Screens.resume(error);
        assertTrue(error.tryAgainButton.isClickable());

        // With the url restored, retry returns to the SMS screen, and nbCreatePlayer there cancels
        // the reset and returns to the passcode screen.
        params.setMgmtUrl(mgmt.url);
        tap(error, R.id.errorTryAgainBtn);
        tap(next(SMSEnterCode.class), R.id.nbCreatePlayer);
        mgmt.awaitLine("EVENT reset cancelled");
        next(EnterPasscode.class);
    }

    @Test
    public void anUncaughtErrorStillReachesTheSystemsHandler() throws Exception {
        // The current default handler is kept and put back in finally, so the recorder installed
        // here does not outlive the test.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> system = new AtomicReference<>();   // the system's ends the process
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> system.set(e));
        try {
            Screens.launch();   // the app starts: ClientApp takes the process's uncaught errors
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("worker failed");
            });
            worker.start();
            worker.join();
            // The worker's error must reach the recorder that was the default before launch, so
            // ClientApp passes errors on instead of keeping them.
            assertEquals("java.lang.IllegalStateException: worker failed", String.valueOf(system.get()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
