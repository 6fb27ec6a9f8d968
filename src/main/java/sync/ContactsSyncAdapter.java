/*
 * Runs one contacts sync for an account. It binds WampService, asks it over RPC for the contact
 * list, and deletes every raw contact the account owns. Then, in a single batch, it inserts for
 * each entry one raw contact with a name row and a work phone row. The bind is asynchronous, so
 * the service reaches the sync thread through a blocking queue filled by the connection callback.
 * Counts go into SyncResult, any exception ends the sync as one I/O failure, and the service is
 * always unbound afterwards.
 */
package sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lv.norvivio.smartmex.model.Contact;
import lv.norvivio.smartmex.services.WampService;

/**
 * Writes the backend's contact list into the address book as the account's raw contacts,
 * replacing those of the previous sync.
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "ContactsSyncAdapter";

    public ContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Adds CALLER_IS_SYNCADAPTER=true to a provider URI, so the contacts provider treats the
     * writes as the account's sync adapter; for raw contacts this makes a delete remove rows
     * outright instead of only flagging them deleted.
     */
    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Hands the service from the connection callback, which runs on the main thread, to this
        // sync thread, which blocks in poll below.
        final BlockingQueue<WampService> bound = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(((WampService.LocalBinder) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Context context = getContext();
        context.bindService(new Intent(context, WampService.class), connection, Context.BIND_AUTO_CREATE);
        try {
            // Waits at most 20 seconds for onServiceConnected to deliver the service.
            WampService service = bound.poll(20, TimeUnit.SECONDS);
            // toBlocking().first() holds the sync thread until the RPC emits its first result, and
            // throws if the call fails or completes without one, which the catch below turns into
            // a failed sync.
            @SuppressWarnings("unchecked")
            Contact[] contacts = (Contact[]) service.getRpcInvoker()
                    .observe("com.norvivio.smartmex.userspace.contacts.get_list", Contact[].class, null)
                    .toBlocking().first();

            Uri rawContacts = asSyncAdapter(RawContacts.CONTENT_URI);
            // Deletes all raw contacts of this account, matched by name and type, before
            // inserting, so each sync replaces the previous set instead of adding to it; the
            // number of deleted rows goes into numDeletes.
            syncResult.stats.numDeletes += provider.delete(rawContacts,
                    RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                    new String[]{account.name, account.type});

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (Contact contact : contacts) {
                // Index that this contact's raw contact insert will take in the batch. For the
                // second contact, three operations already exist, so back is 3, and the data rows
                // at 4 and 5 take the new raw contact's id from result 3.
                int back = operations.size();
                operations.add(ContentProviderOperation.newInsert(rawContacts)
                        .withValue(RawContacts.ACCOUNT_NAME, account.name)
                        .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                        .withValue(RawContacts.SOURCE_ID, String.valueOf(contact.getId()))
                        .build());
                // Name row linked by back reference rather than by a known id, because the raw
                // contact id exists only once the batch runs.
                operations.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                        .withValueBackReference(Data.RAW_CONTACT_ID, back)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName())
                        .build());
                operations.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                        .withValueBackReference(Data.RAW_CONTACT_ID, back)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, contact.getNumber())
                        .withValue(Phone.TYPE, Phone.TYPE_WORK)
                        .build());
            }
            // Applies every insert in one provider call.
            provider.applyBatch(operations);
            // Counts one insert per contact, although each contact adds three rows.
            syncResult.stats.numInserts += contacts.length;
        } catch (Exception e) {
            // Any failure, whether in the RPC, the delete or the batch, is logged and counted as
            // one I/O exception instead of being thrown to the sync framework.
            Log.w(TAG, "sync failed", e);
            syncResult.stats.numIoExceptions++;
        } finally {
            // Runs on success and on failure, so the binding made above is always released.
            context.unbindService(connection);
        }
    }
}
