/*
 * Offers two buttons. Cancel stops and restarts LoginController's validation for this activity and
 * closes the screen. Close sessions calls the management server's closeOtherSessions with the
 * encoded login token through an ActiveSessionCallback. The window is kept out of screenshots
 * unless screen capture is enabled.
 */
package com.taldalio.login;

import app.login.ActiveSessionCallback;
import app.network.GeneralUtils;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.taldalio.api.ClientApp;
import com.taldalio.util.NuboActivity;

public class ActiveSession extends NuboActivity {

    public Button cancelButton;
    public Button closeSessionsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_session);
        GeneralUtils.setViewBackground(findViewById(R.id.activationRelativeLayout));
        if(ClientApp.isXlarge){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        cancelButton = findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(clickListener);
        closeSessionsButton = findViewById(R.id.closeSessBtn);
        closeSessionsButton.setOnClickListener(clickListener);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while
        // enableScreenCapture is false.
        if (!NuboParams.getInstance().enableScreenCapture) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancelBtn:
                    // Disabled until the next onResume, so a repeat tap is ignored while the
                    // screen closes.
                    cancelButton.setClickable(false);
                    LoginController.getInstance().stopValidation();
                    LoginController.getInstance().checkValidation(ActiveSession.this, false,null);
                    finish();
                    break;
                case R.id.closeSessBtn:
                    // This button is not re-enabled in onResume, so after one tap it stays
                    // disabled for the life of this activity.
                    closeSessionsButton.setClickable(false);
                    NuboParams params = NuboParams.getInstance();
                    // The token goes through MgmtUrls.encode because it becomes a query parameter
                    // in the URL below.
                    String loginToken = MgmtUrls.encode(params.loginToken);
                    // A Handler created here is bound to the main thread's looper, since click
                    // listeners run on that thread.
                    Handler handler = new Handler();

                    String url = params.getMgmtUrl() + "/closeOtherSessions?loginToken=" + loginToken;
                    ActiveSessionCallback callback = new ActiveSessionCallback(ActiveSession.this, true, url, null, handler);
                    callback.start();
                    break;
            }
        }
    };


    @Override
    public void onBackPressed() {
        LoginController.getInstance().stopValidation();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        cancelButton.setClickable(true);
    }

}
