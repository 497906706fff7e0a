/*
 * Stand-in for Firebase's FirebaseApp. The registry serves com.google.firebase:firebase-messaging
 * from 20.0.1 and firebase-iid from 19.0.0, but none of them holds FirebaseInstanceIdService, which
 * NuboInstanceIDListenerService extends, and the instance token comes from Google's servers, which
 * can't be reached here. Holds the application context for the instance-id and messaging
 * stand-ins beside it.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
