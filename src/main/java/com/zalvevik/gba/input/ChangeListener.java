package com.zalvevik.gba.input;

/**
 *
 * 用来处理用户的输入事件
 *
 * Modifications listener
 */
public interface ChangeListener {
    /**
     * Fires on key modifications
     */
    void onChanged();
}
