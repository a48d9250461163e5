/*
 * Wraps calls that need SDK 11: the vibrator check, hiding the action bar and the low-profile
 * system UI flag. CompatHelper calls each of these only after confirming the SDK is HONEYCOMB or
 * later.
 */
package com.zalvevik.gba.compat;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;

/**
 * A class that isolates calls that require SDK 11.
 */
class Api11Helper {
    public static boolean hasVibrator(Vibrator vibrator) {
        return vibrator.hasVibrator();
    }

    public static void hideActionBar(Activity activity) {
        // This request only takes effect before the activity's content view is set, so it must run
        // early in setup. getActionBar can still return null afterwards, so hiding is skipped in
        // that case.
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public static void setSystemUiVisible(View view, boolean visible) {
        int style = 0;
        if (!visible) {
            // Hiding dims the system bars (low profile), while visible passes 0 to clear all
            // flags.
            style |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        view.setSystemUiVisibility(style);
    }
}
