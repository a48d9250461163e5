/*
 * Turns accelerometer readings into console tilt values. As the loop's pause listener it adds the
 * sensor listener in onStart and removes it in onStop. Each reading is remapped to the screen's
 * axes by display rotation, scaled by sensitivity, truncated, and clamped to ±150 per axis. The
 * pair is sent only when either axis differs from the last pair sent.
 */
package com.zalvevik.gba.peripheral;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvevik.gba.EmulationLoop;
import com.zalvevik.gba.PauseListener;

public final class TiltSensorController
    implements SensorEventListener, Detachable, SensitivityAware, PauseListener {

  private final SensorManager sensorManager;
  private final Sensor accelerometer;
  private final EmulationLoop hub;
  private final Display display;
  /**
   * Equal to setSensitivity(5).
   */
  private float sensitivity = 20.0f;
  private int lastY;
  private int lastX;

  public TiltSensorController(
      SensorManager sensorManager, WindowManager windowManager, EmulationLoop emulationLoop) {
    this.sensorManager = sensorManager;
    this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    this.display = windowManager.getDefaultDisplay();
    this.hub = emulationLoop;
    hub.setPauseListener(this);
  }

  @Override
  public void setSensitivity(int pos) {
    // Position 0 gives 5 and position 5 gives 20.
    sensitivity = 3 * pos + 5;
  }

  private int clampAxis(float value) {
    // For example, sensitivity 20 and 9.81 gives 196, clamped to 150, while 2.5 gives 50.
    int result = (int) (sensitivity * value);
    if (result < -150) {
      result = -150;
    } else if (result > 150) {
      result = 150;
    }
    return result;
  }

  @Override
  public void detach() {
    hub.setPauseListener(null);
  }

  @Override
  public void onStart() {
    // Resetting the last values outside the clamped range forces the first reading after a resume
    // to be sent even if it equals the old one.
    lastY = lastX = Integer.MIN_VALUE;
    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
  }

  @Override
  public void onStop() {
    sensorManager.unregisterListener(this);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float accelX, accelY;
    switch (display.getOrientation()) {
      // Adjust axis values according to view rotation:
      case Surface.ROTATION_90 -> {
        accelX = -event.values[1];
        accelY = -event.values[0];
      }
      case Surface.ROTATION_180 -> {
        accelX = -event.values[0];
        accelY = event.values[1];
      }
      case Surface.ROTATION_270 -> {
        accelX = event.values[1];
        accelY = event.values[0];
      }
      // Covers ROTATION_0 and any other value.
      default -> {
        accelX = event.values[0];
        accelY = -event.values[1];
      }
    }
    int clampedX = clampAxis(accelX);
    int clampedY = clampAxis(accelY);
    // lastX and lastY are written only here and in onStart.
    if ((clampedX != lastX) || (clampedY != lastY)) {
      hub.getConsole().setTiltValue(clampedX, clampedY);
      lastX = clampedX;
      lastY = clampedY;
    }
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
