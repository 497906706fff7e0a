package com.taldalio.login;

import app.session.NuboParams;
import app.network.NotificationService;

import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;

import java.util.Map;

/**
 *
 * Firebase messaging service.
 * Stores refreshed push tokens and passes received messages to the notification service.
 *
 */
public class GCMIntentService extends FirebaseMessagingService {

    /**
     * Called when a new token for the default Firebase project is generated.
     *
     * @param token The token used for sending messages to this application instance.
     */
    @Override
    public void onNewToken(String token) {
        Log.i("FirebaseMessagingService", "Refreshed token: " + token);
        String pushType = "base64";
        // The token is stored as "base64" followed by its Base64 form, without padding or line
        // breaks. For example, "ab" becomes "base64YWI".
        final String pushToken = pushType + Base64.encodeToString(token.getBytes(), Base64.NO_PADDING |Base64.NO_WRAP );
        if (!ClientApp.isInitialized()) {
            ClientApp.init(getApplicationContext());
        }
        NuboParams.getInstance().pushToken = pushToken;
        // kept under "regId"; activation and getClientConf send pushToken
        NuboParams.getInstance().saveSettings();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        String from = message.getFrom();
        Map<String, String> data = message.getData();
        Log.e("nubo.Debugger", "onMessageReceived: " + from);
        // Only the data map is handed on; the sender is just logged.
        NotificationService.getInstance(this).handleNotification(data);
    }
}
