package com.taldalio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets NotificationService's NOTIF_DELETE_ACTION (a platform notification was dismissed; extras
 * keyHash and nuboPackageID) and DECLINE_CALL_ACTION (an incoming call was declined; extras
 * nuboPackageID and declineCall "1").
 */
public class NotifDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String nuboPackageID = intent.getStringExtra("nuboPackageID");
        if ("DECLINE_CALL_ACTION".equals(action)) {
            boolean declineCall = "1".equals(intent.getStringExtra("declineCall"));
            Log.i("NotifDeleteReceiver", "call declined. nuboPackageID: " + nuboPackageID + ", declineCall: " + declineCall);
            // session: tell the platform the call was declined
        } else if ("NOTIF_DELETE_ACTION".equals(action)) {
            String keyHash = intent.getStringExtra("keyHash");
            Log.i("NotifDeleteReceiver", "notification dismissed. nuboPackageID: " + nuboPackageID + ", keyHash: " + keyHash);
            // session: tell the platform the notification was dismissed
        }
    }
}
