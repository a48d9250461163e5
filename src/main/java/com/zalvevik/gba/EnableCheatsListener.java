/*
 * Sets the enableCheats flag in the default shared preferences when the dialog button is clicked;
 * nothing here ever turns it off.
 */
package com.zalvevik.gba;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Dialog listener that turns on the enableCheats preference.
 */
class EnableCheatsListener implements DialogInterface.OnClickListener {
    final CheatsActivity activity;

    EnableCheatsListener(CheatsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes synchronously, so the value is stored before onClick returns.
        prefs.edit().putBoolean("enableCheats", true).commit();
    }
}
