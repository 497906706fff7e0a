/*
 * Tracks the connectivity type in one shared instance: init seeds networkType and registers the
 * instance for CONNECTIVITY_ACTION once, after which onReceive recomputes the value on each
 * broadcast. Both paths go through readNetworkType, which reads NetworkCapabilities from API 23
 * and the older NetworkInfo types below that. The value is kept current only after init has run;
 * other code just reads networkType.
 */
package app.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;

/**
 * The process-wide connectivity listener: holds the type of the current default network in
 * networkType and keeps it updated from the system's connectivity broadcasts. ClientApp registers
 * it once through init().
 *
 * Values: 0 = no network, 1 = Wi-Fi, 2 = mobile data, 3 = another transport (ethernet,
 * bluetooth, ...). With NuboParams.wifiDisable set, the login screens go on only when networkType
 * is 2.
 */
public class ConnectionState extends BroadcastReceiver {
    private static final String TAG = "nubo.ConnectionState";

    private static final int TYPE_NONE = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_MOBILE = 2;
    private static final int TYPE_OTHER = 3;

    private static ConnectionState instance = null;
    /**
     * Keeps repeated init calls from registering the same receiver twice; it is only touched
     * inside the synchronized init.
     */
    private static boolean registered = false;

    /**
     * volatile because onReceive writes it while other threads may read it.
     */
    public volatile int networkType = TYPE_NONE;

    public static synchronized ConnectionState getInstance() {
        if (instance == null) {
            instance = new ConnectionState();
        }
        return instance;
    }

    /**
     * Reads the current network type and registers for its changes on the application context.
     * Later calls only refresh the value.
     */
    public static synchronized void init() {
        Context context = ClientApp.getAppContext();
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ConnectionState state = getInstance();
        // Refreshed on every call, even when the receiver is already registered.
        state.networkType = readNetworkType(appContext);
        if (!registered) {
            // Runtime registration: from API 24 a manifest receiver no longer gets this broadcast.
            // A not-exported receiver still gets the platform's broadcasts.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // The overload that takes an export flag is used from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(state, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(state, filter);
            }
            registered = true;
        }
        Log.i(TAG, "init networkType: " + state.networkType);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Anything other than the connectivity action is ignored, even though the filter already
        // limits what arrives.
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            return;
        int type = readNetworkType(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        if (type != networkType) {
            Log.i(TAG, "networkType: " + networkType + " -> " + type);
        }
        // Assigned even when unchanged; the comparison above only decides whether a change is
        // logged.
        networkType = type;
    }

    private static int readNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return TYPE_NONE;
        // getActiveNetwork and NetworkCapabilities are used from API 23 only; older levels take
        // the NetworkInfo path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Capabilities name the transports under a VPN too; Wi-Fi is checked first, so
            // any Wi-Fi use counts as Wi-Fi.
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
            if (caps == null)
                return TYPE_NONE;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return TYPE_WIFI;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                return TYPE_MOBILE;
            // Any other transport, such as ethernet or bluetooth, falls here.
            return TYPE_OTHER;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network that is not connected yet counts as no network.
        if (info == null || !info.isConnected())
            return TYPE_NONE;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            // WiMAX is counted as mobile data, together with the other cellular types.
            case ConnectivityManager.TYPE_WIMAX:
                return TYPE_MOBILE;
            default:
                return TYPE_OTHER;
        }
    }
}
