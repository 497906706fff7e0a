/*
 * Checks that push messages show a notification and that push tokens are kept. A message or token
 * can come in three ways: from Firebase's services, from the NCM companion's broadcast, or from
 * NCMIntentService. Every test starts with a fresh NuboParams pointed at a new MgmtStandIn, which
 * tearDown closes. The helpers read the results where the app leaves them: the first posted
 * notification's title, and "regId" in the "login_details" preferences. newProcess clears the
 * in-memory singletons so that the next service start must rebuild them from what was persisted.
 */
package com.taldalio.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.session.NuboParams;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.taldalio.api.ClientApp;
import com.taldalio.ncm.NCMBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testutil.ActivatedApp;
import testutil.MgmtStandIn;

/**
 * Push: a data message, through Firebase's service or the NCM companion's broadcast, shows its
 * notification; a new token is kept where activation and getClientConf read it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MgmtStandIn mgmt;
    private NuboParams params;
    /**
     * Robolectric's application is the Context that the services and the receiver use, so the
     * helpers read notifications and preferences from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mgmt = new MgmtStandIn();
        params = ActivatedApp.start(mgmt);
    }

    @After
    public void tearDown() throws Exception {
        mgmt.close();
    }

    /** An e-mail push message (type 0) as the server sends it. */
    private static Intent emailMessage(Intent intent, String title) {
        // putExtra returns the same Intent, so the action and appID the caller already set stay on
        // the message.
        return intent.putExtra("type", "0").putExtra("title", title).putExtra("notifyLocation", "Inbox");
    }

    private String shownTitle() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) is the first notification posted and throws when none was posted. The NCM test
        // reads "2 Email messages" here, so the second e-mail updates that same notification.
        return shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    private String storedToken() {
        // Returns null when nothing is stored. Reading the preferences shows what survives
        // newProcess, unlike the in-memory NuboParams.
        return app.getSharedPreferences("login_details", Context.MODE_PRIVATE).getString("regId", null);
    }

    /** Forgets the app's and Firebase's state in memory, as a new process of the app has none. */
    private static void newProcess() {
        ClientApp.instance = null;
        NuboParams.instance = null;
        // Firebase keeps these as private statics, so they are cleared by reflection; no earlier
        // FirebaseApp or FirebaseInstanceId instance reaches the next service start.
        ReflectionHelpers.setStaticField(FirebaseApp.class, "defaultApp", null);
        ReflectionHelpers.setStaticField(FirebaseInstanceId.class, "instance", null);
    }

    @Test
    public void firebaseTokenIsSavedAndMessageShown() {
        newProcess();
        Robolectric.buildService(GCMIntentService.class, new Intent().putExtra("token", "ab")).create()
                .startCommand(0, 1);
        // The token "ab" must appear as the literal "base64YWI", both in memory and in the
        // preferences.
        assertEquals("base64YWI", NuboParams.getInstance().pushToken);
        assertEquals("base64YWI", storedToken());
        // a refresh, in a new process too, registers Firebase's token: the one delivered
        newProcess();
        // With "regId" removed, the next assertion proves the listener service wrote the token
        // again rather than the old value surviving.
        app.getSharedPreferences("login_details", Context.MODE_PRIVATE).edit().remove("regId").commit();
        Robolectric.buildService(NuboInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals("base64YWI", storedToken());

        Robolectric.buildService(GCMIntentService.class, emailMessage(new Intent(), "Ann")).create()
                .startCommand(0, 2);
        assertEquals("Email from Ann", shownTitle());
    }

    @Test
    public void ncmRegistrationAndMessageRoundTrip() {
        NCMBroadcastReceiver receiver = new NCMBroadcastReceiver();
        // the companion answers SYNC_APP with the appID it was given: the package name
        receiver.onReceive(app, new Intent("com.taldalio.ncm.REG_EVENT")
                .putExtra("appID", app.getPackageName()).putExtra("regID", "r-42"));
        // The companion's regID is stored with an "ncm:" prefix in the same "regId" preference
        // that the Firebase path uses.
        assertEquals("ncm:r-42", storedToken());

        receiver.onReceive(app, emailMessage(new Intent("com.taldalio.ncm.MSG_EVENT")
                .putExtra("appID", app.getPackageName()), "Bob"));
        assertEquals("Email from Bob", shownTitle());

        // the companion may start the NCM service instead; emails add up in one notification
        Robolectric.buildService(NCMIntentService.class, emailMessage(new Intent("com.taldalio.ncm.MSG_EVENT")
                .putExtra("appID", app.getPackageName()), "Cy")).create().startCommand(0, 1);
        // The receiver path and the NCMIntentService path feed one notification, whose title
        // becomes a count once a second e-mail arrives.
        assertEquals("2 Email messages", shownTitle());
    }

    @Test
    public void ncmSmsCodeIsVerifiedOnTheCodeScreen() throws Exception {
        // These fields are set before the activity is built, so SMSEnterCode sees the flavor, the
        // NCM service type and the email when it is set up.
        params.nuboClientFlavor = "privateFone";
        params.notificationServiceType = NuboParams.NotificationServiceType.NCM;
        params.email = "sms@example.com";
        Robolectric.buildActivity(SMSEnterCode.class).setup();

        new NCMBroadcastReceiver().onReceive(app, new Intent("com.taldalio.ncm.SMS_EVENT")
                .putExtra("com.taldalio.ncm.SMS_TEXT", "Your code: 12345"));

        // The line proves that the code 12345 from the SMS text reached the server as token,
        // together with the email set above. awaitLine fails after 10 s if the line never appears.
        mgmt.awaitLine("REQUEST GET /activationLink smsActivation=true email=sms@example.com token=12345");
    }
}
