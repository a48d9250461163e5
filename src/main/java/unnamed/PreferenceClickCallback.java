package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

/**
 * Opens the document picker for the BIOS file; the result comes back to the fragment's
 * onActivityResult as request 1.
 */
public final class PreferenceClickCallback implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final Fragment fragment;
    public final SharedPreferences prefs;

    public PreferenceClickCallback(int kind, Fragment fragment, SharedPreferences prefs) {
        this.kind = kind;
        this.fragment = fragment;
        this.prefs = prefs;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 1);
        // Returning true marks the click as handled.
        return true;
    }
}
