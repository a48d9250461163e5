package com.zalvevik.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvevik.gba.StoragePaths;

import java.io.File;

import unnamed.ProfileListActivity;

/**
 * Lists key profiles. The selected one is stored under "keyProfile" and defaults to "Default";
 * each profile's mappings are in its own file of the keymap directory.
 */
public class KeyProfilesActivity extends ProfileListActivity {

    public KeyProfilesActivity() {
        super(new File(StoragePaths.getConfigDir(), "keyprofiles.xml"));
    }

    public static String getCurrent(SharedPreferences prefs) {
        return prefs.getString("keyProfile", "Default");
    }

    @Override
    public final void onProfileRemoved(String profileName) {
        KeyMappingsFragment.keymapFile(profileName).delete();
    }

    @Override
    public final void onProfileEdit(String profileName) {
        startActivity(new Intent(this, KeyMappingsActivity.class).putExtra("profile-name", profileName));
    }

    @Override
    public final String getCurrentProfile() {
        return getCurrent(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    public final void selectProfile(String profileName) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("keyProfile", profileName).apply();
        KeyMappingsFragment.mappingsDirty = true;
    }
}
