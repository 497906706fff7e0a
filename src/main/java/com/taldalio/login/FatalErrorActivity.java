package com.taldalio.login;

import app.network.GeneralUtils;

import android.os.Bundle;

import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

/**
 * Final screen using the device_rooted layout. It sets ClientApp.isDeviceRooted and closes itself
 * when stopped or on back.
 */
public class FatalErrorActivity extends NuboActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	
        super.onCreate(savedInstanceState);

        Log.e("FatalErrorActivity", "Start FatalErrorActivity");
        ClientApp.isDeviceRooted = true;

        setContentView(R.layout.device_rooted);
        
        // Background Fit To Screen Implementation
        GeneralUtils.setViewBackground(this.findViewById(R.id.deviceRootedRL));
    }
	
	@Override
	public void onStop(){
		
		super.onStop();
		finish();
	}
	
	@Override
	public void onBackPressed(){
	    finish();
	}
}
