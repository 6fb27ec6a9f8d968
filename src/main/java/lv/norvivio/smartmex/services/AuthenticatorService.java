package lv.norvivio.smartmex.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import helpers.AccountAuthenticator;

/**
 * Hands the system the binder of one AccountAuthenticator, created in onCreate, which always runs
 * before onBind.
 */
public class AuthenticatorService extends Service {

    // Instance field that stores the authenticator object
    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Create a new authenticator object
        mAuthenticator = new AccountAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
