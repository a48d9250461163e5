/*
 * Plays a short tap through the view's haptic feedback using the virtual-key pattern. Both flags
 * make it play even when haptics are turned off globally or on the view.
 */
package com.zalvevik.gba.compat;

import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * A class to provide Haptics on SDK 5 and later.
 */
class ViewHaptics implements Haptics {
    private final View view;

    ViewHaptics(View view) {
        this.view = view;
    }

    @Override
    public void perform() {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING |
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }
}
