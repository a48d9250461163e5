package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

/**
 * The settings' hold on the sync service while the Misc page is open. The system runs the Drive
 * sync adapter for the app's own account ACCOUNT under the provider AUTHORITY; the Google account
 * the adapter syncs is the "syncAccount" setting.
 */
public final class SyncServiceConnection implements ServiceConnection {
    /**
     * addAccountExplicitly only adds accounts of a type this app authenticates, so this type is
     * the authenticator's.
     */
    public static final Account ACCOUNT = new Account("default", "com.zalvevik.gba");
    public static final String AUTHORITY = "com.zalvevik.sync.provider";

    public final Context context;

    public SyncServiceConnection(Context context) {
        this.context = context;
        // BIND_AUTO_CREATE creates the service if needed and keeps it running while bound.
        context.bindService(new Intent(context, SyncService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Adds the app's sync account when missing, makes it sync and asks for a sync now. The
     * adapter reads accountName from the settings, where the caller stored it.
     */
    public void requestSync(String accountName) {
        // If the account already exists, this returns false and changes nothing, so repeated calls
        // are harmless.
        AccountManager.get(context).addAccountExplicitly(ACCOUNT, null, null);
        // 1 marks the account syncable for this authority.
        ContentResolver.setIsSyncable(ACCOUNT, AUTHORITY, 1);
        // The game screen's upload requests are not manual: they run only with automatic sync on.
        ContentResolver.setSyncAutomatically(ACCOUNT, AUTHORITY, true);
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(ACCOUNT, AUTHORITY, extras);
    }

    /**
     * Drops the Google account, so the adapter syncs nothing more, and cancels a running sync.
     */
    public void stop() {
        // The setting is removed before the cancel, so a sync that starts next finds no Google
        // account.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("syncAccount").apply();
        ContentResolver.cancelSync(ACCOUNT, AUTHORITY);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
