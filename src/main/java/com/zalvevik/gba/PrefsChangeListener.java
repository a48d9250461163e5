/*
 * Applies each changed preference with emulation held: awaitPause stops the loop, the activity
 * applies the key, and requestFrame restarts it if still resumed.
 */
package com.zalvevik.gba;

import android.content.SharedPreferences;

/**
 * A preference listener that reconfigures state based on changed
 * values.
 */
class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final EmulatorActivity activity;

    PrefsChangeListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        activity.session.awaitPause();
        activity.applyPreference(prefs, key);
        activity.session.requestFrame();
    }
}
