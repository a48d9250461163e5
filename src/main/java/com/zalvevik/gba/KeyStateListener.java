package com.zalvevik.gba;

/**
 * Invoked with new and old key state before it is stored.
 */
public interface KeyStateListener {
    // Called when the key state changes.
    void onKeyStateChanged(int newKeyState, int oldKeyState);
}
