/*
 * Declares one call that removes a peripheral controller's listener from the loop.
 */
package com.zalvevik.gba.peripheral;

public interface Detachable {

  void detach();
}
