package com.taldalio.login;

import app.session.ConnectionState;
import app.session.MgmtUrls;
import app.session.NuboParams;
import app.login.ForgotPasscodeCallback;
import app.network.GeneralUtils;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

/**
 * This activity will guide the user to reset his password/passcode/Key
 * 
 */
public class ForgotPasscode extends NuboActivity {
	/**
	 * To differentiate between FullFeature and PrivateFone
	 */
	public boolean isPrivateFlavor = false;

	/**
	 * to Reset password/Passcode
	 */
	public TextView resetPasscodeView;
	
	/**
	 * 
	 * @param v
	 *            = view to handle click events
	 */
	public void myClickHandler(View v) {
		// Both buttons finish this screen at the end; any other id returns early and leaves it
		// open.
		int id = v.getId();
		switch (id) {
		case R.id.fpButtonOK: {
			
			// The reset request carries the stored login token.
			String loginToken = NuboParams.getInstance().loginToken;
			String url = NuboParams.getInstance().getMgmtUrl()
					+ "/resetPasscode?loginToken="
					+ MgmtUrls.encode(loginToken);
			// The action value follows the same branch order as the label in onCreate, so the
			// request matches the text shown. Neither flag set means no action parameter.
			if(NuboParams.getInstance().resetBiometric){
				url += "&action=4";
			}else if(NuboParams.getInstance().resetOtp){
				url += "&action=5";
			}
			// The whole URL, action included, goes through MgmtUrls.withProvisioningUser() only after
			// the query is complete.
			if (NuboParams.withService) {
				url = MgmtUrls.withProvisioningUser(url);
			}

                // check if wifiDisable is required
                if(NuboParams.getInstance().wifiDisable && ConnectionState.getInstance().networkType != 2){
                    // The class is loaded by name, so if it is absent the exception is caught and
                    // the error screen opens instead.
                    try{
                        Class<?> wifiDisableClass = Class.forName("com.taldalio.login.WifiDisableActivity");
                        GeneralUtils.startActivityForClass(this,wifiDisableClass);
                    } catch (ClassNotFoundException ex){
                        Log.e("resetPasscodeCall", "WifiDisableActivity. Class Not Found Exception" + ex.getMessage());
                        GeneralUtils.startActivityForClass(ForgotPasscode.this, ErrorActivity.class);
                    }
                    // Return here so the shared finish() below is not reached a second time and no
                    // reset request starts.
                    finish();
                    return;
                }
                else{
                    // A Handler made here is bound to the click thread's Looper, so the callback
                    // can post results back to it.
                    Handler handler = new Handler();
                    ForgotPasscodeCallback callback = new ForgotPasscodeCallback(ForgotPasscode.this,false,url,null,handler);
                    callback.start();
                }
			break;
		}
		case R.id.fpButtonCancel: {
			// Cancel sets one flag, picked in the same order as the reset URL, and then runs
			// authentication again.
			if(NuboParams.getInstance().resetBiometric){
				NuboParams.getInstance().cancelBiometric = true;
			}else if(NuboParams.getInstance().resetOtp){
				NuboParams.getInstance().cancelOtp = true;
			}else {
				NuboParams.getInstance().cancelPassword = true;

			}
			LoginController.getInstance().nuboAuthProcess(this);
			break;
		}
		default:
			return;
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (NuboParams.getInstance().nuboClientFlavor.equals("privateFone")) {
			isPrivateFlavor = true;
		}
		setContentView(R.layout.forgot_passcode);
		if (!isPrivateFlavor) {
			// set the background
			View view = findViewById(R.id.forgotPasscodeRL);
			GeneralUtils.setViewBackground(view);
		}

		if (ClientApp.isXlarge) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// Reset password/Key
		resetPasscodeView = this.findViewById(R.id.resetPasscode);

		// passcodeType equal to 1 picks the password label; any other value picks the passcode
		// label.
		if(NuboParams.getInstance().resetBiometric){
			resetPasscodeView.setText(R.string.resetBiometricKey);
		} else if(NuboParams.getInstance().resetOtp){
			resetPasscodeView.setText(R.string.resetOTPKey);
		} else {
			if (NuboParams.getInstance().passcodeType == 1) {
				resetPasscodeView.setText(R.string.resetPassword);
			} else {
				resetPasscodeView.setText(R.string.resetPasscode);
			}
		}
	}

	@Override
    public void onResume() {
        super.onResume();

        // This may be used when the app wants to indicate on
        // an intrusive Antivirus present in the
        // device.
        if (NuboParams.getInstance().checkAntivirus)
            GeneralUtils.checkAntivirus();

        // Track session data
        Track.getInstance().trackSession(Track.TrackEvent.ForgotPasscodeOnResume.toString(),1,"ForgotPasscode OnResume screen");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Track session data
        Track.getInstance().trackSession(Track.TrackEvent.ForgotPasscodeOnPause.toString(),1,"ForgotPasscode OnPause screen");
    }
}
