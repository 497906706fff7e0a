/*
 * Activity that unlocks a stored login token with the device biometric prompt. onCreate checks
 * whether biometrics can be used; if so it calls startAuthentication, which loads a saved IV and
 * encrypted token from NuboParams prefs, gets or creates an AES/CBC key in the Android Keystore,
 * and sets up a cipher to encrypt on first use or decrypt otherwise. When the prompt succeeds, the
 * callback either encrypts and stores a fresh random UUID or decrypts the stored one, then starts
 * a BiometricCallback with a URL built from the login token and that plain token. The needsNewKey
 * field carries the encrypt-or-decrypt choice from startAuthentication to the callback, and
 * failures clear both prefs.
 */
package com.taldalio.login;

import app.login.BiometricCallback;
import app.network.GeneralUtils;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.nio.charset.Charset;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BiometricLogin extends AppCompatActivity {


	public static final int NO_FLAGS = 0;
	private static final String TAG = "BiometricLogin";
	public Executor mainExecutor;
	public BiometricPrompt biometricPrompt;
	public BiometricPrompt.PromptInfo promptInfo;
	public Dialog securityDialog = null;

	/**
	 * Both are reloaded from prefs on every startAuthentication call; the decrypt branch of the
	 * success callback reads encryptedToken from this field.
	 */
	public byte[] encryptedToken = null;
	public byte[] iv = null;
	/**
	 * Set when a key is generated or either stored value is missing; it makes startAuthentication
	 * init the cipher for encryption and makes the success callback store a new token instead of
	 * decrypting.
	 */
	public boolean needsNewKey = false;
	public Button retryButton;
	public ProgressBar progressBar;


	public BiometricLogin() {
	}

	/**
	 * Needs onCreate to have built biometricPrompt and promptInfo and found retryButton first,
	 * since all three are used here, including in the catch block.
	 */
	public final void startAuthentication() {
		// retrieve saved IV (used during encryption) and the encrypted token
		iv = NuboParams.getInstance().getBytesPref("biometric_iv");
		encryptedToken = NuboParams.getInstance().getBytesPref("biometric_token");
		Cipher cipher;
		KeyStore keyStore;
		try {
			// The transformation must match the block mode and padding in the key spec built
			// below, or cipher.init rejects the key.
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);

			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			// The alias must match the one in the KeyGenParameterSpec, otherwise the lookup gives
			// null and the key is regenerated.
			SecretKey secretKey = (SecretKey) keyStore.getKey("NuboBiometric", null);
			// secretKey needs to be regenerated when the key, iv or encryptedToken is missing
			if (secretKey == null || iv == null || encryptedToken == null) {
				Log.e(TAG, "Need to generate new secret key");
				// When no new biometric token may be set, no key is made. Both prefs are cleared
				// and the user is sent to ForgotPasscode instead.
				if (!NuboParams.getInstance().canSetBiometricToken) {    // no new token, ask to forget passcode

					NuboParams.getInstance().putBytesPref("biometric_iv", null);
					NuboParams.getInstance().putBytesPref("biometric_token", null);

					NuboParams.getInstance().resetBiometric = true;
					GeneralUtils.startActivityForClass(this, ForgotPasscode.class);
					return;
				}
				// KeyGenParameterSpec needs API 23, so on older releases no key is generated and
				// secretKey can still be null below.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					// Because user authentication is required, the key can only be used through a
					// cipher that the biometric prompt unlocks, which is why the cipher is handed
					// to authenticate as a CryptoObject.
					generateSecretKey(new
							KeyGenParameterSpec.Builder("NuboBiometric",
							KeyProperties.PURPOSE_ENCRYPT |
									KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
							.setEncryptionPaddings(KeyProperties.
									ENCRYPTION_PADDING_PKCS7)
							.setUserAuthenticationRequired(true)
							.build());
					// need to get the secretKey again after regeneration
					keyStore = KeyStore.getInstance("AndroidKeyStore");
					// generateSecretKey does not return the key, so it is fetched again from the
					// keystore by alias.
					keyStore.load(null);
					secretKey = (SecretKey) keyStore.getKey("NuboBiometric", null);
					needsNewKey = true; // used later for token encrypt
				}
			}

			if (secretKey == null) {
				Log.e(TAG, "Invalid secretKey");
			}
			// An existing key is not enough: with either stored value missing there is nothing to
			// decrypt, so the encrypt path is taken.
			if (iv == null || encryptedToken == null) {
				needsNewKey = true;
			}

			if (needsNewKey) {
				// In encrypt mode the cipher picks its own random IV; it is saved now so later
				// runs can decrypt with it, while the ciphertext is only saved after the prompt
				// succeeds.
				cipher.init(Cipher.ENCRYPT_MODE, secretKey); // save iv for first time biometric authentication
				AlgorithmParameters algorithmParameters = cipher.getParameters();
				byte[] ivToSave = algorithmParameters.getParameterSpec(IvParameterSpec.class).getIV();
				Log.e(TAG, "IV: " + Arrays.toString(ivToSave));
				NuboParams.getInstance().putBytesPref("biometric_iv", ivToSave);
			} else {
				// Decryption must use the same IV that was saved when the token was encrypted, or
				// doFinal fails in the success callback.
				cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			}
			// The result arrives on mainExecutor through the callbacks set up in onCreate; the
			// cipher cannot be used before the user authenticates.
			biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));

		} catch (Exception e) {
			Log.e(TAG, "Error during biometric login", e);
			// A key invalidated by a new enrollment fails init here. The stored iv and token are
			// cleared and retry is shown, so that a retry rebuilds them.
			NuboParams.getInstance().putBytesPref("biometric_iv", null);
			NuboParams.getInstance().putBytesPref("biometric_token", null);
			retryButton.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Generate a new SECRET key.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	public final void generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchProviderException {
		// The key is created inside the AndroidKeyStore provider and saved under the spec's alias,
		// which is where startAuthentication reads it back.
		KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

		keyGenerator.init(keyGenParameterSpec);
		byte[] secretKey = keyGenerator.generateKey().getEncoded();

		Log.e(TAG, "generateSecretKey: " + Arrays.toString(secretKey));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for request code 1 restarts authentication, whatever resultCode is.
		if (requestCode == 1) {
			Log.e(TAG, "onActivityResult. REQUESTCODE_FINGERPRINT_ENROLLMENT. resultCode: " + resultCode);
			startAuthentication();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any view or prompt is set up, so nothing else in this activity runs.
		if (!ClientApp.isInitialized())
			return;

		setContentView(R.layout.activity_biometric_login);
		View fingerprintLayout = findViewById(R.id.blLayout);
		// Set background
		GeneralUtils.setViewBackground(fingerprintLayout);

		findViewById(R.id.fingerprint_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before handing control back to LoginController, and then this
				// screen closes.
				NuboParams.getInstance().cancelBiometric = true;
				LoginController.getInstance().nuboAuthProcess(BiometricLogin.this);
				BiometricLogin.this.finish();
			}
		});

		retryButton = findViewById(R.id.fingerprint_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAuthentication();
			}
		});

		// Retry stays hidden until an error, a failed match, an exception in startAuthentication
		// or the settings trip makes it visible.
		retryButton.setVisibility(View.INVISIBLE);

		progressBar = findViewById(R.id.fingerProgress);
		progressBar.setVisibility(View.INVISIBLE);

		mainExecutor = ContextCompat.getMainExecutor(this);

		// Callbacks run on the main executor, so they can change views directly.
		biometricPrompt = new BiometricPrompt(BiometricLogin.this, mainExecutor,
				new BiometricPrompt.AuthenticationCallback() {

					@Override
					public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
						super.onAuthenticationError(errorCode, errString);
						Log.e(TAG, "Authentication error: " + errString);
						Toast.makeText(getApplicationContext(),
								"Authentication error: " + errString, Toast.LENGTH_SHORT)
								.show();
						// Also reached when the user presses the prompt's negative button, so
						// retry is offered then too.
						retryButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAuthenticationFailed() {
						// Called for each rejected attempt while the prompt stays open.
						super.onAuthenticationFailed();
						Log.e(TAG, "Authentication failed");
						Toast.makeText(getApplicationContext(), "Authentication failed",
								Toast.LENGTH_SHORT)
								.show();
						retryButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAuthenticationSucceeded(
							@NonNull BiometricPrompt.AuthenticationResult result) {
						super.onAuthenticationSucceeded(result);

						String decToken;
						Toast.makeText(getApplicationContext(),
								"Authentication succeeded!", Toast.LENGTH_SHORT).show();

						try {
							// Worked case: on first use a 36-character UUID string is encrypted;
							// with PKCS7 padding to 16-byte blocks this gives 48 bytes, saved as
							// biometric_token next to the IV saved earlier.
							if (needsNewKey) {
								// build token for api authentication and store it encrypted via the cipher
								decToken = UUID.randomUUID().toString();
								Log.e(TAG, "decToken generated");
								byte[] encryptedInfo = result.getCryptoObject().getCipher()
										.doFinal(decToken.getBytes(Charset.defaultCharset()));
								Log.e(TAG, "Encrypted information: " + Arrays.toString(encryptedInfo));

								NuboParams.getInstance().putBytesPref("biometric_token", encryptedInfo);
							} else {
								byte[] clear = result.getCryptoObject().getCipher().doFinal(encryptedToken);
								// Decoded with the default charset, matching the encoding used
								// when the token was encrypted.
								decToken = new String(clear);
								Log.e(TAG, "Dec information decrypted");
							}

							progressBar.setVisibility(View.VISIBLE);
							// The plain token goes to the server together with the login token;
							// the server check is done by BiometricCallback.
							String url = MgmtUrls.checkBiometricUrl(NuboParams.getInstance().loginToken, decToken);
							// call the api login thread with this device biometric key
							Handler biometricHandler = new Handler();
							BiometricCallback callback = new BiometricCallback(BiometricLogin.this, true, url,
									null, biometricHandler);
							callback.start();
						} catch (Exception ue) {
							Log.e(TAG, "Error generating encrypted string", ue);
							// clear the stored biometric iv and token
							NuboParams.getInstance().putBytesPref("biometric_iv", null);
							NuboParams.getInstance().putBytesPref("biometric_token", null);
							NuboParams.getInstance().biometricValidated = false;
							if (NuboParams.getInstance().canSetBiometricToken) {
								// restart biometric authentication
								startAuthentication();
							} else {
								// ask to forget passcode
								NuboParams.getInstance().resetBiometric = true;
								GeneralUtils.startActivityForClass(BiometricLogin.this, ForgotPasscode.class);
							}
						}
					}
				});
		promptInfo = new BiometricPrompt.PromptInfo.Builder().
				setTitle("Biometric login to Acme").setNegativeButtonText("Cancel").build();

		boolean canLogin;
		boolean noneEnrolled = false;

		BiometricManager biometricManager = BiometricManager.from(this);
		// Check Biometric, before authentication started
		switch (biometricManager.canAuthenticate()) {
			case BiometricManager.BIOMETRIC_SUCCESS:
				canLogin = true;
				Log.d(TAG, "App can authenticate using biometrics.");
				break;
			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				canLogin = false;
				Log.e(TAG, "No biometric features available on this device.");
				break;
			case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
				canLogin = false;
				Log.e(TAG, "Biometric features are currently unavailable.");
				break;
			case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
				Log.e(TAG, "BIOMETRIC_ERROR_NONE_ENROLLED.");
				noneEnrolled = true;
				canLogin = false;
				break;
			default:
				canLogin = false;
		}


		if (canLogin) {
			startAuthentication(); // scan finger immediately
		} else { // device capable but not enrolled, or not supported: show a dialog

			securityDialog = new Dialog(this);
			getWindow();
			securityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // no window title
			securityDialog.setContentView(R.layout.dialog_security);
			// Back cannot dismiss the dialog, so the user has to pick one of its buttons.
			securityDialog.setCancelable(false); // dialog can only go-away with button clicks
			TextView dialogText = securityDialog.findViewById(R.id.dialogText);
			dialogText.setText(noneEnrolled ? R.string.fingerConfMessage : R.string.fingerUnavailable);
			Button okBtn = securityDialog.findViewById(R.id.okDialogBtn);
			if (noneEnrolled) // device supports it, but biometric not configured
				okBtn.setOnClickListener(new View.OnClickListener() { // user can goto prepare fingerprint in settings
					@Override
					public void onClick(View v) {
						// Retry is made visible so the user can start authentication after
						// enrolling in settings.
						startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
						retryButton.setVisibility(View.VISIBLE);
						securityDialog.dismiss();
					}
				});
			else // if it is not supported show only cancel button
				okBtn.setVisibility(View.INVISIBLE);


			Button cancelBtn = securityDialog.findViewById(R.id.cancelDialogBtn);
			cancelBtn.setOnClickListener(new View.OnClickListener() { // user can login using passcode
				@Override
				public void onClick(View v) {
					// Same exit as the screen's cancel button: fall back to LoginController and
					// close.
					NuboParams.getInstance().cancelBiometric = true;
					LoginController.getInstance().nuboAuthProcess(BiometricLogin.this);
					BiometricLogin.this.finish();
					securityDialog.dismiss();
				}
			});
			securityDialog.show();

		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// Lets NuboActivity track this activity's start and stop, since it extends
		// AppCompatActivity rather than NuboActivity.
		NuboActivity.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		NuboActivity.activityStop(this);
	}

}
