package com.zalvevik.gba;

/**
 * Invoked on the emulation thread before each frame.
 */
public interface FrameStartListener {
    // Called at the beginning of each frame.
    void onFrameStart();
}
