package com.zalvevik.gba;

import android.content.SharedPreferences;
import com.zalvevik.gba.input.ChangeListener;
import com.zalvevik.gba.input.InputHandler;

/** An input handler that holds the keys it is given, as a pad would. */
final class TestKeys implements InputHandler {
  int keys;
  ChangeListener listener;

  /**
   * Replaces the whole key set rather than adding to it, then reports the change, so setListener
   * must have been called first.
   */
  void press(int keys) {
    this.keys = keys;
    listener.onChanged();
  }

  @Override
  public int getPressedKeys() {
    return keys;
  }

  @Override
  public void setListener(ChangeListener listener) {
    this.listener = listener;
  }

  @Override
  public void loadSettings(SharedPreferences preferences) {}

  @Override
  public void release() {}
}
