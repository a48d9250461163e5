package com.zalvevik.gba;

class ReleaseRunnable implements Runnable {
    final VideoSurface owner;

    ReleaseRunnable(VideoSurface owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Detaches before dispose so no draw uses freed resources.
        owner.activity.runner.detachRenderer(owner.renderer);
        if (owner.activity.touchKeypad != null) {
            owner.activity.touchKeypad.detachRenderer(owner.renderer);
        }
        owner.renderer.dispose();
    }
}
