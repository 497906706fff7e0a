/*
 * Runs one management API request on its own thread and hands the parsed JSON reply to a
 * subclass's callback. run calls urlCall, which opens the connection, posts optional JSON, checks
 * the certificate pin for https management hosts and parses an HTTP 200 body. Failures leave a
 * null result, with mErrorCode and mErrorMsg saying why. When token revalidation is enabled and
 * the reply has status 2, run fetches a fresh login token through the validate URL, rewrites the
 * stored URL with it and repeats the request. Callers construct a subclass and call start, and
 * another thread may call cancel to drop the open connection.
 */
package app.session;

import app.login.ParamValidator;

import android.text.TextUtils;
import android.util.Base64;

import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MgmtApiCall extends Thread {
	/**
	 * Connect and read timeout in milliseconds for each request; the 15000 value below replaces it
	 * when the withService flag is set.
	 */
	public static final int DEFAULT_TIMEOUT =  60000;
	public static final int WITH_SERVICE_DEFAULT_TIMEOUT =  15000;

	// Checks that one of the server's certificates has the same public key hash as the pinned certificate
	private boolean sslPinning(HttpsURLConnection conn) {
		// With pinning turned off in the shared parameters, the check passes without looking at
		// any certificate.
		if(!NuboParams.getInstance().sslPinning)
			return true;
		Certificate[] serverCertificates;
		try {
			// getServerCertificates needs a completed handshake; when the peer is not verified it
			// throws, and the check returns false.
			serverCertificates = conn.getServerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			Log.e("orbis.Debugger","sslPinning. could not get server certificates. error: ",e);
			return false;
		}
		return sslPinning(serverCertificates);
	}

	// The same check for the certificates of any TLS peer; GeneralUtils pins gateway sockets with it
	public static boolean sslPinning(Certificate[] serverCertificates) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) {
			Log.e("orbis.Debugger","sslPinning. failed to get SHA-256");
			return false;	
		}
		CertificateFactory cf = null;
		try {
			cf = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e1) {
			Log.e("orbis.Debugger","sslPinning. failed to get X.509 instance");	
			return false;
		}		
		// The pinned certificate is embedded as Base64 DER and parsed on every call; only its
		// public key is used, so the comparison is by key and not by whole certificate.
		final byte[] decoded = Base64.decode("MIIFbTCCBFWgAwIBAgIHKBD1EQ+hcDANBgkqhkiG9w0BAQUFADCByjELMAkGA1UEBhMCVVMxEDAOBgNVBAgTB0FyaXpvbmExEzARBgNVBAcTClNjb3R0c2RhbGUxGjAYBgNVBAoTEUdvRGFkZHkuY29tLCBJbmMuMTMwMQYDVQQLEypodHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkxMDAuBgNVBAMTJ0dvIERhZGR5IFNlY3VyZSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTERMA8GA1UEBRMIMDc5NjkyODcwHhcNMTIwNTA4MTIxMDQ2WhcNMTUwNTA4MTIxMDQ2WjBdMRswGQYDVQQKFBIqLm51Ym9zb2Z0d2FyZS5jb20xITAfBgNVBAsTGERvbWFpbiBDb250cm9sIFZhbGlkYXRlZDEbMBkGA1UEAxQSKi5udWJvc29mdHdhcmUuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyIe0U/Sz+c4N+bPa8N8k38DtPOmG6W4LQf27KnBqr7y72GpThYEsSIGK+9W/Pr08GNBL2hDxKYy3qgS7jWY4c5jBON4spVR/ldx82bqGV9wUtluADENLSS5sLj7Evpqz8IbyigP0pmJHrbbS1XyQvIFdsaK2ebqtF3kdOwsKGHLckQEcHpLilBRsicE0E8ti0pf9U22NCEvEDn9UGW9jsLwMJtmvti2oh1gUSQDpVmo7yiy29STPN2wWqkdXvaEGFwyY34GJx7tZeBQ9NspBzGyZ6boKF+Gd8fA8oko+A92sIRxAvbjQ+FYJ8JuIrqkJk2fsjWML1dhhsaX3H+cUUQIDAQABo4IBwjCCAb4wDwYDVR0TAQH/BAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwDgYDVR0PAQH/BAQDAgWgMDMGA1UdHwQsMCowKKAmoCSGImh0dHA6Ly9jcmwuZ29kYWRkeS5jb20vZ2RzMS02OS5jcmwwUwYDVR0gBEwwSjBIBgtghkgBhv1tAQcXATA5MDcGCCsGAQUFBwIBFitodHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkvMIGABggrBgEFBQcBAQR0MHIwJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmdvZGFkZHkuY29tLzBKBggrBgEFBQcwAoY+aHR0cDovL2NlcnRpZmljYXRlcy5nb2RhZGR5LmNvbS9yZXBvc2l0b3J5L2dkX2ludGVybWVkaWF0ZS5jcnQwHwYDVR0jBBgwFoAU/axhMpNsRdbi7oVfmrrndplozOcwLwYDVR0RBCgwJoISKi5udWJvc29mdHdhcmUuY29tghBudWJvc29mdHdhcmUuY29tMB0GA1UdDgQWBBQy7iJyJrzMzSWmyMLOe//gTtEBsDANBgkqhkiG9w0BAQUFAAOCAQEABNmNRw4Bm32zeNj3owDF4EcZ1ekU/qdn+67aMd1wIPiQV7rcYGqYAS6jAaNKZeX9U01IlO3GW2Rl6zzh2nSkOBz3952iWNPZUwNwBMtCh847fQWuwrCpjFlYsk0flknuVo6cRxfFmC4Ia8qCshhu1DdxrHSUikdzvwWaveAqdfFGcEAyHYZJGj8rvr2y/TsiGBcRnNJg5/csXU85EACEUk2/Pwc+UPYkYs8z72GhlS8U2hsXo67Qzb/x5yaVjhHtNBUIsQW5Fyayit2qIfD4OyLORRWaBEOmOECRlIHwwXd2lm6m3w2JgCEFOYkg+rZg93pfGPrVtyPVy80b/a8pyA==", Base64.DEFAULT);
		Certificate ca;
		InputStream caInput = new ByteArrayInputStream(decoded);
		try {
			ca = cf.generateCertificate(caInput);
		} catch (CertificateException e) {
			Log.e("orbis.Debugger","sslPinning. could not generate certificate. error: ",e);
			return false;
		} finally {
			try {
				caInput.close();
			} catch (IOException e) {
				Log.e("orbis.Debugger","sslPinning. could not close caInput. error: ",e);
				return false;
			}
		}
		// The SHA-256 hash of the pinned public key is the value each server certificate is
		// compared against; digest() resets the MessageDigest, so the same instance can be reused
		// inside the loop.
		byte[] hashCA = digest.digest(ca.getPublicKey().getEncoded());			
		boolean foundMatchCA = false;
		// Any certificate in the presented chain may match, whether leaf or intermediate; an empty
		// array leaves foundMatchCA false, and MessageDigest.isEqual compares the two hashes in
		// constant time.
		for(int i=0;i<serverCertificates.length;i++){
			byte[] serverHash = digest.digest(serverCertificates[i].getPublicKey().getEncoded());
			if(MessageDigest.isEqual(serverHash, hashCA)){
				foundMatchCA = true;
				break;
			}
		}
		return foundMatchCA;
	}
    /**
     * Performs one HTTP request and returns the parsed reply, or null on failure, in which case
     * mErrorCode is 1 and mErrorMsg names the failure. The connection is held in the con field so
     * that cancel can disconnect it while this method runs.
     */
    private JSONObject urlCall(final String urlStr, JSONObject postData) {
		URL mgmt_url;
    	JSONObject mgmt_in_json = null;
    	try {
			mgmt_url = new URL(urlStr);
			con = (HttpURLConnection) mgmt_url.openConnection();
			if (con == null) {
				Log.e("orbis.Debugger","urlCall: wrong url: "+urlStr);
				return null;				
			}
			// A socket factory configured in the shared parameters is applied only to HTTPS
			// connections; plain HTTP connections keep the default.
			if(con instanceof HttpsURLConnection && NuboParams.getInstance().sslSocketFactory != null){				
				((HttpsURLConnection)con).setSSLSocketFactory(NuboParams.getInstance().sslSocketFactory);
			}
			try {				
				// For example, with withService set, both connecting and reading time out after
				// 15000 ms instead of 60000 ms.
				int timeout = DEFAULT_TIMEOUT;
			    if(NuboParams.withService) {
			    	timeout = WITH_SERVICE_DEFAULT_TIMEOUT;
			    }
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
            	// A null postData leaves the default GET method; otherwise the JSON text is
            	// written as a UTF-8 POST body.
            	if (postData != null) {
            		String postStr = postData.toString();
            		if (postStr != null) {
						con.setRequestMethod("POST");
						con.setDoOutput(true);
	            		con.setRequestProperty("Content-Type", "application/json");
						OutputStream os = con.getOutputStream();
	            		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	            		writer.write(postStr);
	            		writer.flush();
	            		writer.close();
	            		os.close();
            		}
            	}            	
				
            	// Pinning runs after the TLS handshake and before the request goes out (the post data
            	// above is only buffered until getResponseCode sends it), for https URLs whose host
            	// contains the management domain. A failed check throws IOException, which the outer
            	// catch turns into "Network connection error" and a null result.
            	if (urlStr != null && mgmt_url.getHost().contains("orbis-cloud.example") && mgmt_url.getProtocol().equals("https")) { // sslPinning - only for https management hosts
            		con.connect();
            		if (!sslPinning((HttpsURLConnection)con)) {
            			Log.e("orbis.Debugger","SSL Pinnig verification failed!");
            			throw new IOException("failed management ssl pinning");
            		}
            		Log.i("orbis.Debugger","SSL Cipher Suite: "+((HttpsURLConnection)con).getCipherSuite());
            	}
            	// Any status other than 200, including other 2xx codes, counts as a server error
            	// and leaves the result null.
            	int http_status = con.getResponseCode();
            	if (http_status == HttpsURLConnection.HTTP_OK) { // success
            		InputStream is = con.getInputStream();
            		InputStreamReader isr = new InputStreamReader(is);
            		BufferedReader br = new BufferedReader(isr);
            		StringBuilder sb = new StringBuilder();
            		// interrupted() is the static Thread check on the current thread and clears
            		// the flag; an interrupt stops reading early, and the partial body is still
            		// parsed below.
            		while (!interrupted()) {
            			String line = br.readLine();
            			if (line == null)
            				break;
            			sb.append(line).append("\n");
            		}
            		br.close();
            		String body = sb.toString();
            		// An empty 200 body yields a substitute object with status "0", so the caller
            		// receives an object rather than null.
            		if(TextUtils.isEmpty(body)) {
            			mgmt_in_json = new JSONObject();
            			mgmt_in_json.put("status", "0");
            			mgmt_in_json.put("message", "json is null, returning default json");
            			Log.e("orbis.Debugger","json is null, returning default json");
            		} else {
						mgmt_in_json = new JSONObject(body);
                    }
            	} else {
            		mErrorCode = 1;
            		mErrorMsg = "Internal error on server";
            		Log.e("orbis.Debugger", "MgmtApiCall: Got error from mgmt, http error: "+http_status+", url: "+urlStr);
            	}
			} catch (JSONException e) {
				mErrorCode = 1;
				mErrorMsg = "Invalid json result from server";
				Log.e("orbis.Debugger", "MgmtApiCall: Invalid json result from server",e);
			} catch (SocketTimeoutException e) {
				mErrorCode = 1;
				mErrorMsg = "Network connection error";
				Log.e("orbis.Debugger", "MgmtApiCall: SocketTimeoutException",e);
			} finally {
				// Disconnecting in finally releases the connection after success and after the
				// inner failures; exceptions bound for the outer handlers pass through here first.
				con.disconnect();
			}
    	} catch (MalformedURLException e) {
			mErrorCode = 1;
			mErrorMsg = "Invalid URL parameter";
    		Log.e("orbis.Debugger", "MgmtApiCall: MalformedURLException",e);
    	} catch (IOException e) {
			mErrorCode = 1;
			mErrorMsg = "Network connection error";
    		Log.e("orbis.Debugger", "MgmtApiCall: IOException",e);
    	} catch (Exception e) {
			mErrorCode = 1;
			mErrorMsg = "MgmtApiCall general error";
    		Log.e("orbis.Debugger", "MgmtApiCall: Exception",e);
    	}
		return mgmt_in_json;
    }

    /**
     * Reply from the latest urlCall in run; it is overwritten by the validate reply and then by
     * the repeated request.
     */
    private JSONObject mMgmtJsonObj = null;
    private JSONObject mPostData = null;
    /**
     * Starts at 0, and every failure path sets it to 1 before callback runs.
     */
    private int mErrorCode = 0;
    private String mErrorMsg = "";


	@Override
	public void run() {
		// Naming the worker thread makes it identifiable in thread dumps and logs.
		this.setName("IMgmtApiCall");
		mMgmtJsonObj = urlCall(mUrlStr, mPostData);
		
		// A failed first call goes straight to callback with null and skips the status check.
		if (mMgmtJsonObj == null) {
			callback(mMgmtJsonObj);
			return;
		}

		
		// With revalidation enabled, a reply without an integer status makes getInt throw
		// JSONException, which ends in callback(null) below; with revalidation disabled, the reply
		// is passed on without reading status.
		try {
			// status 2: the login token must be revalidated before repeating the call
			if (mIsReValidateToken && mMgmtJsonObj.getInt("status")==2) {
				NuboParams NPInstance = NuboParams.getInstance();
				String userId = null;
				// In service mode the validate request identifies the user by the provisioning
				// user id, otherwise by the other stored id; the device id and app version are
				// sent with it.
				if(NuboParams.withService)
				    userId = NPInstance.getScmProvisioningUserId();
				else	
				    userId = NPInstance.getVaId();
				String deviceId = NPInstance.getDeviceId();
				String versionName = ClientApp.versionName;

				// The validate call has no post data, so it is a GET, and its reply replaces
				// mMgmtJsonObj.
				mMgmtJsonObj = urlCall(MgmtUrls.validateUrl(userId, deviceId, versionName, NPInstance.hideNuboAppPackageName), null);
				String loginToken = mMgmtJsonObj.getString("loginToken");
				// The status must pass checkStatus and equal 1, and the token must pass
				// checkLoginToken. Otherwise the call fails and callback receives null.
				if (mMgmtJsonObj == null || !ParamValidator.checkStatus(mMgmtJsonObj.getInt("status")) || mMgmtJsonObj.getInt("status") != 1 || !ParamValidator.checkLoginToken(loginToken)) {
					mErrorCode = 1;
					mErrorMsg = "Cannot revalidate mgmt calls";
					Log.e("orbis.Debugger", "MgmtApiCall: Cannot revalidate mgmt calls or status is not valid");
				} else {
					// The new token is stored globally and spliced into the URL before the call is
					// repeated with the same post data.
					NPInstance.loginToken = loginToken;
					updateUrlToken(loginToken);
					// The repeated result goes to callback unchanged, even when it is null or
					// carries status 2 again, because no second revalidation is attempted.
					mMgmtJsonObj = urlCall(mUrlStr, mPostData);
					callback(mMgmtJsonObj);
					return;
				}
				callback(null);
				return;
			}
			
			callback(mMgmtJsonObj);
			return;
		} catch (JSONException e) {
			mErrorCode = 1;
			mErrorMsg = "Invalid json result from server";
			Log.e("orbis.Debugger", "MgmtApiCall: Invalid json result from server",e);
		} catch (Exception e) {
			mErrorCode = 1;
			mErrorMsg = "MgmtApiCall. General error";			
			Log.e("orbis.Debugger", "MgmtApiCall: MgmtApiCall. General error",e);
		}
		
		// Both catch blocks fall through to here, so an exception anywhere in the status handling
		// still ends with callback(null).
		callback(null);
	}
	
	
	/**
	 * Invoked on this worker thread, not on the thread that called start, so implementations that
	 * update views need to post back to the main thread.
	 */
	public abstract void callback(JSONObject result);
	/**
	 * Only stores the arguments; the request runs once start() is called on the thread.
	 */
	public MgmtApiCall(boolean isReValidateToken, String urlStr, JSONObject postData){
		mIsReValidateToken = isReValidateToken;
		mUrlStr = urlStr;
		mPostData = postData;
	}
	
	private void updateUrlToken(String updateToken) {
		// Only the first "loginToken=<value>" is replaced, whether an "&" or the end of the URL
		// follows it. For example, "x?loginToken=abc&y=1" becomes "x?loginToken=NEW&y=1".
		mUrlStr = mUrlStr.replaceFirst("loginToken=[^&]*", "loginToken="+MgmtUrls.encode(updateToken));
	}
	
	/**
	 * Callback implementations can read this and getErrorMsg to tell which failure produced a null
	 * result, because both are set before callback runs.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getErrorMsg() {
		return mErrorMsg;
	}
	
	private String mUrlStr = "";
	private boolean mIsReValidateToken = false;
	/**
	 * Public and reassigned by each urlCall, so cancel reaches whichever connection is currently
	 * in use.
	 */
	public HttpURLConnection con = null;
	
	   
	public void cancel() {
		// Copying the field into a local keeps the null check and disconnect on the same object
		// even if urlCall replaces con meanwhile; disconnecting makes pending I/O in urlCall fail,
		// which then goes through its error handling.
		HttpURLConnection con = this.con;
		if (con != null) {
			con.disconnect();
		}
	}
}
