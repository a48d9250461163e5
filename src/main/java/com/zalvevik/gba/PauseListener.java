/*
 * Notified when emulation resumes running and when it pauses.
 */
package com.zalvevik.gba;

public interface PauseListener {
    void onStart();

    void onStop();
}
