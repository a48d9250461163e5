package unnamed;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.zalvevik.gba.settings.EmulatorSettings;

import java.util.Arrays;

/**
 * Button listener of a dialog fragment. Kind 1 opens the shader pack's store page (the web page
 * when no store app is there); kind 0 is the "yes" of the confirm-sync dialog.
 */
public final class DialogButtonCallback implements DialogInterface.OnClickListener {
    public final Fragment target;
    public final int kind;

    public DialogButtonCallback(Fragment target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 1) {
            try {
                target.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.zalvevik.shaderpack")));
            } catch (ActivityNotFoundException e) {
                target.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.zalvevik.shaderpack")));
            }
        } else {
            // Kind 0: the Drive scope is checked for the chosen account off the main thread; the
            // Misc page gets the outcome (null, or what failed) back on the main thread.
            MiscSettingsCallback callback = new MiscSettingsCallback((EmulatorSettings.MiscFragment) target.getParentFragment(), 0);
            Context context = target.requireContext().getApplicationContext();
            String accountName = PreferenceManager.getDefaultSharedPreferences(context).getString("syncAccount", null);
            Handler handler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                Exception result = null;
                try {
                    GoogleAccountCredential.usingOAuth2(context, Arrays.asList(GoogleDriveSyncAdapter.scopes))
                            .setSelectedAccount(new Account(accountName, "com.google")).getToken();
                } catch (Exception e) {
                    result = e;
                }
                Exception outcome = result;
                handler.post(() -> callback.onResult(outcome));
            }).start();
        }
    }
}
