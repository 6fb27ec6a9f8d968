/*
 * Gives the system sync framework the binder of one contacts sync adapter. The adapter is created
 * on the first onCreate and kept in a static field, so later instances of this service in the same
 * process reuse it.
 */
package lv.norvivio.smartmex.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sync.ContactsSyncAdapter;

public class SyncService extends Service {
    // Storage for an instance of the sync adapter
    @SuppressLint("StaticFieldLeak")
    private static ContactsSyncAdapter syncAdapter = null;

    /*
     * Create the SyncAdapter only during onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (syncAdapter == null) {
            syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
