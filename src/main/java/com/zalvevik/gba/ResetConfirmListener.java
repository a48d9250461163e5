package com.zalvevik.gba;

import android.content.DialogInterface;

/**
 * Listener for the reset confirmation dialog. This resets the emulator.
 */
class ResetConfirmListener implements DialogInterface.OnClickListener {
    final EmulatorActivity activity;

    ResetConfirmListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // Runs on the GUI thread without pausing the loop.
        activity.resetGame();
    }
}
