// Plain stand-in for Google Play services' sign-in (not served by Maven Central): only the members
// google-api-client-android's GoogleAccountCredential calls. A token is what the framework's
// AccountManager holds for the account and scope; with none, the scope is not granted yet.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // Play services would fetch a token; this stub only peeks AccountManager's.
        String token = AccountManager.get(context).peekAuthToken(new Account(accountName, "com.google"), scope);
        if (token == null) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                    .putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, scope));
        }
        return token;
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken("com.google", token);
    }
}
