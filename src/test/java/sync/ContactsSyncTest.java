/*
 * Tests SyncService's contacts sync adapter end to end by binding it as the system would, then
 * letting it read backend contacts over the Host connection and write raw contacts and data rows
 * into an in-memory provider registered as com.android.contacts. One test runs two syncs. It
 * checks that the second sync replaces the account's earlier rows, leaves another account's row
 * alone, and writes each backend contact's id, name and number in backend order. The other test
 * checks that a sync without a connection counts one IO exception.
 */
package sync;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import lv.lmt.zvanuparvaldnieks.R;
import lv.norvivio.smartmex.Host;
import lv.norvivio.smartmex.services.SyncService;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    private Host host;
    private Contacts contacts;

    // The part of the contacts provider a sync adapter writes: raw contacts and their data rows.
    public static class Contacts extends ContentProvider {
        /**
         * Rows are kept in insertion order, and the assertions depend on that order.
         */
        final List<ContentValues> raw = new ArrayList<>();
        final List<ContentValues> data = new ArrayList<>();
        /**
         * One counter serves both tables, so no raw id ever equals a data id.
         */
        private long nextId = 1;

        private List<ContentValues> table(Uri uri) {
            // Any path that does not start with /raw_contacts, such as /data, goes to the data
            // table.
            return uri.getPath().startsWith("/raw_contacts") ? raw : data;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // The values are copied so that later changes by the caller cannot alter the stored
            // row.
            ContentValues row = new ContentValues(values);
            row.put("_id", nextId);
            table(uri).add(row);
            // For example, the first insert into RawContacts.CONTENT_URI returns
            // .../raw_contacts/1, and the next insert gets id 2.
            return ContentUris.withAppendedId(uri, nextId++);
        }

        // Takes "a=? AND b=?" selections; deleting raw contacts deletes their data rows.
        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // A null selection yields no conditions, so every row in the table is deleted.
            String[] columns = selection == null ? new String[0] : selection.split(" AND ");
            List<ContentValues> gone = new ArrayList<>(table(uri));
            for (int i = 0; i < columns.length; i++) {
                // The i-th "column=?" is paired with args[i]; for example, "account_name=? AND
                // account_type=?" with {"a","t"} keeps only rows matching both values as strings.
                String column = columns[i].replace("=?", "").trim(), arg = args[i];
                // A row that lacks the column gives null, so it is not deleted.
                gone.removeIf(row -> !arg.equals(row.getAsString(column)));
            }
            table(uri).removeAll(gone);
            // This cascade only matters for raw deletes: deleted data ids never match a
            // RAW_CONTACT_ID, because ids are unique across both tables.
            for (ContentValues row : gone) {
                data.removeIf(d -> row.getAsLong("_id").equals(d.getAsLong(Data.RAW_CONTACT_ID)));
            }
            // Only rows from the addressed table are counted; cascaded data rows are not.
            return gone.size();
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Only insert and delete keep state; query returns no cursor and update changes nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        host = new Host().login("ticket-1", 1);
        contacts = Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void syncWritesBackendContactsAndReplacesThemOnTheNextSync() throws Exception {
        host.connect();
        String type = host.app.getString(R.string.app_account_type);
        // The account appears asynchronously after connect, so the test waits until exactly one
        // exists.
        host.await(() -> AccountManager.get(host.app).getAccountsByType(type).length == 1);
        Account account = AccountManager.get(host.app).getAccountsByType(type)[0];
        ContentValues other = new ContentValues();
        other.put(RawContacts.ACCOUNT_NAME, "someone@else");
        other.put(RawContacts.ACCOUNT_TYPE, "com.example");
        // This row belongs to another account and gets id 1; it must survive both syncs.
        contacts.insert(RawContacts.CONTENT_URI, other);

        sync(account);
        SyncResult second = sync(account);
        assertEquals(3, second.stats.numInserts);
        // The second sync deletes the three rows written by the first and inserts three new ones.
        assertEquals(3, second.stats.numDeletes);

        // The count is three backend contacts plus the foreign row; the six data rows are a name
        // and a number for each contact, since the foreign row has none.
        assertEquals(4, contacts.raw.size());
        assertEquals(6, contacts.data.size());
        List<String> expected = new ArrayList<>();
        for (JsonNode c : host.backend.contacts()) {
            expected.add(c.get("id").asText() + " " + c.get("displayName").asText() + " " + c.get("number").asText());
        }
        List<String> written = new ArrayList<>();
        for (ContentValues raw : contacts.raw) {
            if (account.name.equals(raw.getAsString(RawContacts.ACCOUNT_NAME)) && account.type.equals(raw.getAsString(RawContacts.ACCOUNT_TYPE))) {
                written.add(raw.getAsString(RawContacts.SOURCE_ID) + " " + value(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME)
                        + " " + value(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
            }
        }
        // Expected follows backend order and written follows insertion order, so the adapter must
        // also insert contacts in backend order.
        assertEquals(expected, written);
    }

    @Test
    public void syncWithoutConnectionCountsAnIoError() throws Exception {
        host.connect();
        host.backend.close();
        host.await(() -> !host.service.isConnected());

        // This Account is built directly rather than fetched from AccountManager, so the sync runs
        // even though the backend is down.
        assertEquals(1, sync(new Account("anna@smartmex", host.app.getString(R.string.app_account_type))).stats.numIoExceptions);
    }

    private String value(ContentValues raw, String mimeType, String column) {
        // The lookup uses Object equals, so the adapter must store RAW_CONTACT_ID as a Long, like
        // _id, or no data row will match.
        return contacts.data.stream().filter(d -> raw.get("_id").equals(d.get(Data.RAW_CONTACT_ID)) && mimeType.equals(d.get(Data.MIMETYPE)))
                .map(d -> d.getAsString(column)).findFirst().orElse(null);
    }

    /**
     * Starts the sync as the system does, through SyncService's binder, and waits for its result.
     */
    private SyncResult sync(Account account) throws Exception {
        // This is the intent action the system uses when it binds sync adapters.
        Intent intent = new Intent("android.content.SyncAdapter");
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent));
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        // This makes the binder call appear to come from the system uid, as the system's own
        // startSync call would.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }

            // The result may arrive on the sync thread, so an AtomicReference makes it visible to
            // the polling thread.
            @Override public void onFinished(SyncResult result) { finished.set(result); }
        }, "com.android.contacts", account, new Bundle());
        host.await(() -> finished.get() != null);
        return finished.get();
    }
}
