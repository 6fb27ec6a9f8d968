/*
 * Tests the account authenticator behind AuthenticatorService through its binder. For an account
 * without a stored token, getAuthToken answers with an intent that opens MainActivity. Once a
 * token of the requested type is stored, it answers with that token, the account's name and type,
 * and no intent.
 */
package lv.norvivio.smartmex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lv.lmt.zvanuparvaldnieks.R;
import lv.norvivio.smartmex.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Account of the app's own account type, read from resources.
     */
    private final Account account = new Account("anna@smartmex", app.getString(R.string.app_account_type));

    @Test
    public void getAuthTokenAnswersStoredTokenOrSendsUserToApp() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        // Added with no password and no extras; the token is set later in the test.
        accounts.addAccountExplicitly(account, null, null);

        Intent login = getAuthToken().getParcelable(AccountManager.KEY_INTENT);
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());

        // Stored under the same token type that the helper requests.
        accounts.setAuthToken(account, "smartmex", "ticket-1");
        Bundle result = getAuthToken();
        assertEquals("ticket-1", result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(account.name, result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(account.type, result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertNull(result.getParcelable(AccountManager.KEY_INTENT));
    }

    /**
     * Calls the authenticator as the system does: through the binder of the bound service.
     */
    private Bundle getAuthToken() throws Exception {
        // AbstractAccountAuthenticator's binder checks that the caller holds ACCOUNT_MANAGER, so
        // the permission is granted before each call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // A fresh service is built for each call and bound with the authenticator action intent.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class, intent).create().get().onBind(intent));
        final Bundle[] answer = new Bundle[1];
        // The callback stores the bundle it is given; onError fails the test with the code and
        // message.
        authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answer[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                throw new AssertionError(errorCode + " " + errorMessage);
            }
        }, account, "smartmex", new Bundle());
        // Read right after the call, so it stays null unless the authenticator answered during it.
        return answer[0];
    }
}
