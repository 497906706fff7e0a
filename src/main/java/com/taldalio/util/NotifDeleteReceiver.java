package com.taldalio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldalio.client.NuboClientActivity;

import app.client.handlers.CommandDispatcher;
import app.stream.OutStreamManager;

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
            if (declineCall) {
                OutStreamManager.getInstance().sendCmd(CommandDispatcher.CALL_DECLINE, processId(), nuboPackageID);
            }
        } else if ("NOTIF_DELETE_ACTION".equals(action)) {
            String keyHash = intent.getStringExtra("keyHash");
            Log.i("NotifDeleteReceiver", "notification dismissed. nuboPackageID: " + nuboPackageID + ", keyHash: " + keyHash);
            OutStreamManager.getInstance().sendCmd(CommandDispatcher.NOTIFICATION_CANCEL, processId(), nuboPackageID,
                    keyHash);
        }
    }

    /** The platform's focused process while a session runs. */
    private static int processId() {
        NuboClientActivity activity = NuboClientActivity.instance;
        return activity != null ? activity.currentProcessId : 0;
    }
}
