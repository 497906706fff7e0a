/*
 * On each FCM token refresh, makes sure ClientApp is initialized and re-registers for push
 * notifications when registration is enabled and FCM is the configured service type.
 */
package com.taldalio.login;

import app.session.NuboParams;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.taldalio.api.ClientApp;

/**
 * Receives FCM token refreshes and registers for push notifications.
 */

public class NuboInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
        if (!ClientApp.isInitialized()) {
            ClientApp.init(getApplicationContext());
        }
        // Registration is skipped entirely when the static pushRegistrationDisabled flag is set.
        if (!NuboParams.pushRegistrationDisabled) {
            // Register for FCM notifications
            if (NuboParams.getInstance().isServiceType(NuboParams.NotificationServiceType.FCM)) {
                NuboParams.getInstance().registerNotificationService();
            }
        }

    }
}
