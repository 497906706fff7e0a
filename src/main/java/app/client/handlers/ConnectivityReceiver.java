package app.client.handlers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether there is a connected network right now. The network type kept for the
 * login screens, and the broadcasts that update it, are in app.session.ConnectionState.
 */
public class ConnectivityReceiver {

    /**
     * True when the default network is connected (ErrorActivity sends its track events then, and
     * queues them otherwise).
     */
    public static boolean isOnline(Context context) {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
