/*
 * Runs a bound service whose binder is the interface of a minimal account authenticator, created
 * in onCreate and handed out by onBind. Only addAccount and confirmCredentials answer, both by
 * logging and returning null; every other authenticator call throws UnsupportedOperationException.
 */
package com.taldalio.client.SyncContacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.taldalio.util.Log;

/**
 * Stub account service that exposes a minimal authenticator.
 */
public class GenericAccountService extends Service {

	public static final int defaultFlags = Context.MODE_PRIVATE;

	/**
	 * Null until onCreate runs; onBind relies on Android calling onCreate first, which it does for
	 * each service instance.
	 */
	public GenericAuthenticator authenticator;

	public GenericAccountService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate() {
		Log.i("nubo.GenericAccountService", "!!!!!!!!!!!!!11 Service created");
		authenticator = new GenericAuthenticator(this);
	}

	@Override
	public void onDestroy() {
		Log.i("nubo.GenericAccountService", "Service destroyed");
	}

	public class GenericAuthenticator extends AbstractAccountAuthenticator {

		public GenericAuthenticator(Context context) {
			super(context);
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response,
                final String accountType, final String authTokenType,
                final String[] requiredFeatures, final Bundle options)  {
			Log.i("nubo.GenericAccountService", "!!!!!!!!!!!! addAccount");
			// Returns null without using response or options, so no account is added here;
			// AccountManager.addAccountExplicitly, as used by the contact sync code, does not pass
			// through this method.
			return null;
		}



		@Override
		public Bundle confirmCredentials(
				final AccountAuthenticatorResponse response, final Account account,
				final Bundle options) {
			Log.i("nubo.GenericAccountService",
					"!!!!!!!!!!!!!!!!! confirmCredentials");
			return null;
		}



		@Override
		public Bundle editProperties(final AccountAuthenticatorResponse response,
				final String accountType) {
			// Each unsupported call throws, so a caller asking for properties, tokens, features or
			// credential updates gets an exception rather than an empty result.
			throw new UnsupportedOperationException();
		}

		
		@Override
		public Bundle getAuthToken(final AccountAuthenticatorResponse response,
                final Account account, final String authTokenType, final Bundle options) {
			throw new UnsupportedOperationException();

		}

		@Override
		public String getAuthTokenLabel(String authTokenType){
			throw new UnsupportedOperationException();

		}

		
		@Override
		public Bundle hasFeatures(final AccountAuthenticatorResponse response,
                final Account account, final String[] features) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(final AccountAuthenticatorResponse response,
                final Account account, final String authTokenType, final Bundle options) {
			throw new UnsupportedOperationException();
		}

	}

}
