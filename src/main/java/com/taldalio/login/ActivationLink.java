/*
 * Shows the VA id the activation message was sent to and lets the user change it. onResume starts
 * LoginController's validation check for this activity, and both the change email button and the
 * back key stop that check before leaving.
 */
package com.taldalio.login;

import app.network.GeneralUtils;
import app.session.NuboParams;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.util.NuboActivity;

public class ActivationLink extends NuboActivity {

	public Button changeEmailButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_link_change_email);
		GeneralUtils.setViewBackground(findViewById(R.id.activationRelativeLayout));
		if(ClientApp.isXlarge){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		TextView userName = findViewById(R.id.activationEmailTextViewEmail);
		changeEmailButton = findViewById(R.id.activationChangeEmailBtn);		
		userName.setText(NuboParams.getInstance().getVaId());
		changeEmailButton.setOnClickListener(changeEmailListener);
		
		TextView txt = findViewById(R.id.activationTextViewEmail);
		String str = getResources().getString(R.string.activationSent);
		Spanned res = null;
		// From Android N the string is parsed with FROM_HTML_OPTION_USE_CSS_COLORS so CSS color
		// styles apply; older releases use the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			res = Html.fromHtml(str, Html.FROM_HTML_OPTION_USE_CSS_COLORS);
		} else {
			res = Html.fromHtml(str);
		}
		txt.setText(res);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// A click disables the button before the screen leaves; resuming makes it clickable again.
		changeEmailButton.setClickable(true);
		LoginController.getInstance().checkValidation(this, true,null);
		// The antivirus check runs on each resume, but only when NuboParams asks for it.
		if (NuboParams.getInstance().checkAntivirus)
			GeneralUtils.checkAntivirus();
	}

	public View.OnClickListener changeEmailListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.activationChangeEmailBtn:
				changeEmailButton.setClickable(false);
				Intent intent = null;
				LoginController.getInstance().stopValidation();
				// The destination follows createuserdisable: ExistingUserActivation when it is
				// true, CreatePlayer when it is false.
				if(getResources().getBoolean(R.bool.createuserdisable))
					intent = new Intent(ActivationLink.this, ExistingUserActivation.class);
				else
					intent = new Intent(ActivationLink.this, CreatePlayer.class);
				startActivity(intent);
				finish();
				break;
			}
		}
	};


	
	@Override
	public void onBackPressed() {
		LoginController.getInstance().stopValidation();
		finish();
	}
}
