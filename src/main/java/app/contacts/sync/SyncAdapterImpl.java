/*
 * Runs an upload sync for contacts. It reads a per-account sync state of two longs, exports a
 * block of contact data starting from the stored mark, and sends it over the shared
 * OutStreamManager connection. The syncInProgress flag and timeoutTimer guard against overlapping
 * runs. A run that sends data leaves the flag set and bumps the stored version, while a run that
 * sends nothing clears the flag and cancels the timer at once. The contact export runs under
 * ContactManager.LOCK.
 */
package app.contacts.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;

import app.stream.OutStreamManager;

import com.taldalio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
    public static final int INITIAL_VERSION = 0;
    public Context context;
    /**
     * Passed unchanged as the message type of each upload command; it starts at -1.
     */
    public int pendingMessageType = -1;
    public boolean syncInProgress;
    public Timer timeoutTimer;
    
    /**
     * Runs 20 minutes after a sync starts and clears syncInProgress and timeoutTimer, which lets a
     * later onPerformSync go ahead.
     */
    public class SyncTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.i("client.SyncAdapterImpl", "timeout waiting response of sync data");
            SyncAdapterImpl.this.syncInProgress = false;
            SyncAdapterImpl.this.timeoutTimer = null;
        }
    }
    
    public enum SyncType {
        SYNC_UPL, RESTORE, SYNC_DNL, ALL_CONTACTS, NOTIFY;
    }

    public SyncAdapterImpl(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = null;
        this.syncInProgress = false;
        this.timeoutTimer = null;
        this.context = context;
        Log.i("client.SyncAdapterImpl", "SyncAdapterImpl constructor");
    }
    
    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient contentProviderClient, final SyncResult syncResult) {
        boolean dataSent = true;
        Log.i("client.SyncAdapterImpl", "onPerformSync ");
        // A call made while the flag is set returns at once without reading or writing the sync
        // state, so overlapping runs are dropped rather than queued.
        if (this.syncInProgress) {
            Log.w("client.SyncAdapterImpl", "onPerformSynclook like previous sync is in progress");
            return;
        }
        this.syncInProgress = true;
        (this.timeoutTimer = new Timer()).schedule(new SyncTimeoutTask(), 1200000L);
        byte[] exportRawBlock = null;
        long syncVersion = 0L;
        long syncMark = 0L;
        try {
            // The stored state is two longs, version first and mark second. With no stored state
            // both stay 0, and a blob that is too short keeps whatever was read before the
            // IOException.
            final byte[] value = ContactsContract.SyncState.get(contentProviderClient, account);
            if (value != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(value));
                try {
                    syncVersion = dataInputStream.readLong();
                    syncMark = dataInputStream.readLong();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Log.i("client.SyncAdapterImpl", "SyncState syncVersion " + syncVersion);
        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
        final OutStreamManager outStream = OutStreamManager.getInstance();
        if (outStream.isConnected()) {
            synchronized (ContactManager.LOCK) {
                exportRawBlock = ContactManager.exportRawBlock(this.context, syncMark);
            }
            Log.e("client.SyncAdapterImpl", "!!!!!!!!!!!!!!!!!!!!!!!");
            Log.e("client.SyncAdapterImpl", new StringBuilder("performUplSync. buf length=").append(exportRawBlock.length).append(", ver: ").append(syncVersion).append(", mark: ").append(syncMark).toString());
            Log.e("client.SyncAdapterImpl", "!!!!!!!!!!!!!!!!!!!!!!!");
            // A block of exactly 4 bytes counts as nothing to send, so the run ends with dataSent
            // false.
            if (exportRawBlock.length != 4) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    // Message layout is int 0, then mark before version (the reverse of the stored
                    // state order), then the block length and the block bytes. For mark 10,
                    // version 3 and a 100-byte block, the payload is 4+8+8+4+100 = 124 bytes.
                    dataOutputStream.writeInt(0);
                    dataOutputStream.writeLong(syncMark);
                    dataOutputStream.writeLong(syncVersion);
                    dataOutputStream.writeInt(exportRawBlock.length);
                    dataOutputStream.write(exportRawBlock, 0, exportRawBlock.length);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                outStream.sendCmd((byte)61, this.pendingMessageType, new Object[] { byteArrayOutputStream.toByteArray() });
            }
            else {
                dataSent = false;
            }
        }
        else {
            dataSent = false;
        }
        // After a send, syncInProgress stays true and the timer keeps running; in this class only
        // SyncTimeoutTask clears them.
        if (dataSent) {
            final ByteArrayOutputStream stateBytes = new ByteArrayOutputStream();
            final DataOutputStream stateOutput = new DataOutputStream(stateBytes);
            // Only the version advances, and the mark is written back unchanged: a stored state of
            // version 3, mark 10 becomes version 4, mark 10.
            final long newVersion = syncVersion + 1L;
            try {
                stateOutput.writeLong(newVersion);
                stateOutput.writeLong(syncMark);
                Log.i("client.SyncAdapterImpl", "onPerformSync set ver: " + newVersion + ", mark: " + syncMark);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                ContactsContract.SyncState.set(contentProviderClient, account, stateBytes.toByteArray());
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        else {
            // Nothing was sent, either because the stream is not connected or because the block
            // was 4 bytes long, so the guard is released and the timeout dropped right away.
            this.syncInProgress = false;
            this.timeoutTimer.cancel();
        }
    }
}
