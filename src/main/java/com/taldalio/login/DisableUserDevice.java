package com.taldalio.login;

import app.session.NuboParams;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.util.NuboActivity;

public class DisableUserDevice extends NuboActivity {

	public final NuboParams settings = NuboParams.getInstance();
	public TextView messageText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_disable_user_device);

		if (ClientApp.isXlarge){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);    
		}

		this.messageText = this.findViewById(R.id.disableMsg);
		String message = "";

		// disableStatus holds the status that opened this screen. Status 5 shows the device
		// message; status 6 shows the user message, which also has an orgName placeholder.
		if (settings.disableStatus == 5){
			message = this.getResources().getString(R.string.disable_device_message);
		}else{
			message = this.getResources().getString(R.string.disable_user_message);
			message = message.replace("orgName", settings.orgName);
		}

		// The placeholders are literal words inside the string resources. adminName and
		// adminEmail hold the values the same reply carried under those keys.
		message = message.replace("adminName", settings.adminName);
		message = message.replace("adminEmail", settings.adminEmail);

		this.messageText.setText(message);
	}
}
