package app.contacts.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import app.session.NuboParams;
import app.stream.OutStreamManager;

import com.taldalio.client.SyncContacts.ContactsSyncAdapterService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import testutil.ActivatedApp;

/** A contacts sync at session start exports the phone's contacts and sends them to the session (command 61). */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    /** The phone's contacts provider: SQLite tables with the columns the sync reads and writes (data as text). */
    public static class PhoneContacts extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, contact_status TEXT,"
                    + " contact_status_ts INTEGER)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, deleted INTEGER DEFAULT 0,"
                    + " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
                    + " dirty INTEGER DEFAULT 0, sync2 TEXT, sync4 TEXT, aggregation_mode INTEGER)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, mimetype TEXT,"
                    + " raw_contact_id INTEGER, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                    + " data_version INTEGER DEFAULT 0");
            for (int i = 1; i <= 15; i++) data.append(", data").append(i).append(" TEXT");
            for (int i = 1; i <= 4; i++) data.append(", data_sync").append(i).append(" TEXT");
            db.execSQL(data.append(")").toString());
            db.execSQL("CREATE TABLE syncstate (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, data BLOB,"
                    + " UNIQUE (account_name, account_type) ON CONFLICT REPLACE)");
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // aggregation exceptions only group contacts on screen
            return table(uri).equals("aggregation_exceptions") ? 1 : db.update(table(uri), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void sessionStartSyncSendsThePhonesContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        phone.db.execSQL("INSERT INTO contacts (_id, display_name) VALUES (1, 'Ann Lee')");
        phone.db.execSQL("INSERT INTO raw_contacts (_id, contact_id, account_type, version) VALUES (10, 1, 'local', 3)");
        phone.db.execSQL("INSERT INTO data (mimetype, raw_contact_id, data1) VALUES"
                + " ('vnd.android.cursor.item/name', 10, 'Ann Lee'), ('vnd.android.cursor.item/phone_v2', 10, '+15550100')");
        ActivatedApp.start("http://127.0.0.1:9");
        NuboParams.allowSyncContacts = true;
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ByteArrayOutputStream session = new ByteArrayOutputStream();
        OutStreamManager.getInstance().setSessionId("session-1");
        OutStreamManager.getInstance().open(session);

        ContactsSyncAdapterService.syncContacts(app);
        Account account = new Account("Personal synced", "com.taldalio.login.auth");
        for (int i = 0; i < 100 && ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, AccountManager.get(app).getAccountsByType(account.type).length);
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);

        // the system runs the requested sync through the adapter service
        Robolectric.buildService(ContactsSyncAdapterService.class).create();
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
        ContactsSyncAdapterService.getSyncAdapter().onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY,
                client, new SyncResult());

        for (int i = 0; i < 100 && session.size() == 0; i++) {
            Thread.sleep(50);
        }
        OutStreamManager.getInstance().close();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(session.toByteArray()));
        assertEquals(61, in.readInt());
        assertEquals(-1, in.readInt());
        in.readInt(); // payload length
        assertEquals(0, in.readInt());
        in.readLong(); // mark
        in.readLong(); // version
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        // one raw contact: the phone's, with the synced account's profile row and its own rows
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(block)).readInt());
        String text = new String(block, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("Ann Lee"));
        assertTrue(text.contains("+15550100"));
    }

    /** A phone whose contacts provider refuses to store the synced copy of raw contact 102. */
    public static class RefusingPhoneContacts extends PhoneContacts {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return "102".equals(values.getAsString(ContactsContract.RawContacts.SOURCE_ID)) ? null : super.insert(uri, values);
        }
    }

    @Test
    public void aRefusedOperationCostsOnlyItsOwnBatch() throws Exception {
        PhoneContacts phone = Robolectric.setupContentProvider(RefusingPhoneContacts.class, ContactsContract.AUTHORITY);
        for (int i = 1; i <= 40; i++) {
            phone.db.execSQL("INSERT INTO contacts (_id, display_name) VALUES (" + i + ", 'Contact " + i + "')");
            phone.db.execSQL("INSERT INTO raw_contacts (_id, contact_id, account_type) VALUES (" + (100 + i) + ", " + i + ", 'local')");
        }
        ContactManager.prepareAllContacts(RuntimeEnvironment.getApplication());
        // three operations a contact: the first batch (contacts 1-34) fails at contact 2, the last holds 35-40
        assertEquals(1, DatabaseUtils.longForQuery(phone.db,
                "SELECT count(*) FROM raw_contacts WHERE account_type = 'com.taldalio.login.auth' AND sourceid = '140'", null));
    }

    @Test
    public void theServiceStopsWatchingContactsWhenDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildService(ContactsSyncAdapterService.class).create().destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
    }
}
