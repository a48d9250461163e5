package com.zalvevik.gba;

/**
 * Body of the emulation thread: runs frames until a stop is requested.
 */
class LoopRunnable implements Runnable {
    /**
     * Drives the emulation thread until awaitNextFrame reports stop.
     */
    final EmulationLoop owner;

    LoopRunnable(EmulationLoop owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        while (owner.awaitNextFrame()) {
            owner.runFrames();
        }
    }
}
