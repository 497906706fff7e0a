/*
 * Hosts the client as an Android activity. onCreate initializes ClientApp with the application
 * context, registers this activity as its lifecycle listener and passes the launch intent on.
 * onNewIntent passes later intents the same way, and every onResume starts ClientApp with
 * startOptions.
 */
package com.taldalio.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboLifecycleListener;
import com.taldalio.login.R;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements NuboLifecycleListener {
    private static final String TAG = "MainActivity";

    /**
     * Hands the current intent to ClientApp as a notification intent, then clears it, so getIntent
     * returns null until onNewIntent stores the next one.
     */
    public final void handleIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.e(TAG, "getIntentParams. action: " + action + ", type: " + type);
        ClientApp.getInstance().handleNotificationIntent(intent);
        setIntent(null);
    }

    public Map<Class<?>, Class<?>> customActivities = new HashMap<Class<?>, Class<?>>() {
    };

    /**
     * Built in an instance initializer that reads customActivities, which works only because that
     * field is declared, and so initialized, above this one.
     */
    public Map<String, ?> startOptions = new HashMap<String, Object>() {
        {
            put("customActivities", customActivities);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        com.taldalio.util.Log.e(TAG, "Init ClientApp.");
        ClientApp.init(getApplicationContext());
        setContentView(R.layout.activity_main);
        ClientApp.getInstance().setLifecycleListener(this);
        handleIntent();
    }


    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientApp.getInstance().start(startOptions);

    }

    @Override
    public void onNuboStart() {

    }

    @Override
    public void onNuboStop() {

    }
}
