/*
 * Answers a connectivity check by testing one shared value: any network type other than 0 counts
 * as online, so the answer follows whatever ConnectionState last recorded.
 */
package app.client.handlers;

import android.content.Context;

import app.session.ConnectionState;

/**
 * Whether there is a connected network right now, from the network type that
 * app.session.ConnectionState keeps updated from the system's broadcasts.
 */
public class ConnectivityReceiver {

    /**
     * True when the default network is connected (ErrorActivity sends its track events then, and
     * queues them otherwise).
     */
    public static boolean isOnline(Context context) {
        return ConnectionState.getInstance().networkType != 0;
    }
}
