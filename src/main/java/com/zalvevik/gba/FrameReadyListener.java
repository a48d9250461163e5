/*
 * Callback the emulation loop invokes after each frame it does not skip.
 */
package com.zalvevik.gba;

public interface FrameReadyListener {
    void onFrameReady();
}
