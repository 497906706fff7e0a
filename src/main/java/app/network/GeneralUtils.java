/*
 * Static helpers for the login flow and the session; the only state they keep is the security
 * provider, built on first use. Every screen change goes through startActivityByName, which asks
 * resolveActivityClass for a replacement registered by an embedding app before it builds the
 * intent; showErrorActivity and secondFactorAuth are built on it. The other helpers read platform
 * facts (display size, device administrators, build fields, network interfaces) or flags from
 * NuboParams. Failures they catch are logged and turned into a neutral result (false, null or "")
 * instead of being thrown.
 */
package app.network;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;

import app.image.WallpaperManager;
import app.security.ExtendedSecurityProvider;
import app.session.MgmtApiCall;
import app.session.NuboParams;
import app.session.SecurityProvider;

import com.taldalio.api.ClientApp;
import com.taldalio.login.BiometricLogin;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.OTPForm;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;

/**
 * Helpers shared by the login screens and the session: opening screens (with the replacements an
 * embedding app registers in ClientApp.customActivities), the error screen, the wallpaper
 * background, device facts, the request signature and the security provider.
 */
public final class GeneralUtils {
    private static final String TAG = "nubo.GeneralUtils";

    /**
     * Frame-rate preference of the client (NuboParams.getClientFrameRate): UNKNOWN leaves the
     * choice to the server.
     */
    public enum RiskLevel {
        UNKNOWN, LOW, MEDIUM, HIGH
    }

    /**
     * Built on the first getSecurityProvider call and then kept for the life of the process; it is
     * read and written only inside that synchronized method.
     */
    private static SecurityProvider securityProvider = null;

    private GeneralUtils() {
    }

    /**
     * Starts the screen for cls, or the one an embedding app put in its place, and leaves the
     * calling screen running.
     */
    public static void startActivityForClass(Activity activity, Class<?> cls) {
        // Same path as startActivityByName with no extras and finishCaller false, so the
        // replacement lookup still applies.
        startActivityByName(activity, cls, null, false);
    }

    /**
     * Starts the screen for cls (or its replacement from ClientApp.customActivities) with the given
     * extras. With finishCaller the calling screen is finished, so Back does not return to it: the
     * login screens use this when the next screen replaces them (e.g. an expired passcode moving
     * on to SelectPasscode), while the session screen opens Settings without closing itself.
     */
    public static void startActivityByName(Activity activity, Class<?> cls, Bundle extras, boolean finishCaller) {
        // A missing screen or class is logged and ignored instead of throwing, so nothing starts
        // and the caller is not finished.
        if (activity == null || cls == null) {
            Log.e(TAG, "startActivityByName: no activity or no class to start");
            return;
        }
        // The replacement is chosen before the intent is built, so the extras go to whichever
        // screen actually starts.
        Class<?> target = resolveActivityClass(cls);
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        Log.d(TAG, "startActivityByName: " + target.getName() + " from " + activity.getClass().getSimpleName());
        activity.startActivity(intent);
        // finish runs only after startActivity has been called, so the caller closes once the next
        // screen has been requested.
        if (finishCaller) {
            activity.finish();
        }
    }

    /**
     * Opens ErrorActivity showing message as its error text (ERROR_MESSAGE extra).
     */
    public static void showErrorActivity(Activity activity, String message) {
        Log.e(TAG, "showErrorActivity: " + message);
        Bundle extras = new Bundle();
        // A null message is still put under the key.
        extras.putString("ERROR_MESSAGE", message);
        // Goes through the replacement lookup too, so an embedding app can supply its own error
        // screen; the caller stays open beneath it.
        startActivityByName(activity, ErrorActivity.class, extras, false);
    }

    /**
     * The screen an embedding app registered in place of cls (MainActivity fills
     * ClientApp.customActivities, ClientApp.start stores it), or cls itself.
     */
    private static Class<?> resolveActivityClass(Class<?> cls) {
        ClientApp app = ClientApp.instance;
        if (app != null) {
            Map<Class<?>, Class<?>> custom = app.customActivities;
            if (custom != null) {
                // The lookup uses cls itself as the key, so an entry registered for a superclass
                // of cls is not used.
                Object replacement = custom.get(cls);
                // The map comes from the embedding app unchecked, so a value that is not an
                // Activity class is ignored.
                if (replacement instanceof Class && Activity.class.isAssignableFrom((Class<?>) replacement)) {
                    return (Class<?>) replacement;
                }
            }
        }
        return cls;
    }

    /**
     * Sets the wallpaper, cropped to the display, as the background of v. The background is left
     * as it is when no wallpaper bitmap can be made.
     */
    public static void setViewBackground(View v) {
        if (v == null) {
            return;
        }
        Context context = v.getContext();
        // The default display's metrics give the size the wallpaper is cropped to.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Bitmap bitmap = null;
        try {
            // The application context is passed to the WallpaperManager singleton, not the view's
            // own context.
            bitmap = WallpaperManager.getInstance(context.getApplicationContext()).fitToScreen(metrics);
        } catch (RuntimeException e) {
            // fitToScreen throws when a wallpaper resource cannot be loaded.
            Log.e(TAG, "setViewBackground: cannot make the wallpaper bitmap", e);
        }
        if (bitmap != null) {
            v.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    /**
     * Looks for intrusive apps when the checkantivirus flag is set: apps other than this one that
     * are active device administrators, as security and antivirus apps make themselves to lock or
     * wipe the device. Each one found is logged.
     *
     * @return true if such an app is present
     */
    public static boolean checkAntivirus() {
        // With the flag off no check runs, and the answer is false even if such apps are
        // installed.
        if (!NuboParams.getInstance().checkAntivirus) {
            return false;
        }
        Context context = ClientApp.getAppContext();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing service and an empty admin list both count as nothing found.
        List<ComponentName> admins = dpm != null ? dpm.getActiveAdmins() : null;
        boolean found = false;
        if (admins != null) {
            for (ComponentName admin : admins) {
                // Apps are told apart by package name, so this app's own admin entry never counts,
                // and the loop goes on after a match so that every one is logged.
                if (!context.getPackageName().equals(admin.getPackageName())) {
                    Log.w(TAG, "checkAntivirus: device administrator app present: " + admin.getPackageName());
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * HMAC-SHA1 of data keyed with key (both UTF-8), as lowercase hex: the activation signature
     * and player id sent to the management server. Null if data is null.
     */
    public static String computeHmacSha1(String data, String key) {
        if (data == null) {
            return null;
        }
        // A null key is handled like an empty one.
        byte[] keyBytes = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length == 0) {
            // SecretKeySpec refuses an empty key; HMAC pads a short key with zero bytes, so one
            // zero byte is the same key.
            keyBytes = new byte[1];
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA1"));
            // The data is hashed as UTF-8 bytes, so non-ASCII text gives the same signature on any
            // device default charset.
            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first; the & 0xF removes the sign
                // extension of >> on a negative byte, e.g. (byte) 0xA3 is -93, -93 >> 4 is -6, and
                // -6 & 0xF is 10, giving "a3".
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            // SHA-1 gives 20 bytes, so the string is always 40 characters.
            return hex.toString();
        } catch (Exception e) {
            // Any failure (no HmacSHA1 algorithm, key refused) also returns null, the same value
            // as null data, so callers cannot tell the two apart.
            Log.e(TAG, "computeHmacSha1 failed", e);
            return null;
        }
    }

    /**
     * Manufacturer and model, e.g. "samsung SM-G991B"; the model alone when it already starts
     * with the manufacturer (e.g. "HTC One" from "HTC").
     */
    public static String getDeviceName() {
        // Null build fields become ""; an empty manufacturer is a prefix of every model, so the
        // model alone is returned.
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // Locale.US keeps the lowercasing free of locale rules such as the Turkish dotless i; e.g.
        // "sm-g991b" does not start with "samsung", so "samsung SM-G991B" is returned.
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Null when email is a valid address; otherwise the text to show: R.string.emptyField for an
     * empty one, R.string.invalidEmail for a malformed one.
     */
    public static String getEmailValidationError(String email) {
        Context context = ClientApp.getAppContext();
        // Input made only of whitespace counts as empty and gets the emptyField text, not
        // invalidEmail.
        if (email == null || email.trim().isEmpty()) {
            return context.getString(R.string.emptyField);
        }
        // The address is checked as it will be sent, so surrounding spaces make it invalid.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return context.getString(R.string.invalidEmail);
        }
        return null;
    }

    /**
     * The first address of an interface that is up, IPv4 or IPv6 as asked, or "" if there is
     * none. Loopback addresses are skipped, and so are IPv6 link-local ones; an IPv6 address is
     * returned without its zone suffix.
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            // Interfaces and their addresses are tried in the order the system lists them, so with
            // several interfaces up the first match wins.
            for (NetworkInterface intf : Collections.list(interfaces)) {
                if (!intf.isUp()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isIPv4 = addr instanceof Inet4Address;
                    // Only loopback is filtered for IPv4, so an IPv4 link-local address can still
                    // be returned.
                    if (useIPv4 && isIPv4) {
                        return addr.getHostAddress();
                    }
                    if (!useIPv4 && !isIPv4 && !addr.isLinkLocalAddress()) {
                        String ip = addr.getHostAddress();
                        // Everything from '%' on is dropped, so an address reported as "x%wlan0"
                        // comes back as "x".
                        int zone = ip.indexOf('%');
                        return zone < 0 ? ip : ip.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // A SocketException from the interface list, or any other failure, gives the same ""
            // as having no address.
            Log.e(TAG, "getIpAddress failed", e);
        }
        return "";
    }

    /**
     * The process-wide security provider (Conscrypt based), made on first use.
     */
    public static synchronized SecurityProvider getSecurityProvider() {
        // synchronized makes concurrent first calls build only one provider.
        if (securityProvider == null) {
            securityProvider = new ExtendedSecurityProvider();
        }
        return securityProvider;
    }

    /**
     * Runs the second authentication factor the server asked for (getClientConf
     * secondFactorAuthType) after a password or passcode was accepted: "otp" and "ssenstone_otp"
     * open OTPForm, "fido" and "ssenstone_fido" open the fingerprint login BiometricLogin. The
     * transaction id of the accepted check goes along as the "trId" extra.
     */
    public static void secondFactorAuth(Activity activity, String secondFactor, String trId) {
        Class<?> cls;
        // equals is called on the constants, so a null secondFactor matches none of the first two
        // groups and reaches the empty check.
        if (ClientApp.Params.SECOND_FACTOR_AUTH_OTP.equals(secondFactor)
                || ClientApp.Params.SECOND_FACTOR_AUTH_SSENSTONE_OTP.equals(secondFactor)) {
            cls = OTPForm.class;
        } else if (ClientApp.Params.SECOND_FACTOR_AUTH_FIDO.equals(secondFactor)
                || ClientApp.Params.SECOND_FACTOR_AUTH_SSENSTONE_FIDO.equals(secondFactor)) {
            cls = BiometricLogin.class;
        } else if (TextUtils.isEmpty(secondFactor) || ClientApp.Params.SECOND_FACTOR_AUTH_NONE.equals(secondFactor)) {
            // No second factor after all: continue as the callers do for "none".
            LoginController.getInstance().nuboAuthProcess(activity);
            return;
        } else {
            // An unknown factor is not skipped.
            showErrorActivity(activity, "Unsupported second factor authentication: " + secondFactor);
            return;
        }
        Bundle extras = null;
        // With an empty trId no Bundle is made, so the next screen gets no extras at all rather
        // than an empty "trId".
        if (!TextUtils.isEmpty(trId)) {
            extras = new Bundle();
            extras.putString("trId", trId);
        }
        Log.i(TAG, "secondFactorAuth: " + secondFactor + " -> " + cls.getSimpleName());
        // The caller is not finished, so Back from the second-factor screen returns to it.
        startActivityByName(activity, cls, extras, false);
    }

    /**
     * True when one certificate of the TLS peer on socket has the public key of the pinned
     * certificate (MgmtApiCall.sslPinning compares them). Always true when pinning is off
     * (NuboParams.sslPinning); false for a socket that is not TLS or whose handshake fails.
     */
    public static boolean verifyPinnedCertificate(Socket socket) {
        if (!NuboParams.getInstance().sslPinning) {
            return true;
        }
        // A plain socket has no certificates to compare, so it fails the check instead of passing
        // it.
        if (!(socket instanceof SSLSocket)) {
            Log.e(TAG, "verifyPinnedCertificate: not a TLS socket");
            return false;
        }
        try {
            // getSession runs the handshake if it has not run yet; getPeerCertificates throws
            // when the peer was not verified.
            return MgmtApiCall.sslPinning(((SSLSocket) socket).getSession().getPeerCertificates());
        } catch (Exception e) {
            Log.e(TAG, "verifyPinnedCertificate failed", e);
        }
        return false;
    }
}
