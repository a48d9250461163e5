/*
 * Passes console rumble patterns to the vibrator once per frame. The constructor registers as the
 * frame-start listener and turns rumble on in the console; detach undoes both. When the console
 * fills the 32-entry pattern and returns true, the pattern plays once with no repeat (-1).
 */
package com.zalvevik.gba.peripheral;

import android.os.Vibrator;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulationLoop;
import com.zalvevik.gba.FrameStartListener;

public final class RumbleController implements Detachable, FrameStartListener {

  private final Vibrator vibrator;
  private final EmulationLoop hub;
  private final Console console;
  private final long[] rumblePattern = new long[32];

  public RumbleController(Vibrator vibrator, EmulationLoop emulationLoop) {
    this.vibrator = vibrator;
    this.hub = emulationLoop;
    hub.setFrameStartListener(this);
    console = hub.getConsole();
    console.enableRumble(true);
  }

  @Override
  public void detach() {
    hub.setFrameStartListener(null);
    console.enableRumble(false);
  }

  @Override
  public void onFrameStart() {
    if (console.getRumblePattern(rumblePattern)) {
      vibrator.vibrate(rumblePattern, -1);
    }
  }
}
