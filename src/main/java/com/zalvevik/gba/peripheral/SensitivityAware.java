/*
 * Declares one call that takes a sensitivity position for a sensor controller.
 */
package com.zalvevik.gba.peripheral;

public interface SensitivityAware {

  void setSensitivity(int levelIndex);
}
