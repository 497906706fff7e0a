/*
 * Holds the static entry points that move data between the contacts provider and the sync side.
 * prepareAllContacts reads the sync version from the account's sync state and walks every
 * aggregated contact. Each Contact appends its operations to one shared list, which is applied in
 * batches. exportRawBlock goes the other way: it collects the sync account's raw contacts whose
 * profile rows carry a SYNC4 above a given mark, together with the vault raw contacts those rows
 * name, and serializes them into one byte array. LOCK is taken only by prepareAllContacts.
 */
package app.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.SyncState;

import com.taldalio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ContactManager: high-level API to manage synced contacts.
 *
 */
public class ContactManager 
{
    /**
     * Serializes prepareAllContacts runs within the process.
     */
    public static Object LOCK = new Object();

	/**
	 * Output layout: an int count of raw contacts, then for each one its serialize() bytes, an int
	 * count of its data rows and each row's toBytes() bytes. Deleted raw contacts of the account
	 * are added without querying any data rows.
	 */
	public static byte[] exportRawBlock(Context context, long syncMark)
	{
		Log.i("acme.ContactManager", "getRawBlock syncMark " + syncMark);
		
		ContentResolver resolver = context.getContentResolver();
		
		// Query raw contacts of the synced account type.
        Uri accountsUri = RawContacts.CONTENT_URI.buildUpon().
        		appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").
        		build();
        String clause = RawContacts.ACCOUNT_TYPE + "=\"" + "com.taldalio.login.auth" + "\"";
        Cursor cursorRawContacts = resolver.query(accountsUri, RawContact.Columns.PROJECTION, clause, null, null);

		ArrayList<RawContact> rawContacts = new ArrayList<RawContact>();
        while (cursorRawContacts.moveToNext()) {
			RawContact rawContact = new RawContact(cursorRawContacts);
			if (rawContact.isDeleted()) {
				rawContacts.add(rawContact);
				continue;
			}

			// queries rows from "vnd.android.cursor.item/vnd.com.msi.profile" mime-type
			// and for each such row adds the corresponding vault raw contact
			// (identified in column "data5") in to rawContacts array 
        	{
	        	String[] selectionArgs = new String[]{
	        			Long.toString(rawContact.rawContactId), 
	    	    		"vnd.android.cursor.item/vnd.com.msi.profile"
	        		};
	        	Uri contentUri = DataItem.DataQuery.contentUri;
	        	String selection = CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + 
		        	Data.MIMETYPE + "=?";
	        	// Only the profile rows of this synced raw contact are read here.
	        	Cursor cursorData = resolver.query(contentUri, DataItem.DataQuery.projection, selection, selectionArgs, null);
	        	while (cursorData.moveToNext()) {
	        		DataItem profileDataItem = new DataItem(cursorData);
	        		if (profileDataItem.mimetype.equals("vnd.android.cursor.item/vnd.com.msi.profile")) {
			    		// Only profile rows stamped after the mark are exported; with syncMark 5,
			    		// a row whose SYNC4 is 6 goes out and one with 5 does not.
			    		if (Long.parseLong(profileDataItem.dataSync4.asString()) > syncMark) {
				    		// The profile row goes out under the synced raw contact, and the same
				    		// row is also attached to each vault raw contact it names.
				    		rawContact.dataRows.add(profileDataItem);
	
				    		// queries all data rows associated with the corresponding vault raw contact
				    		// (rows of the synced mime types are added to that raw contact)

				    		String[] selectionArgsRawContact = new String[]{
		        	    		profileDataItem.data5.asString()
				    		};
				    		Uri accountsUriVaultRawContact = RawContacts.CONTENT_URI;
				    		String idClause = RawContacts._ID + "=?";
				    		// DATA5 of the profile row holds the vault raw contact id, so this
				    		// query returns at most that one raw contact.
				    		Cursor cursorRawContactVault = resolver.query(accountsUriVaultRawContact, RawContact.Columns.PROJECTION, idClause, selectionArgsRawContact, null);
				    		while (cursorRawContactVault.moveToNext()) {
					    		RawContact rawContactVault = new RawContact(cursorRawContactVault);
								rawContacts.add(rawContactVault);
					    		rawContactVault.dataRows.add(profileDataItem);
					    		Uri contentUriVaultDataItem = DataItem.DataQuery.contentUri;
			    	        	String selectionVaultDataItem = CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=?";
			    	        	String[] selectionArgsVaultDataItem = new String[]{
			        	    			Long.toString(rawContactVault.rawContactId)
					    		};
					    		Cursor cursorVaultData = resolver.query(contentUriVaultDataItem, DataItem.DataQuery.projection, selectionVaultDataItem, selectionArgsVaultDataItem, null);
					    		while (cursorVaultData.moveToNext()) {
					    			DataItem dataItem = new DataItem(cursorVaultData);
					    			// Of the vault's rows, only those whose mime type is exactly
					    			// in syncedMimeTypes are exported.
					    			int index = syncedMimeTypes.indexOf(dataItem.mimetype);
					    			if (index >= 0)
					    				rawContactVault.dataRows.add(dataItem);
					    		}
					    		cursorVaultData.close();
				    		}
				    		cursorRawContactVault.close();
			    		}
	        		}
	        	}
	        	cursorData.close();
        	}
        }
        cursorRawContacts.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        try {
        	Log.i("acme.ContactManager", "getRawBlock send " + rawContacts.size() + " rawcontacts");
			stream.writeInt(rawContacts.size());
	        for (RawContact raw: rawContacts) {
	        	byte[] rawContactBytes = raw.serialize();
	        	stream.write(rawContactBytes, 0, rawContactBytes.length);
	        	stream.writeInt(raw.dataRows.size());
	        	for (DataItem dataItem: raw.dataRows) {
	        		byte[] rowBytes = dataItem.toBytes();
	        		stream.write(rowBytes, 0, rowBytes.length);
	        	}
	        }
		} catch (IOException e) {
			// The exception is only logged, so the returned array may hold a partial block.
			Log.e("acme.ContactManager", "getRawBlock IOException e: " + e);
		}
        return bytes.toByteArray();
	}

	/**
	 * Mime types of the vault rows that exportRawBlock exports; matching uses an exact string
	 * compare through indexOf.
	 */
	public static final List<String> syncedMimeTypes = Arrays.asList(
			"vnd.android.cursor.item/email_v2",
			"vnd.android.cursor.item/name",
			"vnd.android.cursor.item/nickname",
			"vnd.android.cursor.item/note",
			"vnd.android.cursor.item/phone_v2",
			"vnd.android.cursor.item/website",
			"vnd.android.cursor.item/organization",
			"vnd.android.cursor.item/photo",
			"vnd.android.cursor.item/vnd.com.msi.profile",
			"vnd.com.google.cursor.item/contact_user_defined_field"
	);

	/**
	 * Returns 1 unless exactly one account of the sync type exists and its sync state blob can be
	 * read. The version is the first long in the blob and is kept even if reading the second long,
	 * the mark, fails.
	 */
	public static long getSyncVersion(Context mContext)
	{
		long syncVersion = 1;
		// first we get the account
    	AccountManager accountManager = AccountManager.get(mContext);
    	Account[] accounts = accountManager.getAccountsByType("com.taldalio.login.auth");
    	if (accounts.length == 1) {
    		Account account = accounts[0];
    		ContentResolver contentResolver = mContext.getContentResolver();
    		final ContentProviderClient provider = contentResolver.acquireContentProviderClient(SyncState.CONTENT_URI);
    		try {
    			byte[] syncState = SyncState.get(provider,  account);
    			if (syncState != null) {
    				ByteArrayInputStream bais = new ByteArrayInputStream(syncState);
    				DataInputStream stream = new DataInputStream(bais);
    				try {
						syncVersion = stream.readLong();
						long mark = stream.readLong();
						Log.e("acme.ContactManager", "getSyncVersion: version: " + syncVersion + ", mark: " + mark
							);
					} catch (IOException e) {
						e.printStackTrace();
					}
    			}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	} else {
    		Log.e("acme.ContactManager", "getSyncVersion: invalid count of acme accounts: " + accounts.length);
    	}
		return syncVersion;
	}
	
	public static void prepareAllContacts(Context context)
	{
		Log.i("acme.ContactManager", "prepareAllContacts");
        synchronized (LOCK) {
            long syncVersion = getSyncVersion(context);
            Log.i("acme.ContactManager", "prepareAllContacts: syncVersion = " + syncVersion);
    		ContentResolver resolver = context.getContentResolver();
    		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
    		Cursor contactsCursor = resolver.query(
    					Contact.ContactQuery.contentUri, 
    					Contact.ContactQuery.projection, 
    					null, 
    					null, 
    					null);
    		try {
    			while (contactsCursor.moveToNext()) {
            		Contact contact = new Contact(contactsCursor);
            		contact.prepareAccount(resolver, operationList, syncVersion);
            		// The size is checked only after a whole contact's operations are added, so a
            		// batch never splits one contact's back references. A batch can therefore go
            		// somewhat over 100 operations.
            		if (operationList.size() > 100) {
                		try {
    						resolver.applyBatch("com.android.contacts", operationList);
    					} catch (OperationApplicationException e) {
    						e.printStackTrace();
    					} catch (RemoteException e) {
    						e.printStackTrace();
    					} finally {
    						// A failed batch is dropped too, so its operations are not submitted
    						// again (and fail again) with the next batch.
    						operationList = new ArrayList<ContentProviderOperation>();
    					}
            		}
    			}
    		} finally {
    			if (contactsCursor != null)
    				contactsCursor.close();
    		}
    		// Applies whatever is left after the last full batch.
    		if (operationList.size() > 0) {
        		try {
					resolver.applyBatch("com.android.contacts", operationList);
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
    		}
    		Log.i("acme.ContactManager", "readContacts finished");
        }
	}
}
