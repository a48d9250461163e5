package com.zalvevik.gba;

import com.zalvevik.gba.input.ChangeListener;
import com.zalvevik.gba.input.InputHandler;

import java.util.Iterator;

/**
 * Listener that combines the pressed keys of all input components and
 * forwards them to the emulation loop.
 */
class InputStateListener implements ChangeListener {
    final EmulatorActivity activity;
    private int lastKeys;

    InputStateListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged() {
        int keys = 0;
        for (Iterator iter = activity.inputHandlers.iterator(); iter.hasNext();) {
            InputHandler input = (InputHandler) iter.next();
            keys |= input.getPressedKeys();
        }

        // XOR against the last combined state gives the bits that changed, whether pressed or
        // released.
        int changed = keys ^ lastKeys;
        lastKeys = keys;

        // Console keys are the lower 16 bits.
        // Function keys are the upper 16 bits.
        if ((changed & 0xffff0000) != 0) {
            activity.handleActionFlags(keys, changed);
        }
        activity.session.setKeyState(keys & 0xffff);
    }
}
