package com.zalvevik.gba;

/**
 * Invoked with new and old key state before it is stored.
 */
public interface SpeedChangeListener {
    // Called when the key state changes.
    void onSpeedChanged(int newKeyState, int oldKeyState);
}
