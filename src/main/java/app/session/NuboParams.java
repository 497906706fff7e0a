/*
 * Holds the app-wide client configuration and session state in one lazily created instance. The
 * constructor fills it from string and boolean resources, from the private "login_details" shared
 * preferences and from telephony or Android ID data. It builds the device id and encryption seed,
 * prepares the CryptoHelper key, re-encrypts values that only the legacy key can read, then
 * restores the management URL, activation key and profile fields. It registers for push
 * notifications last. Setters write the management URL, gateway address and port and the
 * activation key through CryptoHelper.encrypt, and getters decrypt them again, so the crypto setup
 * must finish before any of them run.
 */
package app.session;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.network.GeneralUtils;
import app.push.PushAppInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.taldalio.api.ClientApp;
import com.taldalio.login.NCMIntentService;
import com.taldalio.login.R;
import com.taldalio.ncm.NCMBroadcastReceiver;
import com.taldalio.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Most fields are public and other code reads and writes them directly; only the setters and
 * saveSettings persist changes.
 */
public class NuboParams {
    /**
     * Assigned only by getInstance, on its first call.
     */
    public static NuboParams instance = null;

    /**
     * Static, and overwritten from the def_mgmt_url resource on every construction; it becomes the
     * management URL when no stored URL is usable and withService is false.
     */
    public static String defaultMgmtUrl = "";

    public Context context = null;

    public SharedPreferences prefs;

    /**
     * Built by buildDeviceId in the constructor only when withService is false; getDeviceId
     * rebuilds it on every call when withService is true.
     */
    public String deviceId = "";
    public String subscriberId = "";
    public String email = "";
    public String firstName = "";
    public String lastName = "";
    public String orgName = "";
    public String jobTitle = "";
    /**
     * Kept decrypted in memory; the preference "activationKey" holds the encrypted form.
     */
    public String activationKey = "";
    /**
     * Either "base64" followed by the Base64 of the Firebase token, or "NA" when there is none;
     * saveSettings stores it under "regId".
     */
    public String pushToken = "";
    /**
     * A cached copy: getMgmtUrl replaces it from the stored preference on each call unless
     * fixedMgmtUrl is set or prefs is null.
     */
    public String mgmtUrl = "";
    public String mgmtUrl1 = "";
    public String mgmtUrl2 = "";
    public String mgmtPlatformId = "";
    public String firstNotif = "";
    public String secondNotif = "";
    public String ipAddress = "";
    public int notificationCount = 0;
    public boolean disconnect = false;
    /**
     * When true, setMgmtUrl updates only this object and getMgmtUrl returns the field without
     * reading preferences.
     */
    public boolean fixedMgmtUrl = false;
    public String gatewayIp = "";
    /**
     * Fallback port, returned by getGatewayPort when no usable port is stored.
     */
    public int gatewayPort = 7890;
    public String trackData = "";
    public String trackHistory = "";
    public boolean firstGatewayConnection = true;
    public String secondFactorAuthType = "none";
    public String fidoUrl = "";
    public String fidoSiteId = "";
    public String fidoSvcId = "";
    public String phoneNumber = "";
    public SSLSocketFactory sslSocketFactory = null;

    public int pingCount = 0;
    public int errorCount = 0;
    public int flagCount = 0;
    public int sessionCount = 0;
    public String trackDataUrl = "";
    public boolean sendTrackData = false;

    public Map<String, String> properties = new HashMap<>();

    public boolean uploadClientWallpaper = true;

    public int passcodeType = 0;
    public int passcodeMinChars = 6;
    public boolean sendCameraDetails = true;
    public int fidoUserPreference = 0;
    public int authUserPreference = 0;

    public boolean wifiDisable = false;

    public  boolean checkAntivirus = false;

    /**
     * True only when READ_PHONE_STATE is granted and the SDK is below Q; it gates both the
     * subscriber id and the telephony device id lookups.
     */
    public boolean hasPhoneStatePermission;

    public boolean virtualKeyboardEnable = false;

    public String virtualKeyboardTransKey = "";

    public int otpTimeout = 90;

    public int otpMaxTries = 5;

    public String defaultDomain = "";

    public boolean showDefaultDomain = true;

    public boolean fullScreenSplash = false;

    public boolean audioSupport = false;
    public boolean locationSupport = false;

    public boolean hideMenu = false;

    public String audioConnectionType = "TLS";

    public boolean sslPinning = false;

    public boolean smsActivation = false;

    public boolean maskedId = false;

    public boolean enableScreenCapture = false;

    /**
     * Static so that the static hasContactsPermission can read it; set from a resource in the
     * constructor.
     */
    public static boolean allowSyncContacts = false;

    public String resetPasswordCustomUrl = "";

    public String nuboClientFlavor = "";

    public String hideNuboAppDomain = "";

    public String hideNuboAppPackageName = "";

    public boolean hideNuboApp = false;

    /**
     * Static, and read before the constructor assigns it from R.bool.withService;
     * setActivationKey, getDeviceId and the URL fallback all branch on it.
     */
    public static boolean withService = false;

    public String overrideUrl = null;

    public String watermarkText = "";

    /**
     * The device id followed by Build.BOOTLOADER, passed to initLegacyKey when the keystore key is
     * unavailable; it stays empty if withService was true at construction.
     */
    public String encryptionSeed = "";

    public boolean rootCheckEnabled = true;

    public String loginToken = "";

    public String sessionId = "";
    /** The session's audio token (startSession), for AudioManager. */
    public String audioToken = "";

    public boolean passcodeActivationRequired = false;

    public String authType = "";

    public String adminName = "";
    public String adminEmail = "";

    public int disableStatus = 0;
    public boolean incomingCallPending = false;
    /**
     * Milliseconds from System.currentTimeMillis, compared against the current time in
     * isIncomingCallPending.
     */
    public long incomingCallTime = 0;

    public String lastStatus = "";

    public boolean resetPasscodePending = false;

    public int clientAuthType = 1;

    public int secondAuthMethod = 1;

    public boolean canSetBiometricToken = false;

    public boolean canSetOtpToken = false;

    public static boolean missingPermission = false;

    public static boolean pushRegistrationDisabled = false;

    public int otpType = 0;

    public String watermark = "";

    public boolean resetBiometric = false;

    public boolean resetOtp = false;
    public boolean otpRequestPending = false;

    public boolean biometricValidated = false;

    public boolean passwordValidated = false;

    public boolean cancelBiometric = false;

    public boolean cancelPassword = false;

    public boolean cancelOtp = false;

    public boolean ncmReady = false;

    public int portraitFabX = -1;
    public int portraitFabY = -1;
    public int landscapeFabX = -1;
    public int landscapeFabY = -1;

    /**
     * drainPendingEntries locks on this list while copying and clearing it.
     */
    public ArrayList<KeyValue> pendingEntries = new ArrayList<>();

    /**
     * registerNotificationService picks the constant with valueOf, so the resource string must
     * match the constant name exactly.
     */
    public enum NotificationServiceType {
        FCM("FCM"),
        NCM("NCM");

        NotificationServiceType(String name) {
        }
    }

    public NotificationServiceType notificationServiceType = NotificationServiceType.FCM;

    /**
     * Every step runs synchronously on the calling thread: resource reads, keystore work,
     * preference commits and the push registration broadcast or token fetch.
     */
    public NuboParams() {
        com.taldalio.util.Log.i("nubo.NuboParams", "Init NuboParams...");
        context = com.taldalio.api.ClientApp.getAppContext();
        try {
            // A Firebase start-up failure is only logged; the FCM token fetch in
            // registerNotificationService also catches its own failure.
            FirebaseApp.initializeApp(context);
        } catch (Exception e) {
            com.taldalio.util.Log.e("nubo.NuboParams", "Failed to initiate FirebaseApp", e);
        }
        hasPhoneStatePermission = false;
        // On Android Q and later the telephony identifiers need a privileged permission, so the
        // ordinary grant is not counted there.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                hasPhoneStatePermission = true;
            }
        }

        defaultMgmtUrl = context.getResources().getString(R.string.def_mgmt_url);
        hideNuboAppPackageName = context.getResources().getString(R.string.hide_nubo_app_package_name);
        // Order matters here. The device id and encryption seed are built after the hidden-app
        // package name that buildDeviceId appends, and before CryptoHelper is set up, because its
        // legacy fallback key is derived from that seed. withService still holds its static
        // value at this point, since the resource value is loaded only below.
        if (!withService) {
            deviceId = buildDeviceId();
            encryptionSeed = deviceId + Build.BOOTLOADER;
        }
        // initialise Encryption & then continue building NuboParams
        CryptoHelper crypto = CryptoHelper.getInstance();
        String seed = encryptionSeed;
        // The flag is set before the key setup, so the setup runs once per process, and a failure
        // is not retried when another NuboParams is built.
        if (!crypto.initialized) {
            crypto.initialized = true;
            crypto.secureRandom = GeneralUtils.getSecurityProvider().getSecureRandom();
            com.taldalio.util.Log.e("nubo.Encryption", "NuboSecureRandom: " + crypto.secureRandom.getAlgorithm());
            try {
                // Keystore path: load the key, generate and reload it if it is missing, and fall
                // back to the seed-derived legacy key if it is still missing or anything throws.
                crypto.keyStore = KeyStore.getInstance("AndroidKeyStore");
                crypto.keyStore.load(null);
                crypto.loadKey();
                if (crypto.secretKey == null) {
                    crypto.generateKey();
                    crypto.loadKey();
                    if (crypto.secretKey == null) {
                        com.taldalio.util.Log.e("nubo.Encryption",
                                "Warning - unable to generate a secret key - using an old and less secure method");
                        crypto.initLegacyKey(seed);
                    }
                }
            } catch (Exception e) {
                com.taldalio.util.Log.e("nubo.Encryption", "Generate new key error", e);
                crypto.initLegacyKey(seed);
            }
        }
        com.taldalio.util.Log.i("nubo.NuboParams", "After init Encryption.");
        withService = context.getResources().getBoolean(R.bool.withService);
        hideNuboApp = context.getResources().getBoolean(R.bool.hideNuboApp);
        wifiDisable = context
                .getResources().getBoolean(R.bool.wifidisable);

        checkAntivirus = context
                .getResources().getBoolean(R.bool.checkantivirus);

        virtualKeyboardEnable = context
                .getResources().getBoolean(R.bool.virtualkeyboardenable);

        defaultDomain = context
                .getResources().getString(R.string.defaultDomain);

        showDefaultDomain = context.getResources().getBoolean(R.bool.showDefaultDomain);

        fullScreenSplash = context.getResources().getBoolean(R.bool.fullScreenSplash);

        audioSupport = context.getResources().getBoolean(R.bool.audioSupport);

        locationSupport = context.getResources().getBoolean(R.bool.locationSupport);

        hideMenu = context.getResources().getBoolean(R.bool.hideMenu);

        sslPinning = context.getResources().getBoolean(R.bool.sslPinning);

        smsActivation = context.getResources().getBoolean(R.bool.smsActivation);

        maskedId = context.getResources().getBoolean(R.bool.maskedID);

        enableScreenCapture = context.getResources().getBoolean(R.bool.enableScreenCapture);

        allowSyncContacts = context.getResources().getBoolean(R.bool.allowSyncContacts);

        audioConnectionType = context.getResources().getString(R.string.audioConnectionType);

        resetPasswordCustomUrl = context.getResources().getString(R.string.resetPasswordCustomURL);

        nuboClientFlavor = context.getResources().getString(R.string.nuboClientFlavor);

        // Root checking stays on unless the disableRootCheck resource turns it off.
        if (context.getResources().getBoolean(R.bool.disableRootCheck))
            rootCheckEnabled = false;

        hideNuboAppDomain = context.getResources().getString(R.string.hide_nubo_app_domain);

        prefs = context.getSharedPreferences("login_details", Context.MODE_PRIVATE);

        // Stays empty unless hasPhoneStatePermission is true and a TelephonyManager is available.
        String subscriberIdTemp = "";
        if (hasPhoneStatePermission) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    subscriberIdTemp = tm.getSubscriberId();
                } catch (Exception e) {
                    com.taldalio.util.Log.e("nubo.NuboParams", "Error getting subscriber id from telephony", e);
                }
            }
        }
        subscriberId = subscriberIdTemp;
        String migrated = "";
        String storedMGMTIP = prefs.getString("PREF_MGMT_IP", null);
        // Migration: a non-empty stored value that the current key decrypts to nothing is tried
        // with the legacy key. If that yields text, the value is re-encrypted with the current key
        // and committed, so later reads take the normal decrypt path.
        if (!TextUtils.isEmpty(storedMGMTIP) && TextUtils.isEmpty(CryptoHelper.getInstance().decrypt(storedMGMTIP))) {
            migrated = CryptoHelper.getInstance().decryptLegacy(storedMGMTIP);
            if (!TextUtils.isEmpty(migrated)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREF_MGMT_IP", CryptoHelper.getInstance().encrypt(migrated));
                editor.commit();
            }
        }
        // migrated doubles as the default for the next getString, so it is reset to "" first.
        migrated = "";
        String storedActivationKey = prefs.getString("activationKey", migrated);
        if (!TextUtils.isEmpty(storedActivationKey) && TextUtils.isEmpty(CryptoHelper.getInstance().decrypt(storedActivationKey))) {
            migrated = CryptoHelper.getInstance().decryptLegacy(storedActivationKey);
            if (!TextUtils.isEmpty(migrated)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("activationKey", CryptoHelper.getInstance().encrypt(migrated));
                editor.commit();
            }
        }

        // Read again because the migration above may have rewritten the stored value.
        storedMGMTIP = prefs.getString("PREF_MGMT_IP", null);

        // With nothing stored, the default applies, or "" in service mode; setMgmtUrl ignores "",
        // so nothing is written in that case.
        if (TextUtils.isEmpty(storedMGMTIP)) {
            mgmtUrl = withService ? "" : defaultMgmtUrl;
            setMgmtUrl(mgmtUrl);
        } else {
            if (storedMGMTIP.startsWith("http")) {
                // stored as plain text
                mgmtUrl = storedMGMTIP;
                setMgmtUrl(mgmtUrl);
            } else {
                mgmtUrl = CryptoHelper.getInstance().decrypt(storedMGMTIP);
                if (TextUtils.isEmpty(mgmtUrl) || !mgmtUrl.startsWith("http")) {
                    // When the decrypted value is empty or is not an http URL, the default
                    // replaces it and is stored; a URL that decrypts correctly is left as stored.
                    mgmtUrl = withService ? "" : defaultMgmtUrl;
                    setMgmtUrl(mgmtUrl);
                }
            }
        }
        // In service mode no activation key is loaded from storage; otherwise a stored key is
        // decrypted, and a null result becomes "".
        if (withService) {
            activationKey = "";
        } else {
            activationKey = prefs.getString("activationKey", "");
            if (!activationKey.isEmpty()) {
                String temp = CryptoHelper.getInstance().decrypt(activationKey);
                activationKey = temp != null ? temp : "";
            }
        }

        email = prefs.getString("email", "");
        firstName = prefs.getString("firstName", "");
        lastName = prefs.getString("lastName", "");
        jobTitle = prefs.getString("jobTitle", "");
        orgName = prefs.getString("orgName", "");
        mgmtPlatformId = prefs.getString("mgmt_platform_id", "");
        firstNotif = prefs.getString("first_notif", "");
        secondNotif = prefs.getString("second_notif", "");
        notificationCount = prefs.getInt("notificationCount", 0);
        ipAddress = prefs.getString("ipAddress", "");
        disconnect = prefs.getBoolean("disconnect", false);
        sendTrackData = prefs.getBoolean("sendTrackData", false);
        trackDataUrl = prefs.getString("trackDataUrl", "");
        uploadClientWallpaper = prefs.getBoolean("uploadClientWallpaper", true);
        firstGatewayConnection = prefs.getBoolean("firstGatewayConnection", true);
        phoneNumber = prefs.getString("phoneNumber", "");
        fidoUserPreference = prefs.getInt("fidoUserPreference", 0);
        authUserPreference = prefs.getInt("authUserPreference", 0);
        // Uses the same security provider that supplied CryptoHelper's SecureRandom.
        sslSocketFactory = GeneralUtils.getSecurityProvider().getSSLSocketFactory();

        // Runs after every profile field is loaded, because the FCM branch calls saveSettings,
        // which writes all those fields back; run earlier, it would overwrite them with their
        // defaults.
        registerNotificationService();
    }

    public void registerNotificationService() {
        try {
            // For example, a resource value of "ncm" in lower case does not match a constant, so
            // the type stays FCM.
            notificationServiceType = NotificationServiceType.valueOf(context.getResources().getString(R.string.notificationServiceType));
        } catch (IllegalArgumentException ex) {
            // we might have strange values here and in that case we just use
            // the default
        }

        if (notificationServiceType.equals(NotificationServiceType.NCM)) {
            // The NCM branch sets no token; it sends an explicit broadcast to the receiver
            // component with this app's id and its service and receiver class names, so pushToken
            // keeps its previous value.
            PushAppInfo pushAppInfo = PushAppInfo.getInstance(context);
            pushAppInfo.serviceClass = NCMIntentService.class.getCanonicalName();
            com.taldalio.util.Log.e("NCMInstance", "registerService. serviceClass: " + pushAppInfo.serviceClass);
            Intent intent = new Intent();
            intent.setAction("com.taldalio.ncm.SYNC_APP");
            intent.putExtra("appID", pushAppInfo.packageName);
            intent.putExtra("serviceClass", pushAppInfo.serviceClass);
            intent.putExtra("broadcastClass", NCMBroadcastReceiver.class.getCanonicalName());
            intent.setComponent(new ComponentName("com.taldalio.ncm", "com.taldalio.ncm.AppReceiver"));
            pushAppInfo.context.sendBroadcast(intent);
        } else {
            String TAG = "nubo.NuboParams";
            String regid = null;
            try {
                regid = FirebaseInstanceId.getInstance().getToken();
            } catch (Exception e) {
                com.taldalio.util.Log.v(TAG, "Google play services not initialized");
            }
            // Worked example: the token "ab" encodes to "YWI" without padding, so pushToken
            // becomes "base64YWI".
            if (regid != null && regid.length() != 0) {
                pushToken = "base64" + Base64.encodeToString(regid.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
            } else {
                pushToken = "NA";
            }
            // Only whether a token exists is logged, never the token itself.
            com.taldalio.util.Log.d(TAG, "Notification token: " + ("NA".equals(pushToken) ? "NA" : "<redacted>"));
            // Persists pushToken as "regId" together with every other profile field in one commit.
            saveSettings();
        }
    }

    static public String findLocalAddress(String startingWith) {

        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String ip = addr.getHostAddress();
                        if (ip.startsWith(startingWith)) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } // errors are ignored

        return "";
    }

    /**
     * The first call runs the full constructor; the instance is then reused for the rest of the
     * process.
     */
    public static NuboParams getInstance() {
        if (instance == null) {
            instance = new NuboParams();
        }
        return instance;
    }

    /**
     * Needs both the allowSyncContacts resource flag and a runtime READ_CONTACTS grant; it calls
     * getInstance, so it may build the instance.
     */
    public static boolean hasContactsPermission() {
        return allowSyncContacts && (ContextCompat.checkSelfPermission(getInstance().context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isWithService() {
        return withService;
    }

    /**
     * True when the hideNuboApp flag is set or the package-name resource is non-empty.
     */
    public boolean hasHiddenAppConfig() {
        return hideNuboApp || (hideNuboAppPackageName != null && hideNuboAppPackageName.length() > 0);
    }

    /**
     * Synchronized with the other setters on this instance, and commit writes to disk before
     * returning. The activation key, management URL, gateway values and firstGatewayConnection are
     * written by their own setters instead.
     */
    public synchronized void saveSettings() {
        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("firstName", firstName);
        editor.putString("lastName", lastName);
        editor.putString("jobTitle", jobTitle);
        editor.putString("email", email);
        editor.putString("regId", pushToken);
        editor.putString("mgmt_platform_id", mgmtPlatformId);
        editor.putString("orgName", orgName);
        editor.putInt("notificationCount", notificationCount);
        editor.putString("first_notif", firstNotif);
        editor.putString("second_notif", secondNotif);
        editor.putString("ipAddress", ipAddress);
        editor.putBoolean("disconnect", disconnect);
        editor.putBoolean("sendTrackData", sendTrackData);
        editor.putString("trackDataUrl", trackDataUrl);
        editor.putString("phoneNumber", phoneNumber);
        editor.putInt("fidoUserPreference", fidoUserPreference);
        editor.putInt("authUserPreference", authUserPreference);
        editor.commit();
    }

    /**
     * In service mode the key is kept only in memory; otherwise it is stored encrypted.
     */
    public synchronized void setActivationKey(String str) {
        activationKey = str;
        if (!withService) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("activationKey", CryptoHelper.getInstance().encrypt(activationKey));
                editor.commit();
            }
        }
    }

    public void clearOverrideUrl(String str) {
        overrideUrl = null;
    }

    /**
     * Writes to the default shared preferences, not to "login_details"; null removes the entry,
     * and getBytesPref decodes the Base64 text again.
     */
    public final void putBytesPref(String name, byte[] array) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        if (array == null)
            edit.remove(name);
        else
            edit.putString(name, Base64.encodeToString(array, Base64.DEFAULT));
        edit.commit();
    }

    /**
     * Unlike most setters here, it assumes prefs is non-null.
     */
    public void setFirstGatewayConnection(boolean first) {
        firstGatewayConnection = first;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("firstGatewayConnection", firstGatewayConnection);
            editor.commit();
        }
    }

    public synchronized void setGatewayIp(String str) {
        // Empty input is ignored, and nothing changes when prefs is null, not even the field.
        if (prefs == null || TextUtils.isEmpty(str))
            return;

        if (str.endsWith("/")) {
            // remove the / from the end
            str = str.substring(0, str.length() - 1);
        }

        gatewayIp = str;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("PREF_GW_IP", CryptoHelper.getInstance().encrypt(gatewayIp));
            editor.commit();
        }
    }

    public synchronized void setGatewayPort(int port) {
        // Non-positive ports are ignored. A valid port is stored as its encrypted decimal text, so
        // 443 is stored as the encryption of "443" and getGatewayPort parses it back.
        if (prefs == null || port <= 0)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("PREF_GW_PORT", CryptoHelper.getInstance().encrypt(String.valueOf(port)));
            editor.commit();
        }
    }

    /** Whether the session's gateway speaks TLS, as setGatewaySsl stored it. */
    public synchronized boolean getGatewaySsl() {
        // Gives false when prefs is null or the flag was never stored.
        return prefs != null && prefs.getBoolean("PREF_GW_SSL", false);
    }

    public synchronized void setGatewaySsl(boolean enabled) {
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("PREF_GW_SSL", enabled);
            editor.commit();
        }
    }

    public synchronized void setMgmtUrl(String str) {
        // The prefix check accepts both http and https and rejects empty input, so the stored URL
        // is never set to "".
        if (TextUtils.isEmpty(str) || !str.startsWith("http"))
            return;

        if (str.endsWith("/")) {
            // remove the / from the end
            str = str.substring(0, str.length() - 1);
        }

        mgmtUrl = str;
        // A fixed URL is never persisted, so stored values from earlier runs are left untouched.
        if (!fixedMgmtUrl) {
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PREF_MGMT_IP", CryptoHelper.getInstance().encrypt(mgmtUrl));
                    editor.commit();
                }
            }
        }
    }

    /**
     * Entries are joined by "***, " and each gets "_" plus a localized date and time; after "E1"
     * and then "E2" the value is "E1_<time>***, E2_<time>". The in-memory history starts empty in
     * each instance, and each append replaces the stored value with it.
     */
    public void appendTrackHistory(String error) {
        if (TextUtils.isEmpty(error))
            return;

        if ("".equals(trackHistory)) {
            trackHistory = error;
        } else {
            trackHistory += "***, " + error;
        }

        String dateTime = DateFormat.getDateTimeInstance().format(new Date());

        trackHistory += "_" + dateTime;

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("track_history", trackHistory);
                editor.commit();
            }
        }
    }

    public void formatWatermark(String wm) {
        if (wm == null || wm.length() == 0) {
            watermark = "";
            return;
        }
        watermark = wm.replaceAll("\\$(?i)email\\$", email);

        int index = email.indexOf("@");
        watermark = watermark.replaceAll("\\$(?i)user\\$", index > 0 ? email.substring(0, index) : "");

        watermark = watermark.replaceAll("\\$(?i)appname\\$", context.getResources().getString(R.string.app_name));

        watermark = watermark.replaceAll("\\$(?i)datetime\\$", DateFormat.getDateTimeInstance().format(new Date()));

        com.taldalio.util.Log.e("nubo.NuboParams", "Watermark: " + wm + ", formatted: " + watermark);
    }

    /**
     * Precedence: the fixedDeviceID resource when it is longer than one character, then the
     * telephony id when permitted, else Secure.ANDROID_ID. Whichever is chosen gets "_" plus the
     * hidden-app package name appended when that name is set, so "abc" with package "p" gives
     * "abc_p".
     */
    public final String buildDeviceId() {
        String deviceIdTmp = "";

        String fixedDeviceId = context.getResources().getString(R.string.fixedDeviceID);
        if (fixedDeviceId != null && fixedDeviceId.length() > 1) {
            deviceIdTmp = fixedDeviceId;
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && hasPhoneStatePermission) {
                String deviceId = null;
                try {
                    deviceId = tm.getDeviceId();
                } catch (Exception e) {
                    com.taldalio.util.Log.e("nubo.NuboParams", "Error getting device id from telephony", e);
                }
                // A null telephony id falls back to Secure.ANDROID_ID.
                if (deviceId == null)
                    deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
                // The all-zero telephony id compared here is replaced, on the first build only, by
                // "NuboTester" and a number from 100000 to 1099999, which is also copied into
                // activationKey.
                if (deviceId.equals("000000000000000") && this.deviceId.equals("")) {
                    Integer pickRandomNum = ((int) (Math.random() * 1000000)) + 100000;
                    deviceId = "NuboTester" + pickRandomNum.toString();
                    activationKey = deviceId;
                }

                deviceIdTmp = deviceId;

            } else {
                deviceIdTmp = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
            }
        }

        if (hideNuboAppPackageName != null && hideNuboAppPackageName.length() > 0)
            deviceIdTmp = deviceIdTmp + "_" + hideNuboAppPackageName;

        return deviceIdTmp;
    }


    public String getOverrideUrl() {
        return overrideUrl;
    }

    /**
     * Returns null when the entry is absent; text that is not valid Base64 makes Base64.decode
     * throw IllegalArgumentException.
     */
    public final byte[] getBytesPref(String name) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String str = pref.getString(name, null);
        if (str == null)
            return null;

        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * Maps "low" to LOW, "high" to HIGH and "normal" to MEDIUM; the default "server" or any other
     * value gives UNKNOWN.
     */
    public GeneralUtils.RiskLevel getClientFrameRate() {
        GeneralUtils.RiskLevel result = GeneralUtils.RiskLevel.UNKNOWN;
        String frameRate = PreferenceManager.getDefaultSharedPreferences(context).getString("frame_rate", "server");
        com.taldalio.util.Log.e("nubo.NuboParams", "getClientFrameRate: " + frameRate);
        if (frameRate.equals("low"))
            result = GeneralUtils.RiskLevel.LOW;
        else if (frameRate.equals("high"))
            result = GeneralUtils.RiskLevel.HIGH;
        else if (frameRate.equals("normal"))
            result = GeneralUtils.RiskLevel.MEDIUM;

        return result;
    }

    /**
     * Returns "" when the map is null or the key is absent.
     */
    public String getProperty(String key) {
        if (properties == null)
            return "";

        if (properties.containsKey(key))
            return properties.get(key).toString();
        return "";
    }

    public String getWatermarkText() {
        return watermarkText;
    }

    public static class KeyValue {
        public String key;
        public String value;

        public KeyValue(String k, String v) {
            this.key = k;
            this.value = v;
        }
    }

    /**
     * Copying and clearing happen under the list's lock, so an entry added concurrently goes
     * either into this result or into the next drain. An empty list yields a zero-length array.
     */
    public KeyValue[] drainPendingEntries() {
        KeyValue[] entries;

        synchronized (pendingEntries) {
            entries = new KeyValue[pendingEntries.size()];
            entries = pendingEntries.toArray(entries);
            pendingEntries.clear();
        }
        return entries;
    }

    /**
     * In service mode the id is rebuilt on each call from the current resources, permission and
     * ANDROID_ID; otherwise the constructor's value is returned.
     */
    public String getDeviceId() {
        if (withService) {
            deviceId = buildDeviceId();
        }
        return deviceId;
    }

    /**
     * When hideNuboApp is set, email is overwritten in memory, not saved. Because the device id
     * may already end with "_" plus the package, deviceId "abc_p", package "p" and domain "X" give
     * "va_abc_p_pX".
     */
    public String getVaId() {
        if (hideNuboApp)
            email = "va_" + getDeviceId() + "_" + hideNuboAppPackageName + hideNuboAppDomain;
        return email;
    }

    /**
     * Reads the stored encrypted value on each call and decrypts it; when nothing is stored, the
     * current field value is kept.
     */
    public String getGatewayIp() {
        if (prefs == null)
            return gatewayIp;
        gatewayIp = prefs.getString("PREF_GW_IP", gatewayIp);
        if (!TextUtils.isEmpty(gatewayIp))
            gatewayIp = CryptoHelper.getInstance().decrypt(gatewayIp);
        return gatewayIp;
    }

    /**
     * Keeps the last known or default port when nothing is stored or decryption yields nothing; a
     * decrypted value that is not numeric makes Integer.valueOf throw NumberFormatException.
     */
    public int getGatewayPort() {
        if (prefs == null)
            return gatewayPort;
        String temp = prefs.getString("PREF_GW_PORT", "");
        if (!TextUtils.isEmpty(temp)) {
            temp = CryptoHelper.getInstance().decrypt(temp);
            if (!TextUtils.isEmpty(temp))
                gatewayPort = Integer.valueOf(temp);
        }
        return gatewayPort;
    }

    public String getHideNuboAppPackageName() {
        return hideNuboAppPackageName;
    }

    /**
     * Stored values that start with "http" are returned as they are; others are decrypted. An
     * internal management host is swapped for the external one when the device has no local 172.16
     * address, and the swap is not written back to preferences.
     */
    public synchronized String getMgmtUrl() {
        if (fixedMgmtUrl)
            return mgmtUrl;
        if (prefs == null) {
            return mgmtUrl;
        }
        String storedIP = prefs.getString("PREF_MGMT_IP", mgmtUrl);
        mgmtUrl = storedIP;
        if (!TextUtils.isEmpty(storedIP) && !storedIP.startsWith("http")) {
            mgmtUrl = CryptoHelper.getInstance().decrypt(storedIP);
            if (mgmtUrl.startsWith("https://mgmt-int.service.example")) {
                // switch to the external host when there is no local 172.16 address
                String ip = NuboParams.findLocalAddress("172.16");
                if (!ip.startsWith("172.16")) {
                    mgmtUrl = "https://mgmt.service.example";
                }

            }
        }
        return mgmtUrl;
    }

    public boolean getSendCameraDetails() {
        return sendCameraDetails;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public String getTrackHistory() {
        String ret = "";
        if (prefs != null) {
            ret = prefs.getString("track_history", "");
        }
        return ret;
    }

    /**
     * Reads a global system setting and returns null when it is not set.
     */
    public String getScmProvisioningUserId() {
        String ret = Settings.Global.getString(ClientApp.getAppContext().getContentResolver(), "scm_provisioning_user_id");
        if (ret != null && !ret.isEmpty()) {

        }
        return ret;
    }

    public boolean isServiceType(NotificationServiceType serviceType) {
        if (notificationServiceType.equals(serviceType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example, with incomingCallTime at t, a query at t + 61000 ms clears the flag and returns
     * false, while a query at t + 59000 ms still returns true.
     */
    public boolean isIncomingCallPending() {
        if (incomingCallPending) {
            // A pending call lapses 60000 ms (one minute) after incomingCallTime. The flag is
            // cleared only when it is queried.
            if ((System.currentTimeMillis() - incomingCallTime) > 60000L) {
                incomingCallPending = false;
            }
        }
        return incomingCallPending;
    }

    /**
     * Checks the cached field without refreshing it from preferences, so it reflects the last
     * setMgmtUrl, getMgmtUrl or constructor value.
     */
    public boolean isSslMgmtUrl() {
        if (TextUtils.isEmpty(mgmtUrl)) {
            com.taldalio.util.Log.e("nubo.NuboParams", "isSSLMgmtUrl. MgmtURL is null");
            return false;
        }

        if (mgmtUrl.startsWith("https"))
            return true;
        else
            return false;
    }

    public boolean isNcmReady() {
        return ncmReady;
    }

    /**
     * The disableFingerprint resource overrides everything; below Android M it always gives false,
     * and otherwise it checks only for fingerprint hardware, not for enrolled fingerprints.
     */
    public boolean isFingerprintAvailable() {
        if (context.getResources().getBoolean(R.bool.disableFingerprint))
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fp = context.getSystemService(FingerprintManager.class);
            if (fp != null && fp.isHardwareDetected() == true)
                return true;
            else
                return false;
        } else
            return false;
    }
}
