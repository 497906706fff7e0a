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
 * getMgmtUrl() + path + query, with every value encoded by r(), and passes the
 * result through s() when running with the service.
 */
public class MgmtUrls {

	/**
	 * Hex SHA-1 digest of the given text, usable as a file name and as the local part of an
	 * e-mail address.
	 */
	public static String a(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Cancels a pending passcode reset of the device holding this activation key. */
	public static String b(String activationKey) {
		return build("/cancelResetPasscode?activationKey=" + r(activationKey));
	}

	/** Checks the biometric token. */
	public static String c(String loginToken, String biometricToken) {
		return build("/checkBiometric?loginToken=" + r(loginToken) + "&token=" + r(biometricToken));
	}

	/** Asks whether a part of a stream file exists on the server. */
	public static String d(String loginToken, String streamUrl) {
		return build("/checkStreamFile?loginToken=" + r(loginToken) + "&streamName=" + r(streamUrl));
	}

	/** Checks a one-time password. */
	public static String e(String loginToken, String otpCode) {
		return build("/checkOtpAuth?loginToken=" + r(loginToken) + "&otpCode=" + r(otpCode));
	}

	/** Checks a passcode or password. */
	public static String f(String loginToken, String passcode) {
		return build("/checkPasscode?loginToken=" + r(loginToken) + "&passcode=" + r(passcode));
	}

	/** Signs the user in when the server requires authentication. */
	public static String g(String loginToken, String username, String password) {
		return build("/signIn?loginToken=" + r(loginToken) + "&username=" + r(username) + "&password=" + r(password));
	}

	/** Starts a session for the login token: its gateway, port, TLS flag and session id. */
	public static String h(String loginToken) {
		return build("/startSession?loginToken=" + r(loginToken));
	}

	/** The URL a media player streams the file from. */
	public static String i(String loginToken, String streamFileName, boolean liveStream) {
		return build("/getStreamFile?loginToken=" + r(loginToken) + "&streamName=" + r(streamFileName)
				+ "&isLive=" + liveStream);
	}

	/** Logs the user out. */
	public static String j(String loginToken) {
		return build("/logoutUser?loginToken=" + r(loginToken));
	}

	/** Creates a new user (player) and activates this device for it. */
	public static String k(String firstName, String lastName, String jobTitle, String pushToken, String email,
			String deviceId, String subscriberId, String playerId, String clientVersion, String deviceName) {
		return build("/createPlayer?first=" + r(firstName) + "&last=" + r(lastName) + "&title=" + r(jobTitle)
				+ "&regid=" + r(pushToken) + "&email=" + r(email) + "&deviceid=" + r(deviceId)
				+ "&imsi=" + r(subscriberId) + "&signature=" + r(playerId) + "&clientVersion=" + r(clientVersion)
				+ "&deviceName=" + r(deviceName));
	}

	/** Registers the FIDO user again; the message is optional. */
	public static String l(String loginToken, String fidoUsername, String fidoMsg) {
		String url = "/reregisterFidoAuth?loginToken=" + r(loginToken) + "&fidoUsername=" + r(fidoUsername);
		if (fidoMsg != null) {
			url += "&fidoMsg=" + r(fidoMsg);
		}
		return build(url);
	}

	/** Sends a new one-time password by SMS. */
	public static String m(String loginToken) {
		return build("/resendOtpCode?loginToken=" + r(loginToken));
	}

	/** Activates this device for the user; the phone number is optional. */
	public static String n(String email, String pushToken, String deviceId, String subscriberId, String signature,
			String plainId, String clientVersion, String deviceName, String hideNuboAppPackageName, String phoneNumber) {
		String url = "/activate?email=" + r(email) + "&regid=" + r(pushToken) + "&deviceid=" + r(deviceId)
				+ "&imsi=" + r(subscriberId) + "&signature=" + r(signature) + "&plainId=" + r(plainId)
				+ "&clientVersion=" + r(clientVersion) + "&deviceName=" + r(deviceName)
				+ "&hideNuboAppPackageName=" + r(hideNuboAppPackageName);
		if (phoneNumber != null) {
			url += "&phoneNumber=" + r(phoneNumber);
		}
		return build(url);
	}

	/** Sets a new passcode or password in place of the old one. */
	public static String o(String loginToken, String newPasscode, String oldPasscode) {
		return build("/setPasscode?loginToken=" + r(loginToken) + "&passcode=" + r(newPasscode)
				+ "&oldpasscode=" + r(oldPasscode));
	}

	/**
	 * Not a URL: after the phone's contacts were read again into the synced account, asks the
	 * system to sync that account (type com.taldalio.login.auth) now, so that
	 * SyncAdapterImpl.onPerformSync sends what changed to the session.
	 */
	public static void p() {
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		for (Account account : AccountManager.get(ClientApp.getAppContext()).getAccountsByType("com.taldalio.login.auth")) {
			ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
		}
	}

	/** Validates this device's activation and gives a login token. */
	public static String q(String username, String deviceId, String clientVersion, String hideNuboAppPackageName) {
		return build("/validate?username=" + r(username) + "&deviceid=" + r(deviceId)
				+ "&activationKey=" + r(NuboParams.getInstance().activationKey)
				+ "&clientVersion=" + r(clientVersion) + "&hideNuboAppPackageName=" + r(hideNuboAppPackageName));
	}

	/** Encodes a query value; null is the empty string. */
	public static String r(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Running with the service, a request names the provisioning user it is made for. */
	public static String s(String url) {
		return url + (url.contains("?") ? "&" : "?") + "provisioningUserId="
				+ r(NuboParams.getInstance().getScmProvisioningUserId());
	}

	private static String build(String pathAndQuery) {
		String url = NuboParams.getInstance().getMgmtUrl() + pathAndQuery;
		if (NuboParams.withService) {
			url = s(url);
		}
		return url;
	}
}
