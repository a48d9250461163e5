package com.zalvevik.gba.input;

import android.content.SharedPreferences;

/**
 * Interface for the input components, which can modify the emulator's key status.
 * 用来处理用户的输入
 */
public interface InputHandler {
    /**
     * 获取被按键的状态
     * Returns the pressed keys
     *
     * @return the pressed keys
     */
    int getPressedKeys();

    /**
     * Defines the change listener to be informed about the modifications of the pressed keys
     *
     * @param listener the change listener
     */
    void setListener(ChangeListener listener);

    /**
     * Loads the component settings
     *
     * @param preferences the user preferences
     */
    void loadSettings(SharedPreferences preferences);

    /**
     * Releases the resources held by this input handler
     */
    void release();

    /**
     * The activity is paused
     */
    default void onPause() {
    }

    /**
     * The activity is resumed
     */
    default void onResume() {
    }
}
