/*
 * Uses the service as a Context to read the account type from resources and to list the matching
 * accounts.
 */
package session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.ContactsContract;

import lv.lmt.zvanuparvaldnieks.R;
import lv.norvivio.smartmex.services.WampService;

/**
 * Runs after a ticketed connection: asks for an expedited contacts sync of each of the app's
 * accounts, so the address book catches up with what changed while the app was offline.
 */
public class SessionSetup {
    private final WampService service;

    public SessionSetup(WampService service) {
        this.service = service;
    }

    public void run() {
        String type = service.getString(R.string.app_account_type);
        for (Account account : AccountManager.get(service).getAccountsByType(type)) {
            Bundle extras = new Bundle();
            // Expedited asks the sync framework to run the sync now instead of batching it; with
            // no matching accounts, nothing is requested.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
        }
    }
}
