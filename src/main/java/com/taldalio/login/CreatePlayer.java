/*
 * Collects first name, last name, job title and work email and registers the player with the
 * management server. onCreate prefills the fields from NuboParams and wires job title
 * autocompletion and listeners; the button or the keyboard Done action calls submitForm.
 * submitForm marks empty or invalid fields red, saves the values to settings, derives playerId
 * with HMAC-SHA1 from the email and device ID, and calls sendCreatePlayerRequest. The server reply
 * is posted to handler: status 0 stores the activation key and opens ActivationLink, 301 updates
 * the management URL and sends again, and other outcomes open ErrorActivity. An unknown job title
 * also triggers a separate mail request.
 */
package com.taldalio.login;

import app.login.CreatePlayerFocusListener;
import app.login.CreatePlayerMailCallback;
import app.login.ParamValidator;
import app.network.GeneralUtils;
import app.network.SuggestionAdapter;
import app.session.ConnectionState;
import app.session.MgmtApiCall;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldalio.api.ClientApp;
import com.taldalio.util.JobListTextView;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity creating a player (user, device, info..)
 */

public class CreatePlayer extends NuboActivity {
	public static final int DEFAULT_FLAGS = 0;
	private static final String TAG = "CreatePlayer";
	public EditText firstNameField;
	public EditText lastNameField;
	public JobListTextView jobTitleField;
	public EditText workEmailField;
	public TextView noFirstNameText;
	public TextView noLastNameText;
	public TextView noJobTitleText;
	public TextView noEmailText;
	public Button createPlayerButton;
	public Resources resources;
	public NuboParams settings;
	public String firstName = null;
	public String lastName = null;
	public String jobTitle = null;
	public String workEmail = null;
	/**
	 * Set in submitForm and reused when a 301 reply rebuilds the request.
	 */
	public String playerId = "";
	public Handler handler;
	/**
	 * 12dp in pixels, set in onCreate; it is reapplied after each setBackgroundResource because
	 * setting a background drawable can reset the view's padding.
	 */
	public float fieldPadding = 0;

	public CreatePlayer() {

	}

	/**
	 * Static and given the activity, so it needs onCreate to have set the fields, settings and
	 * handler; the strings read here are the ones a 301 resend uses.
	 */
	public static void submitForm(CreatePlayer createPlayer) {
		createPlayer.firstName = createPlayer.firstNameField.getText().toString();
		createPlayer.lastName = createPlayer.lastNameField.getText().toString();
		createPlayer.jobTitle = createPlayer.jobTitleField.getText().toString();
		createPlayer.workEmail = createPlayer.workEmailField.getText().toString();

		// checking empty fields first name, last name, job title & email
        final boolean firstNameEmpty = createPlayer.checkEmptyField(createPlayer.firstName, createPlayer.firstNameField, createPlayer.noFirstNameText);
        boolean lastNameEmpty = createPlayer.checkEmptyField(createPlayer.lastName, createPlayer.lastNameField, createPlayer.noLastNameText);
        boolean jobTitleEmpty = createPlayer.checkEmptyField(createPlayer.jobTitle, createPlayer.jobTitleField, createPlayer.noJobTitleText);

        // The email is checked by the same reset-then-mark pattern as checkEmptyField, but with
        // GeneralUtils' error message shown instead of fixed text.
        String email = createPlayer.workEmail;
        EditText workEmailField = createPlayer.workEmailField;
        TextView noEmailTextView = createPlayer.noEmailText;

        // The style is reset first so a field fixed since the last submit loses its red state.
        workEmailField.setBackgroundResource(R.drawable.rounded);
        workEmailField.setPadding((int) createPlayer.fieldPadding, 0, (int) createPlayer.fieldPadding, 0);
        noEmailTextView.setVisibility(View.INVISIBLE);
        String emailValidationError = GeneralUtils.getEmailValidationError(email);
        // A non-empty message means invalid, and that message becomes the error text under the
        // field.
        boolean emailInvalid = !TextUtils.isEmpty(emailValidationError);
        if (emailInvalid) {
            workEmailField.setBackgroundResource(R.drawable.red_rounded);
            workEmailField.setPadding((int) createPlayer.fieldPadding, 0, (int) createPlayer.fieldPadding, 0);
            noEmailTextView.setVisibility(View.VISIBLE);
            createPlayer.noEmailText.setText(emailValidationError);
        }

        // All four checks run before this test, so every bad field is marked in one pass rather
        // than stopping at the first.
        if (!firstNameEmpty && !lastNameEmpty && !jobTitleEmpty && !emailInvalid) {
            // generate and save playerId
            final String localFirstName = createPlayer.firstName;
            final String localLastName = createPlayer.lastName;
        	final String localJobTitle = createPlayer.jobTitle;
        	final String localWorkEmail = createPlayer.workEmail;

        	// Saved before the request so onCreate can prefill these values next time.
        	createPlayer.settings.firstName = localFirstName;
			createPlayer.settings.lastName = localLastName;
			createPlayer.settings.jobTitle = localJobTitle;
			createPlayer.settings.email = localWorkEmail;
            createPlayer.settings.saveSettings();

            // Blocks repeat submissions until the reply is handled, onResume runs, or the button
            // is re-enabled.
            createPlayer.createPlayerButton.setClickable(false);
            // generate playerID from email and client device ID, send it to management
            createPlayer.playerId = GeneralUtils.computeHmacSha1(createPlayer.workEmail, createPlayer.settings.getDeviceId());
			String url = MgmtUrls.createPlayerUrl(localFirstName, localLastName, localJobTitle,
					createPlayer.settings.pushToken,
					localWorkEmail, createPlayer.settings.getDeviceId(),
					createPlayer.settings.subscriberId, createPlayer.playerId, ClientApp.versionName, GeneralUtils.getDeviceName());
            createPlayer.sendCreatePlayerRequest(url);

            // job title not found in jobs_array: send it to management
			if (!createPlayer.isKnownJobTitle(createPlayer.jobTitle)) {
				// The job title is URL-encoded; when withService is set the URL gets the
				// provisioning user added.
				String mailUrl = NuboParams.getInstance().getMgmtUrl() + "/sendEmailForUnknownJobTitle?jobTitle=" + MgmtUrls.encode(localJobTitle);
				if (NuboParams.withService) {
					mailUrl = MgmtUrls.withProvisioningUser(mailUrl);
				}
				if (createPlayer.settings.wifiDisable && ConnectionState.getInstance().networkType != 2) {
					try {
						// WifiDisableActivity is looked up by name at run time; if the class is
						// absent ErrorActivity opens instead.
						Class<?> WifiDisableActivityTargetClass = Class.forName("com.taldalio.login.WifiDisableActivity");
						GeneralUtils.startActivityForClass(createPlayer, WifiDisableActivityTargetClass);
					} catch (ClassNotFoundException ce) {
						Log.e(TAG, "WifiDisableActivity. Class Not Found Exception" + ce.getMessage());
						GeneralUtils.startActivityForClass(createPlayer, ErrorActivity.class);
					}
				} else {
				new CreatePlayerMailCallback(createPlayer,false, mailUrl, null).start();
				}
            }
        }
    }

	/**
	 * When wifiDisable is set and networkType is not 2, no request is sent and WifiDisableActivity
	 * opens instead.
	 */
	public final void sendCreatePlayerRequest(String url) {

		if (settings.wifiDisable && ConnectionState.getInstance().networkType != 2) {
			try {
				Class<?> WifiDisableActivityTargetClass = Class.forName("com.taldalio.login.WifiDisableActivity");
				GeneralUtils.startActivityForClass(this, WifiDisableActivityTargetClass);
			} catch (ClassNotFoundException ce) {
				Log.e(TAG, "WifiDisableActivity. Class Not Found Exception" + ce.getMessage());
				GeneralUtils.startActivityForClass(this, ErrorActivity.class);
			}
		} else {
			// sending player information via management call
			new MgmtApiCall(false, url, null) {

				@Override
				public void callback(final JSONObject result) {
					// if we have result and no exceptions, then user created successfully and
					// activation link sent
					handler.post(new Runnable() {
						public void run() {
							try {
								// A null result is treated as a failed call.
								if (result == null) {
									GeneralUtils.startActivityForClass(CreatePlayer.this, ErrorActivity.class);
									return;
								} // otherwise, check if player created or had error

								int status = result.getInt("status");

								// ParamValidator
								if (!ParamValidator.checkStatus(status)) {
									GeneralUtils.showErrorActivity(CreatePlayer.this, "status param is not valid");
									return;
								}

								switch (status) {
									case 0: // user creation finished successfully
										// optString returns an empty string when the key is
										// missing.
										settings.setActivationKey(result.optString("activationKey")); // save activation key
										// Change Management URL according to 'mgmtURL' result value
										String mgmt_url = result.optString("mgmtURL");
										// An empty mgmtURL keeps the stored management URL.
										if (!mgmt_url.isEmpty()) {
											Log.e("acme.Debugger", "Change Management URL to: " + mgmt_url);
											settings.setMgmtUrl(mgmt_url);
										}
										settings.saveSettings(); // persist activation key
										GeneralUtils.startActivityForClass(CreatePlayer.this, ActivationLink.class);
										break;
									case 1:
										GeneralUtils.startActivityForClass(CreatePlayer.this, ErrorActivity.class);
										break;
									// The server points to another management URL. The stored URL
									// is updated, then the request is rebuilt from this activity's
									// fields and sent again; the button stays disabled meanwhile.
									case 301: // forward
										String forwardUrl = result.optString("mgmtURL");
										if (!forwardUrl.isEmpty()) {
											settings.setMgmtUrl(forwardUrl);
										}
										String url = MgmtUrls.createPlayerUrl(firstName, lastName, jobTitle, settings.pushToken, workEmail,
												settings.getDeviceId(), settings.subscriberId, playerId, ClientApp.versionName, GeneralUtils.getDeviceName());
										sendCreatePlayerRequest(url);
										return;
									default:
										GeneralUtils.startActivityForClass(CreatePlayer.this, ErrorActivity.class);
										break;
								}
							} catch (JSONException e) {
								Log.e("acme.Debugger", "checkValidation: Invalid json result from server", e);
								GeneralUtils.startActivityForClass(CreatePlayer.this, ErrorActivity.class);
							}
							// Reached after status 0, 1, default and JSON errors; the early
							// returns leave the button disabled until onResume or a later path
							// enables it.
							createPlayerButton.setClickable(true);
						}
					});
				}
			}.start();
		}
    }




    /**
	 * Check if any of the fields are empty - Opening empty fields as Red
	 *
	 * @param param  String parameter from EditText field
	 * @param field  EditText field to indicate with a red rectangle
	 * @param noText TextView to notify the field is empty with red text message
	 */
	public final boolean checkEmptyField(String param, EditText field, TextView noText) {
        // Resets the style first, then marks the field only for an empty string; a single space
        // counts as filled. Returns true when empty.
        field.setBackgroundResource(R.drawable.rounded);
        field.setPadding((int) fieldPadding, 0, (int) fieldPadding, 0);
        noText.setVisibility(View.INVISIBLE);

        if (param.isEmpty()) {
            field.setBackgroundResource(R.drawable.red_rounded);
            field.setPadding((int) fieldPadding, 0, (int) fieldPadding, 0);
            noText.setVisibility(View.VISIBLE);
            return true;
        }
        return false;

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On extra-large screens any orientation is allowed.
		if (ClientApp.isXlarge)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		setContentView(R.layout.create_player_main);
		// Installs the hide-keyboard touch listener on every non-EditText view under the root.
		setupUI(findViewById(R.id.cpLayout));
		// Set background
		View createPlayerLayout = findViewById(R.id.cpLayout);
		GeneralUtils.setViewBackground(createPlayerLayout);

		handler = new Handler();
		resources = getResources();
        // At a density of 2.0, 12dp becomes 24.0 px; it is cast to int wherever padding is set.
        fieldPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());

        workEmailField = findViewById(R.id.workEmail);
        firstNameField = findViewById(R.id.firstName);
        lastNameField = findViewById(R.id.lastName);
        jobTitleField = findViewById(R.id.jobTitle);
        noFirstNameText = findViewById(R.id.NoFirstTextView);
        noLastNameText = findViewById(R.id.NoLastTextView);
        noJobTitleText = findViewById(R.id.NoJobTextView);
        noEmailText = findViewById(R.id.NoEmailTextView);

		createPlayerButton = findViewById(R.id.createPlayerButton);
		createPlayerButton.setOnClickListener(createPlayerClickListener);


		// obtain values of first, last, job, email already typed, from local settings
        settings = NuboParams.getInstance();
        final String localFirstName = settings.firstName;
        final String localLastName = settings.lastName;
        final String localJobTitle = settings.jobTitle;
		String[] values = resources.getStringArray(R.array.jobs_array);
		// The email field is prefilled from getVaId, not from settings.email.
		final String localVaId = settings.getVaId();

		firstNameField.setText(localFirstName);
		lastNameField.setText(localLastName);
		// Auto-Complete
		SuggestionAdapter adapter = new SuggestionAdapter(this, R.layout.list_item, values, jobTitleField);
		jobTitleField.setAdapter(adapter);
		jobTitleField.setText(localJobTitle);
		workEmailField.setText(localVaId);

		// With names and job title already stored, focus goes straight to the email field.
		if (!localFirstName.isEmpty() && !localLastName.isEmpty() && !localJobTitle.isEmpty())
			workEmailField.requestFocus();
		// FLAG_SECURE blocks screenshots and screen recording of this screen unless capture is
		// enabled.
		if (!NuboParams.getInstance().enableScreenCapture) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		workEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Done on the email keyboard hides the keyboard and submits without the
				// connectivity check the button does.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) textView.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					submitForm(CreatePlayer.this);
					return true;
				}
				return false;
			}
		});
		jobTitleField.setOnItemClickListener(jobTitleItemClickListener);
		jobTitleField.addTextChangedListener(jobTitleTextWatcher);

	}

	public View.OnClickListener createPlayerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the create button's id is handled; other views using this listener do nothing.
			switch (view.getId()) {
				case R.id.createPlayerButton: {
					// Show and run activation page if network connection exists
					ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // getActiveNetworkInfo gives null when there is no active network, which
                    // counts as not connected.
                    boolean connected = networkInfo != null
                            && networkInfo.isConnectedOrConnecting();
					if (connected) {
						submitForm(CreatePlayer.this);
					} else {
						Toast.makeText(CreatePlayer.this, "No Internet Connection", Toast.LENGTH_LONG).show();
						GeneralUtils.startActivityForClass(CreatePlayer.this, ErrorActivity.class);
						createPlayerButton.setClickable(true);
					}
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Enable Create Player by default
		createPlayerButton.setClickable(true);
		if (NuboParams.getInstance().checkAntivirus)
			GeneralUtils.checkAntivirus();
	}

	/**
	 * Picking a suggestion restores the normal style, clearing any red state from an empty-field
	 * check.
	 */
	private final AdapterView.OnItemClickListener jobTitleItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            jobTitleField.setBackgroundResource(R.drawable.rounded);
            jobTitleField.setPadding((int) fieldPadding, 0, (int) fieldPadding, 0);
		}
	};

	/**
	 * Back to GreetingPage if 'back' button pressed
	 * by user in CreatePlayer Activity
	 */
	@Override
	public void onBackPressed() {
		// back to Greeting
		Intent intent = new Intent(this, GreetingActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Check if job title exists in default jobs' list
	 *
	 * @param jobTitle - String contains the job title to check
	 * @return boolean
	 */
	public final boolean isKnownJobTitle(final String jobTitle) {
		// jobTitle string shouldn't be less than 2 chars for proper checking
		if (jobTitle.length() < 2)
			return false;

		// Case-insensitive substring match: "eng" matches "Engineer", while a one-character title
		// never matches.
		String jobs_array[] = resources.getStringArray(R.array.jobs_array);
		for (int i = 0; i < jobs_array.length; i++) {
			if (jobs_array[i].toLowerCase(Locale.getDefault()).indexOf(jobTitle.toLowerCase(Locale.getDefault())) >= 0) {
				return true;
			}
		}
		return false;
	}

	private final TextWatcher jobTitleTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Known titles get the rounded_job style and others the plain one; each text change
			// also installs a new focus listener, replacing the previous one.
			if (jobTitleField != null && jobTitleField.getText().toString() != null) {
				final String jobTitle = jobTitleField.getText().toString();
				if (jobTitle != null) {
					if (isKnownJobTitle(jobTitle)) {
						jobTitleField.setBackgroundResource(R.drawable.rounded_job);
					} else {
						jobTitleField.setBackgroundResource(R.drawable.rounded);
					}
				    jobTitleField.setPadding((int) fieldPadding, 0, (int) fieldPadding, 0);
                }
			}
            jobTitleField.setOnFocusChangeListener(new CreatePlayerFocusListener(CreatePlayer.this));
        }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * For soft-keyboard handling. If edittext not focused, and user clicks out of it, then the
	 * softkeyboard on screen closes
	 *
	 * @param view
	 */
	public void setupUI(View view) {
		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			// Returns false so the touch still reaches the view's normal handling after the
			// keyboard is hidden.
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Activity activity = CreatePlayer.this;
					if (activity.getCurrentFocus() != null) {
						((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
					}
					return false;
				}
			});
		}

		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			// Recurses into every child, so nested layouts get the listener too.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

}
