/*
 * Holds one raw contact row read from the contacts provider: its id, contact id, deletion and
 * dirty flags, source id, version and two sync columns. The constructor reads a cursor by column
 * index, so that cursor must be queried with Columns.PROJECTION, and the two must stay in the same
 * order. loadDataRows then fills dataRows with that contact's data rows. serialize packs the core
 * fields into a name/value byte record, and isSyncable decides whether the row belongs to the
 * account type this sync handles.
 */
package app.contacts.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RawContact
{
    public static final class Columns {
        public static final Uri CONTENT_URI;
        public static final String[] PROJECTION;
        
        static {
            // The constructor reads these columns by position 0 to 9, so reordering or inserting
            // an entry here shifts every field it reads.
            PROJECTION = new String[] { "_id", "contact_id", "deleted", "account_name", "account_type", "sourceid", "version", "dirty", "sync2", "sync4" };
            // The caller_is_syncadapter=true parameter tells the contacts provider that a sync
            // adapter is making the request, so its writes are treated as sync-adapter writes
            // rather than user edits.
            CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        }
    }
    
    public long contactId;
    public ArrayList<DataItem> dataRows;
    public int deleted;
    public ArrayList<DataItem> extraRows;
    public String accountType;
    public int dirty;
    public long rawContactId;
    public String sourceId;
    public String sync2;
    public String sync4;
    public int version;
    
    public RawContact(final Cursor cursor) {
        this.dataRows = new ArrayList<DataItem>();
        this.extraRows = new ArrayList<DataItem>();
        this.rawContactId = cursor.getLong(0);
        this.contactId = cursor.getLong(1);
        this.deleted = cursor.getInt(2);
        // account_name is read but not kept
        cursor.getString(3);
        this.accountType = cursor.getString(4);
        this.sourceId = cursor.getString(5);
        this.version = cursor.getInt(6);
        this.dirty = cursor.getInt(7);
        this.sync2 = cursor.getString(8);
        this.sync4 = cursor.getString(9);
    }
    
    public void loadDataRows(final ContentResolver contentResolver) {
        // Selects only the data rows whose raw_contact_id equals this contact's id. Each match is
        // appended, so calling this twice leaves every row in dataRows twice.
        final Cursor cursor = contentResolver.query(DataItem.DataQuery.contentUri, DataItem.DataQuery.projection, "raw_contact_id=?", new String[] { Long.toString(this.rawContactId) }, null);
        while (cursor.moveToNext()) {
            this.dataRows.add(new DataItem(cursor));
        }
        cursor.close();
    }
    
    public byte[] serialize() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // The leading int is the number of name/value pairs that follow, six here. Ids go out
            // as longs, the flags and version as ints and sourceid as a UTF string, so a reader
            // must use the same types in the same order.
            dataOutputStream.writeInt(6);
            dataOutputStream.writeUTF("_id");
            dataOutputStream.writeLong(this.rawContactId);
            dataOutputStream.writeUTF("contact_id");
            dataOutputStream.writeLong(this.contactId);
            dataOutputStream.writeUTF("deleted");
            dataOutputStream.writeInt(this.deleted);
            dataOutputStream.writeUTF("sourceid");
            // writeUTF throws on null, so a missing source id is written as an empty string.
            if (this.sourceId == null) {
                dataOutputStream.writeUTF("");
            }
            else {
                dataOutputStream.writeUTF(this.sourceId);
            }
            dataOutputStream.writeUTF("version");
            dataOutputStream.writeInt(this.version);
            dataOutputStream.writeUTF("dirty");
            dataOutputStream.writeInt(this.dirty);
        }
        catch (IOException ex) {
            // An IOException is only logged, and whatever bytes were written before it are still
            // returned.
            ex.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }
    
    public boolean isDeleted() {
        return this.deleted != 0;
    }
    
    /**
     * A row with deleted equal to 1 is never synced. Any other row is synced only if its account
     * type matches the fixed string, and a null account type compares false.
     */
    public boolean isSyncable() {
        if (this.deleted == 1) {
            return false;
        }
        return "com.taldalio.login.auth".equals(this.accountType);
    }
    
    @Override
    public String toString() {
        // account_name is absent because the constructor does not keep it.
        return new StringBuilder().append(new StringBuilder().append("{_id:").append(this.rawContactId).append(", contact_id:").append(this.contactId).append(", deleted:").append(this.deleted).append(", account_type:").append(this.accountType).append(", source_id:").append(this.sourceId).append(", version:").append(this.version).append(", dirty:").append(this.dirty).append(", sync2:").append(this.sync2).append(", sync4:").toString()).append(this.sync4).append("}").toString();
    }
}
