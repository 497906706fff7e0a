package com.taldalio.client.SyncContacts;

import app.contacts.sync.ContactManager;
import app.contacts.sync.SyncAdapterImpl;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.taldalio.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ContactsSyncAdapterService extends Service{
	
	static final String TAG = "nubo.SyncAdapterService";
        public static final Object lock = new Object();
	
    /**
     * A single adapter is shared by all instances and created once under lock. onBind relies on
     * onCreate having run first.
     */
    public static SyncAdapterImpl syncAdapter = null;
	
	// The contacts observer onCreate registered, or null without READ_CONTACTS
	public ContactsObserver observer = null;

	public static SyncAdapterImpl  getSyncAdapter(){
		return syncAdapter;
	}
	
	public ContactsSyncAdapterService() {
		super();
	}

	/**
	 * Session start, when contacts may be synced (NuboParams.hasContactsPermission): makes sure the
	 * synced account exists and syncs automatically, reads the phone's contacts into it and asks
	 * for the sync that sends them, as ReadContactsTask does after a change.
	 */
	public static void syncContacts(final Context context) {
		if (!NuboParams.hasContactsPermission()) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Account account = new Account("Personal synced", "com.taldalio.login.auth");
				if (AccountManager.get(context).getAccountsByType(account.type).length == 0
						&& AccountManager.get(context).addAccountExplicitly(account, null, null)) {
					ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
					ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
				}
				ContactManager.prepareAllContacts(context);
				MgmtUrls.requestContactsSync();
			}
		}, "SyncContacts").start();
	}
	
	/**
	 * Debounces contact changes. Each change cancels the pending read and schedules another 60 ×
	 * 1000 = 60000 ms later, so a burst of edits causes one read, a minute after the last.
	 */
	public class ContactsObserver extends ContentObserver {
		public Context context;
		public Timer timer = null;
		
		public ContactsObserver(Context context){
			// With no Handler, onChange is not posted to any looper.
			super(null);
			this.context = context;
		}
		
		public class ReadContactsTask extends TimerTask {
			
			public ReadContactsTask(){
				super();
			}
			
			public void run() {
				Log.i(TAG, "run readContacts");
				ContactManager.prepareAllContacts(context);
				MgmtUrls.requestContactsSync();
			}

		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// restart the delay so contacts are read once a minute after the last change
			if(null != timer){
				timer.cancel();
			}
			// A cancelled Timer cannot schedule again, so a new one is made per change.
			timer = new Timer();
			timer.schedule(new ReadContactsTask(), 60*1000);
			Log.d(TAG, "A change has happened");
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		 return syncAdapter.getSyncAdapterBinder();
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		Log.i(TAG, "ContactsSyncAdapterService created");
        synchronized (lock) {
            // The broadcast goes out only when the shared adapter is first created.
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapterImpl(getApplicationContext(), true);
                    sendBroadcast(new Intent("ContactManager.intent.action.CONTACTS_SYNCIMPL_CREATED"));
            }
        }

		int permission = checkCallingOrSelfPermission(android.Manifest.permission.READ_CONTACTS);
		getPackageManager();
		// The observer is registered only if READ_CONTACTS is already granted when the service is
		// created.
		if(permission == PackageManager.PERMISSION_GRANTED){
			observer = new ContactsObserver(this);
			getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
		}
		
	}

	@Override
	public void onDestroy(){
		// The observer registered in onCreate goes with the service; a new one comes with the next.
		if (observer != null) {
			getContentResolver().unregisterContentObserver(observer);
		}
		super.onDestroy();
		Log.i(TAG, "ContactsSyncAdapterService destroyed");
	}
	
}
