/*
 * Static helpers that turn request parameters into full management-server URLs, plus a digest
 * helper and a contacts-sync trigger. Each URL builder joins its path and query, encodes every
 * value through encode(), and hands the string to build(). build() prefixes getMgmtUrl() and, when
 * NuboParams.withService is set, appends the provisioning user. Optional parameters are left out
 * when null, while every other null value is sent as an empty value. The class keeps no state of
 * its own: the base URL, the activation key and the provisioning user are read from NuboParams at
 * call time.
 */
package app.session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.taldalio.api.ClientApp;

/**
 * Builds the management server's request URLs: each builder returns
 * getMgmtUrl() + path + query, with every value encoded by encode(), and passes the
 * result through withProvisioningUser() when running with the service.
 */
public class MgmtUrls {

	/**
	 * Hex SHA-1 digest of the given text, usable as a file name and as the local part of an
	 * e-mail address.
	 */
	public static String sha1Hex(String text) {
		try {
			// SHA-1 and UTF-8 are both required on every Java platform, so the catch below is not
			// expected to run in practice.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes positive, and %02x pads each byte to two
				// lowercase digits: byte -1 gives "ff" and 10 gives "0a". The 20-byte SHA-1 digest
				// becomes 40 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Cancels a pending passcode reset of the device holding this activation key. */
	public static String cancelResetPasscodeUrl(String activationKey) {
		return build("/cancelResetPasscode?activationKey=" + encode(activationKey));
	}

	/** Checks the biometric token. */
	public static String checkBiometricUrl(String loginToken, String biometricToken) {
		return build("/checkBiometric?loginToken=" + encode(loginToken) + "&token=" + encode(biometricToken));
	}

	/** Asks whether a part of a stream file exists on the server. */
	public static String checkStreamFileUrl(String loginToken, String streamFileName) {
		return build("/checkStreamFile?loginToken=" + encode(loginToken) + "&streamName=" + encode(streamFileName));
	}

	/** Checks a one-time password. */
	public static String checkOtpAuthUrl(String loginToken, String otpCode) {
		return build("/checkOtpAuth?loginToken=" + encode(loginToken) + "&otpCode=" + encode(otpCode));
	}

	/** Checks a passcode or password. */
	public static String checkPasscodeUrl(String loginToken, String passcode) {
		return build("/checkPasscode?loginToken=" + encode(loginToken) + "&passcode=" + encode(passcode));
	}

	/** Signs the user in when the server requires authentication. */
	public static String signInUrl(String loginToken, String username, String password) {
		return build("/signIn?loginToken=" + encode(loginToken) + "&username=" + encode(username) + "&password=" + encode(password));
	}

	/** Starts a session for the login token: its gateway, port, TLS flag and session id. */
	public static String startSessionUrl(String loginToken) {
		return build("/startSession?loginToken=" + encode(loginToken));
	}

	/** The URL a media player streams the file from. */
	public static String getStreamFileUrl(String loginToken, String streamFileName, boolean liveStream) {
		// The flag is appended as the literal true or false, which needs no encoding.
		return build("/getStreamFile?loginToken=" + encode(loginToken) + "&streamName=" + encode(streamFileName)
				+ "&isLive=" + liveStream);
	}

	/** Logs the user out. */
	public static String logoutUserUrl(String loginToken) {
		return build("/logoutUser?loginToken=" + encode(loginToken));
	}

	/** Creates a new user (player) and activates this device for it. */
	public static String createPlayerUrl(String firstName, String lastName, String jobTitle, String pushToken, String email,
			String deviceId, String subscriberId, String signature, String clientVersion, String deviceName) {
		return build("/createPlayer?first=" + encode(firstName) + "&last=" + encode(lastName) + "&title=" + encode(jobTitle)
				+ "&regid=" + encode(pushToken) + "&email=" + encode(email) + "&deviceid=" + encode(deviceId)
				+ "&imsi=" + encode(subscriberId) + "&signature=" + encode(signature) + "&clientVersion=" + encode(clientVersion)
				+ "&deviceName=" + encode(deviceName));
	}

	/** Registers the FIDO user again; the message is optional. */
	public static String reregisterFidoAuthUrl(String loginToken, String fidoUsername, String fidoMsg) {
		String url = "/reregisterFidoAuth?loginToken=" + encode(loginToken) + "&fidoUsername=" + encode(fidoUsername);
		// The optional message is left out entirely when null, unlike the other values, which
		// encode() would send as empty.
		if (fidoMsg != null) {
			url += "&fidoMsg=" + encode(fidoMsg);
		}
		return build(url);
	}

	/** Sends a new one-time password by SMS. */
	public static String resendOtpCodeUrl(String loginToken) {
		return build("/resendOtpCode?loginToken=" + encode(loginToken));
	}

	/** Activates this device for the user; the phone number is optional. */
	public static String activateUrl(String email, String pushToken, String deviceId, String subscriberId, String signature,
			String plainId, String clientVersion, String deviceName, String hideNuboAppPackageName, String phoneNumber) {
		String url = "/activate?email=" + encode(email) + "&regid=" + encode(pushToken) + "&deviceid=" + encode(deviceId)
				+ "&imsi=" + encode(subscriberId) + "&signature=" + encode(signature) + "&plainId=" + encode(plainId)
				+ "&clientVersion=" + encode(clientVersion) + "&deviceName=" + encode(deviceName)
				+ "&hideNuboAppPackageName=" + encode(hideNuboAppPackageName);
		// A null phone number omits the parameter rather than sending an empty "phoneNumber=".
		if (phoneNumber != null) {
			url += "&phoneNumber=" + encode(phoneNumber);
		}
		return build(url);
	}

	/** Sets a new passcode or password in place of the old one. */
	public static String setPasscodeUrl(String loginToken, String newPasscode, String oldPasscode) {
		return build("/setPasscode?loginToken=" + encode(loginToken) + "&passcode=" + encode(newPasscode)
				+ "&oldpasscode=" + encode(oldPasscode));
	}

	/**
	 * Not a URL: after the phone's contacts were read again into the synced account, asks the
	 * system to sync that account (type com.taldalio.login.auth) now, so that
	 * SyncAdapterImpl.onPerformSync sends what changed to the session.
	 */
	public static void requestContactsSync() {
		Bundle extras = new Bundle();
		// MANUAL makes the sync run regardless of the user's auto-sync setting and any backoff.
		// EXPEDITED puts it ahead of other pending syncs, and UPLOAD marks it as a local change to
		// send.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		// Every account of that type gets the request; with no such account, nothing is requested.
		for (Account account : AccountManager.get(ClientApp.getAppContext()).getAccountsByType("com.taldalio.login.auth")) {
			ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
		}
	}

	/** Validates this device's activation and gives a login token. */
	public static String validateUrl(String username, String deviceId, String clientVersion, String hideNuboAppPackageName) {
		return build("/validate?username=" + encode(username) + "&deviceid=" + encode(deviceId)
				+ "&activationKey=" + encode(NuboParams.getInstance().activationKey)
				+ "&clientVersion=" + encode(clientVersion) + "&hideNuboAppPackageName=" + encode(hideNuboAppPackageName));
	}

	/** Encodes a query value; null is the empty string. */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// Form encoding turns a space into "+" and each reserved character into %XX of its
			// UTF-8 bytes, so "a b&c" gives "a+b%26c".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Running with the service, a request names the provisioning user it is made for. */
	public static String withProvisioningUser(String url) {
		// The separator depends on whether the URL already has a query: ".../validate?x=1" gets
		// "&provisioningUserId=...", while a bare path gets "?". Every builder here passes a
		// query, so through build() the separator is always "&".
		return url + (url.contains("?") ? "&" : "?") + "provisioningUserId="
				+ encode(NuboParams.getInstance().getScmProvisioningUserId());
	}

	private static String build(String pathAndQuery) {
		// Each path begins with "/" and is joined to the base URL as is.
		String url = NuboParams.getInstance().getMgmtUrl() + pathAndQuery;
		if (NuboParams.withService) {
			url = withProvisioningUser(url);
		}
		return url;
	}
}
