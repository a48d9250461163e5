/*
 * Lists the layout profiles recorded in layouts.xml under the layout directory and links that list
 * to the editor and to preferences. The selected profile is kept in the layoutProfile preference,
 * defaulting to "Default". Editing a profile opens LayoutEditor for it, and removing one deletes
 * the matching files from the layout directory.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvevik.gba.StoragePaths;

import java.io.File;

import unnamed.ProfileListActivity;

public class LayoutsActivity extends ProfileListActivity {
    public static final int defaultIndex = 0;

    public LayoutsActivity() {
        super(new File(StoragePaths.getLayoutDir(), "layouts.xml"));
    }

    public static Intent createIntent(Context context, String profileName) {
        // A null name means the profile currently selected in preferences.
        if (profileName == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            profileName = prefs.getString("layoutProfile", "Default");
        }
        return new Intent(context, LayoutEditor.class).putExtra("profile-name", profileName);
    }

    @Override
    public final void onProfileRemoved(String profileName) {
        File dir = StoragePaths.getLayoutDir();
        File[] files = dir.listFiles(new ProfileFileFilter(profileName));
        // listFiles returns null when the directory is missing or cannot be read, which leaves
        // nothing to delete. The result of each delete is ignored.
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Override
    public final void onProfileEdit(String profileName) {
        startActivity(createIntent(this, profileName));
    }

    @Override
    public final String getCurrentProfile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("layoutProfile", "Default");
    }

    @Override
    public final void selectProfile(String profileName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply stores the choice without waiting for the write to disk.
        prefs.edit().putString("layoutProfile", profileName).apply();
    }
}
