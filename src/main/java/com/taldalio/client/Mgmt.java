/*
 * Shows and edits the management server settings. onCreate binds the views, and onResume fills
 * them from NuboParams, hiding the gateway and menu controls in withService mode. onPause writes
 * the edited email and server back only outside withService mode, then either goes back or opens
 * GreetingActivity.
 */
package com.taldalio.client;

import app.network.GeneralUtils;
import app.session.NuboParams;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalio.login.GreetingActivity;
import com.taldalio.login.R;

/**
 * @descrption Management Backend configuration 
 *
 */
public class Mgmt extends Activity {
	
	/**
	 * Holds the management URL as read in onResume; it is set only outside withService mode and
	 * compared with the edited URL in onPause.
	 */
	public String originalServer = "";
	public EditText emailField;
	public EditText serverField;
	public EditText gatewayField;
	public Button menuButton;
	public TextView emailLabel;
	public TextView gatewayLabel;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mgmt);
		
		emailField = findViewById(R.id.mgmtEmailET);
		serverField = findViewById(R.id.mgmtServerET);
		gatewayField = findViewById(R.id.mgmtGwET);
		menuButton = findViewById(R.id.menuBtn);
		emailLabel = findViewById(R.id.mgmtEmailTV);
		gatewayLabel = findViewById(R.id.mgmtGwTV);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Read before the mode check, though only used when withService is false.
		String newEmail = emailField.getText().toString();
		String newServer = serverField.getText().toString();
		NuboParams params = NuboParams.getInstance();

		//If this to in withService mode then wa don't needed to update params here.
		if(!NuboParams.withService) {
			params.email = newEmail;
			params.setMgmtUrl(newServer);
			params.saveSettings();
			
			/* If we have edited the mgmt URL, try to connect to the new server immediately */
			if (originalServer.contains(newServer)) {
				super.onBackPressed();
			} else {
				GeneralUtils.startActivityForClass(this, GreetingActivity.class);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		NuboParams params = NuboParams.getInstance();
		
		String email;
		String server;
		String gateway;
		// withService mode shows the provisioning user id and no gateway; otherwise the VA id and
		// gateway IP are shown and the URL is remembered for onPause.
		if (NuboParams.withService) {
			email = params.getScmProvisioningUserId();
			server = params.getMgmtUrl();
			gateway = "";
		} else {
			email = params.getVaId();
			server = params.getMgmtUrl();
			originalServer = server;
			gateway = params.getGatewayIp();
		}
		emailField.setText(email);
		serverField.setText(server);
		gatewayField.setText(gateway);
		if (NuboParams.withService) {
			emailField.setEnabled(false);
			serverField.setEnabled(false);
		}
		
		
		if (NuboParams.withService) {
			menuButton.setVisibility(View.GONE);
			gatewayLabel.setVisibility(View.GONE);
			gatewayField.setVisibility(View.GONE);
			emailField.setEnabled(true);
			emailLabel.setText(getResources().getString(R.string.userName));
		} else {
			emailField.setEnabled(false);
		}
		
		
	}
	

}
