package com.zalvevik.gba.peripheral;

import com.zalvevik.gba.EmulationLoop;
import com.zalvevik.gba.KeyStateListener;

/**
 * Drives the gyro value from key bits: bit 0x20 turns one way, bit 0x10 the other,
 * and bit 0x2 selects the faster rate.
 */
public final class GyroButtonController implements Detachable, KeyStateListener {

    private final EmulationLoop hub;

    public GyroButtonController(EmulationLoop emulationLoop) {
        this.hub = emulationLoop;
        // Registering replaces any previous key state listener on the loop.
        this.hub.setKeyStateListener(this);
    }

    @Override
    public void detach() {
        hub.setKeyStateListener(null);
    }

    @Override
    public void onKeyStateChanged(int newKeyState, int oldKeyState) {
        int toggle = oldKeyState ^ newKeyState;
        // Reacts only when bit 0x20, 0x10 or 0x2 toggles.
        if ((toggle & 0x32) == 0) {
            return;
        }
        int value = 0;
        // The loop passes the new key state first (KeyStateListener), so the value reflects the
        // keys held after this change. For example, while 0x20 and 0x2 are held the value is -200,
        // and with neither direction bit it is 0.
        boolean isShiftPressed = (newKeyState & 0x2) != 0;
        if ((newKeyState & 0x20) != 0) {
            value = isShiftPressed ? -200 : -50;
        } else if ((newKeyState & 0x10) != 0) {
            value = isShiftPressed ? 200 : 50;
        }
        hub.getConsole().setGyroValue(value);
    }
}
