package com.zalvevik.gba.peripheral;

import com.zalvevik.gba.EmulationLoop;
import com.zalvevik.gba.KeyStateListener;

public final class BrightnessButtonController implements Detachable, KeyStateListener {

  private final EmulationLoop hub;
  private int level;

  public BrightnessButtonController(EmulationLoop emulationLoop) {
    this.hub = emulationLoop;
    // Registering replaces any previous key state listener on the loop.
    this.hub.setKeyStateListener(this);
  }

  /**
   * Clamps level to 0..10, the range of indices into SOLAR_LEVELS. Unchanged levels are not
   * resent.
   */
  public void setLevel(int level) {
    if (level < 0) {
      level = 0;
    } else if (level > 10) {
      level = 10;
    }
    if (this.level != level) {
      this.level = level;
      hub.getConsole().setSolarValue(SolarSensorController.SOLAR_LEVELS[level]);
    }
  }

  @Override
  public void detach() {
    hub.setKeyStateListener(null);
  }

  @Override
  public void onKeyStateChanged(int newKeyState, int oldKeyState) {
    // Keeps only the bits 0x20 and 0x10 that are set now and have just changed, meaning keys
    // that were just pressed.
    int toggle = (oldKeyState ^ newKeyState) & newKeyState & 0x0030;
    if (toggle != 0) {
      // Adjusts only while bit 0x200 is held. Bit 0x20 steps the level down and 0x10 steps it up.
      if ((newKeyState & 0x0200) != 0) {
        int newLevel = (toggle & 0x20) != 0 ? level - 1 : level + 1;
        setLevel(newLevel);
      }
    }
  }
}
