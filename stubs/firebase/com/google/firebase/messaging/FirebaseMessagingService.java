/*
 * Stand-in for Firebase's FirebaseMessagingService: a started service. An intent with the extra
 * "token" delivers a new token, which becomes the instance's token; any other intent is a data
 * message whose extras are its data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                // from now on the instance's token (FirebaseInstanceId keeps it in these preferences)
                getSharedPreferences("firebase_instance_id", MODE_PRIVATE).edit().putString("token", token).apply();
                onNewToken(token);
            } else {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
