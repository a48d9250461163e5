package com.zalvevik.gba.compat;

import android.content.Context;
import android.os.Vibrator;

/**
 * A class to provide Haptics through the vibrator service.
 */
class VibratorHaptics implements Haptics {
    private final Vibrator vibrator;

    public VibratorHaptics(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void perform() {
        // Vibrates for 33 ms on each call.
        vibrator.vibrate(33);
    }
}
