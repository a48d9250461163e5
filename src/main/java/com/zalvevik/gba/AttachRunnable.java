/*
 * Runs on the emulation thread once a surface exists: prepares the renderer, attaches it to the
 * session with the linearFiltering preference (default true), then tells any virtual keypad.
 */
package com.zalvevik.gba;

class AttachRunnable implements Runnable {
    final VideoSurface owner;

    AttachRunnable(VideoSurface owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.renderer.prepare();
        owner.activity.session.attachRenderer(owner.renderer, owner, owner.activity.prefs
                .getBoolean("linearFiltering", true));

        if (owner.activity.virtualKeypad != null) {
            owner.activity.virtualKeypad.onSurfaceCreated(owner.renderer);
        }
    }
}
