/*
 * Shows a single-button screen whose button, like the back key, moves on to a new activation flow
 * and closes this screen. The createuserdisable resource picks both the button text and the next
 * screen, so the label and the destination always match.
 */
package com.taldalio.login;

import app.network.GeneralUtils;
import app.session.NuboParams;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taldalio.api.ClientApp;
import com.taldalio.util.NuboActivity;

public class ActivationExpired extends NuboActivity {

    public Button activateButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_expired);
        GeneralUtils.setViewBackground(findViewById(R.id.activationExpiredRL));
        if(ClientApp.isXlarge){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        activateButton = findViewById(R.id.activationExpiredButton);
        if(getResources().getBoolean(R.bool.createuserdisable))
            activateButton.setText(R.string.activateDevice);
        else
            activateButton.setText(R.string.createNewPlayer);
    }

    /**
     * Only the activation button acts; clicks from any other view id fall through to default and
     * do nothing.
     */
    public void myClickHandler(View targetView) {
        switch (targetView.getId()) {
            case R.id.activationExpiredButton:
                goToNextScreen();
                break;

            default:
                break;
        }
    }

    /**
     * With createuserdisable true, the next screen is SMSUserActivation when smsActivation is set
     * and ExistingUserActivation otherwise; with it false, the user goes to CreatePlayer. This
     * activity then finishes, so back does not return here.
     */
    public final void goToNextScreen(){
        Intent intent = null;
        if(getResources().getBoolean(R.bool.createuserdisable)){
            NuboParams params = NuboParams.getInstance();
            if (params.smsActivation) {
                intent = new Intent(this, SMSUserActivation.class);
            }
            else {
                intent = new Intent(this, ExistingUserActivation.class);
            }
        } else {
            intent = new Intent(this, CreatePlayer.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        goToNextScreen();
        finish();
    }

}
