package com.zalvevik.gba.compat;

/**
 * Controls vibration feedback on the device.
 */
public interface Haptics {
    /**
     * Plays a short vibration, such as a button press.
     */
    public void perform();
}
