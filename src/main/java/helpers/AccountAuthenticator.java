/*
 * Answers AccountManager for the app's account type. It never creates accounts or credentials
 * itself. Adding an account, or asking for a token when none is cached, returns an intent bundle
 * that makes AccountManager open MainActivity, carrying the response object so the activity can
 * reply later. A cached token is handed straight back with the account's name and type.
 */
package helpers;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import lv.norvivio.smartmex.MainActivity;

/**
 * Authenticator of the app's account type. The account and its token, the login ticket, are made
 * by WampService; anything else sends the user to MainActivity.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A bundle holding only KEY_INTENT tells AccountManager to launch that activity instead of
     * treating the request as finished.
     */
    private Bundle openApp(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing account properties is not offered; callers get an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        return openApp(response);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // peekAuthToken reads only the token AccountManager has cached, with no refresh; an empty
        // or null token sends the user to log in.
        String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(token)) {
            return openApp(response);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // No feature is ever reported as supported.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
