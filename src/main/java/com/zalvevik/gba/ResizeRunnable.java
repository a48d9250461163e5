/*
 * Applies a new surface size on the emulation thread: the renderer gets the owner's size, the
 * session refits its layer to the viewport, and any virtual keypad gets the owner's cached rects.
 */
package com.zalvevik.gba;

import android.graphics.Rect;

class ResizeRunnable implements Runnable {
    final VideoSurface owner;
    private final Rect viewport;

    ResizeRunnable(VideoSurface owner, Rect viewport) {
        this.owner = owner;
        this.viewport = viewport;
    }

    @Override
    public void run() {
        owner.renderer.resize(owner.width, owner.height);
        owner.activity.session.updateLayer(owner.renderer, viewport);
        if (owner.activity.virtualKeypad != null) {
            // The caller waits for this task before clearing rects, so they are still set here.
            owner.activity.virtualKeypad.updateRegions(owner.renderer, owner.rects);
        }
    }
}
