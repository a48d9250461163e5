/*
 * Runs on the emulation thread when the surface goes away: detaches the renderer from the session,
 * tells any virtual keypad, then disposes the renderer.
 */
package com.zalvevik.gba;

class ReleaseRunnable implements Runnable {
    final VideoSurface owner;

    ReleaseRunnable(VideoSurface owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.session.detachRenderer(owner.renderer);
        if (owner.activity.virtualKeypad != null) {
            owner.activity.virtualKeypad.onSurfaceDestroyed(owner.renderer);
        }
        owner.renderer.dispose();
    }
}
