/*
 * Builds, for one aggregated contact, the list of provider operations that keep a synced copy next
 * to each local (non-syncable, non-deleted) raw contact of that contact. The constructor reads a
 * row shaped by ContactQuery.projection. prepareAccount then loads the contact's raw contacts and
 * pairs each local one with the syncable raw contact whose source id names it. It appends inserts,
 * updates and deletes to the caller's list without applying them, and addRawContact supplies the
 * operations for a fresh copy. rawContacts and rawContactsById only grow, so a second
 * prepareAccount call on the same instance would load every raw contact again.
 */
package app.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.taldalio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Contact {
	public long id;
	public String displayName;
	public String contactStatus;
	public long contactStatusTs;
	
	/**
	 * Filled by prepareAccount; both hold the same RawContact objects, and the map is keyed by raw
	 * contact id.
	 */
	public ArrayList<RawContact> rawContacts = new ArrayList<RawContact>();
	public HashMap<Long, RawContact> rawContactsById = new HashMap<Long, RawContact>();
	
    /**
     * The projection order must match the column indexes 0 to 3 that the constructor reads by
     * position.
     */
    public final static class ContactQuery {
        public static final String[] projection;
        public static final Uri contentUri;
        
        static {
        	projection = new String[] {
        		Contacts._ID,
        		Contacts.DISPLAY_NAME_PRIMARY,
        		Contacts.CONTACT_STATUS,
        		Contacts.CONTACT_STATUS_TIMESTAMP
        	};
        	contentUri = Contacts.CONTENT_URI;
        }
    }
    

	public Contact(Cursor cursor)
	{
		this.id = cursor.getLong(0);
		this.displayName = cursor.getString(1);
		this.contactStatus = cursor.getString(2);
		this.contactStatusTs = cursor.getLong(3);
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("_id" + ":" + id);
		sb.append(", display_name" + ":" + displayName);
		sb.append(", contact_status" + ":" + contactStatus);
		sb.append(", contact_status_ts" + ":" + contactStatusTs);
		sb.append("}");
		return sb.toString();
	}

	
    /**
     * Appends three operations: insert a syncable raw contact in the sync account with aggregation
     * suspended, add a keep-together exception pairing it with the vault raw contact, and insert a
     * profile data row recording the vault's source id, version, contact id and raw contact id.
     * rawContactInsertIndex is read before the insert is added, so it is the insert's position in
     * the list. Both back references resolve through that position when the list is applied, so
     * the list must be applied from its start without being split between these operations.
     */
    final public void addRawContact(ArrayList<ContentProviderOperation> operationList, RawContact vaultRawContact, long syncVersion)
    {
    	// create a new raw contact
    	int rawContactInsertIndex = operationList.size();
    	// SOURCE_ID stores the vault raw contact id as text, which prepareAccount parses back to
    	// pair the two; SYNC2 stores the version it later compares against.
    	operationList.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
    		.withValue(RawContacts.ACCOUNT_TYPE, "com.taldalio.login.auth")
    		.withValue(RawContacts.ACCOUNT_NAME, "Personal synced")
    		.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_SUSPENDED)
    		.withValue(RawContacts.SOURCE_ID, Long.toString(vaultRawContact.rawContactId))
    		.withValue(RawContacts.SYNC2, Integer.toString(vaultRawContact.version))
    		.withValue(RawContacts.SYNC4, syncVersion)
    		.build());
    	
    	// keep the new raw contact aggregated with the vault raw contact
    	operationList.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
    		.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
    		.withValue(AggregationExceptions.RAW_CONTACT_ID1, vaultRawContact.rawContactId)
    		.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID2, rawContactInsertIndex)
    		.build());
    	
    	// publish it into data rows
		operationList.add(ContentProviderOperation.
				newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
				.withValue(Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.msi.profile")
				.withValue(Data.DATA1, vaultRawContact.sourceId)
				.withValue(Data.DATA2, Integer.toString(vaultRawContact.version))
				.withValue(Data.DATA4, Long.toString(vaultRawContact.contactId))
				.withValue(Data.DATA5, Long.toString(vaultRawContact.rawContactId))
				.withValue(Data.SYNC4, syncVersion)
				.build());
    }
    
	/**
	 * Flow: load the raw contacts, map each local one to its synced copy or null, then for each
	 * pair queue a new copy, nothing, or an update. Finally it queues removal of syncable raw
	 * contacts still left in linkedRawContacts.
	 */
	public void prepareAccount(ContentResolver resolver, ArrayList<ContentProviderOperation> operationList, long syncVersion)
	{
		// load all raw contacts for given contact
		final String selectionArgs[] = {Long.toString(this.id)};
		Cursor cursor = resolver.query(
				RawContact.Columns.CONTENT_URI, 
				RawContact.Columns.PROJECTION, 
				RawContacts.CONTACT_ID + "=?", 
				selectionArgs, 
				null);

    	try {
        	while (cursor.moveToNext()) {
        		RawContact rawContact = new RawContact(cursor);
        		this.rawContacts.add(rawContact);
        		this.rawContactsById.put(new Long(rawContact.rawContactId), rawContact);
        	}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}

    	// set of ids for linked raw contacts
    	Set<Long> linkedRawContacts = this.rawContactsById.keySet();
    	
    	// map vault raw contacts to their synced raw contacts
    	Map<RawContact, RawContact> map = new HashMap<RawContact, RawContact>();

    	// build a map rawContact -> linkedRawContact
    	for (RawContact rawContact : rawContacts) {
        	// we are interested only in inner, not deleted raw_contact rows
    		if ((!rawContact.isSyncable()) && (!rawContact.isDeleted())) {
    			// Stays null when no syncable raw contact names this one, and that null is what
    			// later queues a brand new copy.
    			RawContact linkedRawContact = null;
    			// find associated synced rawContact
    			for (RawContact anotherRawContact : rawContacts) {
    	    		if ((anotherRawContact.isSyncable()) && (!anotherRawContact.isDeleted())) {
    	    			Long linkedRawContactId = null;
    	    			try {
							// A syncable raw contact's source id is the id of the local raw
							// contact it mirrors; for example "42" pairs it with raw contact 42. A
							// non-numeric id is logged and that candidate is skipped.
							linkedRawContactId = Long.parseLong(anotherRawContact.sourceId);
						} catch (NumberFormatException e) {
							Log.e("acme.Contacts", 
									"Invalid source id " + anotherRawContact.sourceId + 
									" in acme rawContact " + anotherRawContact.rawContactId);
							continue;
						}
						if (linkedRawContactId == rawContact.rawContactId) {
							linkedRawContact = anotherRawContact;
							// Only the first matching copy is paired; further copies naming the
							// same raw contact stay in linkedRawContacts and are removed by the
							// final sweep.
							break;
						}
    	    		}
    	    	}
    			map.put(rawContact, linkedRawContact);
    		}
    	}
    	
    	// process all raw contacts of the given contact
    	for (Map.Entry<RawContact, RawContact> e : map.entrySet()) {
    		// linkedRawContacts is the key set of rawContactsById, so each removal below also
    		// drops that entry from the map. The ids left at the end are the ones the sweep
    		// handles.
    		RawContact vaultRawContact = e.getKey();
    		RawContact syncedRawContact = e.getValue();

    		// mark as already processed
    		linkedRawContacts.remove(vaultRawContact.rawContactId);
    		
    		// if there is no linked raw contact create a new one
    		if (syncedRawContact == null) {
    			vaultRawContact.loadDataRows(resolver);
    			addRawContact(operationList, vaultRawContact, syncVersion);    			
    			continue;
    		}
    		
    		// if vault contact's version > synced contact's version update this contact
    		int syncedRawContactVersion = 0;
    		// A missing or non-numeric SYNC2 counts as version 0, so any positive vault version
    		// forces an update.
    		try {
    			syncedRawContactVersion = Integer.parseInt(syncedRawContact.sync2);
    		} catch (NumberFormatException e1) {
			}
    		// For example, vault version 3 against SYNC2 "3" counts as unchanged. The copy is
    		// taken out of linkedRawContacts so the sweep keeps it.
    		if (vaultRawContact.version <= syncedRawContactVersion) { 
    			// already processed (weeded out not changed contacts)
    			linkedRawContacts.remove(syncedRawContact.rawContactId);
    			continue;
    		}
    		
    		// update existing contact
    		
    		// go through all profile data rows of the synced contact
    		syncedRawContact.loadDataRows(resolver);
        	ArrayList<DataItem> profileDataItems = syncedRawContact.dataRows;
    		
        	HashMap<Long,DataItem> profileDataItemsById = new HashMap<Long,DataItem>();
        	
        	for (DataItem profileDataItem : profileDataItems) {
        		// Profile rows of the synced copy are indexed by the vault raw contact id held in
        		// DATA5; DATA4 holds the contact id the row was written under.
        		if (profileDataItem.mimetype.equals("vnd.android.cursor.item/vnd.com.msi.profile")) {
        			Long dataItemRawContactId = Long.parseLong(profileDataItem.data5.asString());
        			Long dataItemContactId = Long.parseLong(profileDataItem.getData4());
        			if ((dataItemRawContactId == null) || (dataItemContactId == null)) {
        		    	syncedRawContact.extraRows.add(profileDataItem);
            		} else {
        				// put returns the row it replaces, so with duplicate profile rows for one
        				// id the last one read is kept and each earlier one becomes an extra row.
        				profileDataItem = profileDataItemsById.put(dataItemRawContactId, profileDataItem);
        				if (profileDataItem != null) {
        					// already added
        		    		syncedRawContact.extraRows.add(profileDataItem);
        				}
        			}
        		}
        	}
        	
        	// collect all linked raw contact ids
        	Set<Long> profileRawContactIds = profileDataItemsById.keySet();
        	
        	// find the profile row for the vault raw contact
        	Long vaultRawContactId = vaultRawContact.rawContactId;
        	// Without a profile row naming this vault raw contact, a new copy is queued. The old
        	// copy stays in linkedRawContacts and is removed by the sweep.
        	DataItem profileDataItem = profileDataItemsById.get(vaultRawContactId);
        	if (profileDataItem == null) { 
        		// there is no profile info for this raw_contact id
        		// we need to add this rawContact with a new id
            	vaultRawContact.loadDataRows(resolver);
        		addRawContact(operationList, vaultRawContact, syncVersion);    		
        		continue;
        	}

        	// both the vault raw contact and its synced raw contact exist
        	// exclude them from cleanup
			linkedRawContacts.remove(syncedRawContact.rawContactId);
        	// profileRawContactIds is the key set of profileDataItemsById, so this removes the
        	// vault's entry and leaves only the profile rows that name other raw contacts.
        	profileRawContactIds.remove(vaultRawContactId);

        	// correct contact ID
        	{
        		long profileDataItemContactId = Long.parseLong(profileDataItem.getData4());
        		// If the raw contacts now sit under a different aggregated contact, the profile
        		// row's DATA4 is rewritten to this contact's id.
        		if (profileDataItemContactId != this.id) {
        			operationList.add(ContentProviderOperation.
	        				newUpdate(Data.CONTENT_URI)
        					.withSelection(BaseColumns._ID + "=?", 
	        						new String[]{String.valueOf(profileDataItem.id)})
	        				.withValue(Data.DATA4, Long.toString(this.id))
	        				.build());
        		}
        	}
        	
        	// mark profile rows of other raw contacts as extra rows
        	Iterator<Long> it = profileRawContactIds.iterator();
        	while (it.hasNext()) {
        		Long dataRawContactId = it.next();
        		DataItem extraDataItem = profileDataItemsById.get(dataRawContactId);
        		syncedRawContact.extraRows.add(extraDataItem);
        	}
        	// delete all extra rows.
        	{
        		// Queues a delete by _id for every extra row: earlier duplicates and profile rows
        		// naming other raw contacts.
        		String[] extraRowIdArgs = new String[1];
        		Iterator<DataItem> rowIterator = syncedRawContact.extraRows.iterator();
	        	while (rowIterator.hasNext()) {
	        		DataItem extraDataItem = rowIterator.next();
	        		extraRowIdArgs[0] = extraDataItem.id.toString();
		    		operationList.add(ContentProviderOperation
		    			.newDelete(Data.CONTENT_URI)
		    			.withSelection(BaseColumns._ID + "=?", extraRowIdArgs)
		    			.build());
	        	}
        	}
        	
        	if (vaultRawContact.version > syncedRawContactVersion) {
        		// update the profile row and the sync columns of its raw contact
        		long contactIdFromProfileRow = Long.parseLong(profileDataItem.getData4());
        		Long rawContactIdFromProfileRow = profileDataItem.rawContactId;
        		// The sync-adapter query parameter tells the provider the change comes from a sync
        		// adapter, so it does not mark the raw contact dirty.
        		ContentProviderOperation.Builder opData = ContentProviderOperation.newUpdate(
        					Data.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
						.build())
        			.withSelection(BaseColumns._ID + "=?", 
        					new String[]{String.valueOf(profileDataItem.id)
        			})
        			.withValue(Data.SYNC4, syncVersion);
        		boolean needUpdate = false;

        		if (vaultRawContact.version > syncedRawContactVersion) {
        			opData.withValue(Data.DATA2, Integer.toString(vaultRawContact.version));
        			needUpdate = true;
        		}
        		// The earlier contact id correction may also target this row's DATA4; the
        		// operations run in list order, so the vault's contact id set here is the final
        		// value.
        		if (vaultRawContact.contactId != contactIdFromProfileRow) {
        			opData.withValue(Data.DATA4, Long.toString(vaultRawContact.contactId));
        			needUpdate = true;
        		}
    			if (needUpdate) {
					// add op to operationList
					operationList.add(opData.build());
					
					// Raising SYNC2 on the synced raw contact to the vault version makes the next
					// run treat this pair as unchanged.
					operationList.add(ContentProviderOperation
							.newUpdate(RawContacts.CONTENT_URI)
							.withSelection(RawContacts._ID + "=?", new String[]{ rawContactIdFromProfileRow.toString() })
							.withValue(RawContacts.SYNC2, Integer.toString(vaultRawContact.version))
							.withValue(RawContacts.SYNC4, syncVersion)
							.build());
    			}
        	}
    	}
    	
    	// all this remaining rows should be removed
    	for (Long linkedRawContactId : linkedRawContacts) {
    		Log.i("acme.Contacts", "prepareAccount remove rawContact " + linkedRawContactId);
    		final String[] removedIdArgs = new String[]{linkedRawContactId.toString()};
    		RawContact linkedRawContact = this.rawContactsById.get(linkedRawContactId);
    		// Every non-deleted local raw contact was removed from the set above, so any local ids
    		// still here belong to deleted rows and are left alone.
    		if (!linkedRawContact.isSyncable()) {
    			// it is an inner raw contact. Just ignore it
    			continue;
    		}
    		// keep the removed raw contact separate from the remaining ones
    		for (RawContact otherRawContact: this.rawContacts) {
    			Long otherRawContactId = otherRawContact.rawContactId;
    			// Keeps the removed copy apart from each raw contact of this contact that is not
    			// itself being removed, so they are not aggregated together again.
    			if ((linkedRawContactId != otherRawContactId) && (!linkedRawContacts.contains(otherRawContactId))) {
		    		operationList.add(ContentProviderOperation
		    			.newUpdate(AggregationExceptions.CONTENT_URI)
		    			.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_SEPARATE)
		    			.withValue(AggregationExceptions.RAW_CONTACT_ID1, linkedRawContactId)
		    			.withValue(AggregationExceptions.RAW_CONTACT_ID2, otherRawContact.rawContactId)
		    			.build());
    			}
    		}

    		// 1. set aggregation_mode := AGGREGATION_MODE_DISABLED
    		// 2. remove
        	final String clause = 
        			RawContacts.ACCOUNT_TYPE + "=\"" + "com.taldalio.login.auth" + "\"" +
        			" AND " + 
				    BaseColumns._ID+"=?";
    		// Both operations are limited by the clause to the sync account type. Aggregation is
    		// disabled and SYNC4 stamped before the delete runs.
    		operationList.add(ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI)
    			.withSelection(clause, removedIdArgs)
    			.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
    			.withValue(RawContacts.SYNC4, syncVersion)
    			.build());
    		operationList.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
    			.withSelection(clause, removedIdArgs)
    			.build());
    	}
	}
}
