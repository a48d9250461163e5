/*
 * Listens to several preferences of the miscellaneous settings screen, all acting on the same
 * fragment. Turning the sync switch on starts account selection and rejects the change; turning it
 * off stops sync through the fragment's connection, creating one first if needed. Clicks, chosen
 * by id, either show the import dialog or open the document root in a file browser. onResult
 * finishes the account check: no exception starts sync, a recoverable auth error launches its
 * resolution intent, and any other error marks the switch as failed and re-enables it.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.DocumentsContract;

import androidx.preference.Preference;

import com.zalvevik.gba.R;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.ImportConfigDialog;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public final class MiscSettingsCallback implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
  public final EmulatorSettings.MiscFragment fragment;

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    boolean enabled = ((Boolean) newValue).booleanValue();
    if (enabled) {
      fragment.chooseSyncAccount();
      // Returning false rejects the change, so the switch is not turned on here.
      return false;
    }
    SyncServiceConnection syncManager = fragment.syncService;

    if (syncManager == null) {
      Context context = fragment.requireContext();
      syncManager = new SyncServiceConnection(context);
      // The new connection is cached on the fragment so later calls reuse it.
      fragment.syncService = syncManager;
    }
    syncManager.stop();
    return true;
  }

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    switch (this.id) {
      case 1:
        (new ImportConfigDialog()).show(this.fragment.getChildFragmentManager(), null);
        break;
      default:
        Context context = this.fragment.requireContext();
        try {
          // VIEW is tried first; if no activity handles it, the same root is tried with the BROWSE
          // action, and if that also fails the click does nothing.
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_VIEW);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.setData(DocumentsContract.buildRootUri("com.zalvevik.gba.documents", "document"));
          intent.addFlags(194);
          context.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
          // Fall back to the browse action.
          try {
            Intent intent = new Intent();
            intent.setAction("android.provider.action.BROWSE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(DocumentsContract.buildRootUri("com.zalvevik.gba.documents", "document"));
            intent.addFlags(194);
            context.startActivity(intent);
          } catch (ActivityNotFoundException ignored) {
          }
        }
    }
    return true;
  }

  public final void onResult(Object result) {
    Exception exception = (Exception) result;
    if (exception == null) {
      fragment.startSync();
      return;
    }
    Intent intent;
    if (exception instanceof UserRecoverableAuthException) {
      intent = ((UserRecoverableAuthException) exception).getIntent();
    } else {
      intent = null;
    }
    // Checked after the first test, so an IO-wrapped auth error also yields its intent.
    if (exception instanceof UserRecoverableAuthIOException) {
      intent = ((UserRecoverableAuthIOException) exception).getIntent();
    }
    if (intent == null) {
      fragment.syncPref.setSummaryOff(fragment.getString(R.string.check_drive_permission_failed, fragment.prefs
              .getString("syncAccount", null)));
      fragment.syncPref.setEnabled(true);
      return;
    }
    // Request code 3 lets the fragment tell this recovery screen's result apart.
    fragment.startActivityForResult(intent, 3);
  }

  public final int id;

  public MiscSettingsCallback(EmulatorSettings.MiscFragment miscFragment, int id) {
    this.id = id;
    this.fragment = miscFragment;
  }
}
