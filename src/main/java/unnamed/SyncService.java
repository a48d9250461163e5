/*
 * Serves two binders from one service, chosen by the bind intent's action. The authenticator
 * action gets a new Authenticator, and any other bind gets the sync adapter's binder from
 * GoogleDriveSyncAdapter.getInstance. The account has no credentials, so the Authenticator answers
 * addAccount and confirmCredentials with null and throws UnsupportedOperationException from every
 * other call.
 */
package unnamed;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Hands the system the Drive sync adapter, and the authenticator of the app's local sync account
 * (type com.zalvevik.gba, no credentials). Bound by SyncServiceConnection too.
 */
public final class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return new Authenticator(this).getIBinder();
        }
        // Any other action, a null one included, reaches this line, since equals(null) is false.
        return GoogleDriveSyncAdapter.getInstance(getApplicationContext()).getSyncAdapterBinder();
    }

    /**
     * The sync account is added by the app itself; it has no credentials or tokens.
     */
    static final class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            // The app adds its account itself through addAccountExplicitly in
            // SyncServiceConnection, so a request here returns null and adds nothing.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            // There are no credentials to confirm, so null is returned.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            // The account holds no tokens, so a caller asking for one gets an
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
