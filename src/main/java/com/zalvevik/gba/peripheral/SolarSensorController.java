/*
 * Maps ambient light readings to the console's solar value. It registers as the loop's pause
 * listener, adding the light listener in onStart and removing it in onStop. Each reading is
 * binary-searched against ten lux thresholds to give an index from 0 to 10 into SOLAR_LEVELS,
 * where brighter light gives a lower value. Every reading is sent, even if it is unchanged.
 */
package com.zalvevik.gba.peripheral;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvevik.gba.EmulationLoop;
import com.zalvevik.gba.PauseListener;

public final class SolarSensorController
    implements SensorEventListener, Detachable, PauseListener {

  /**
   * Eleven values, one more than there are thresholds, falling as the light rises;
   * BrightnessButtonController also indexes it 0..10.
   */
  public static final int[] SOLAR_LEVELS =
      new int[]{232, 224, 219, 210, 200, 186, 170, 152, 130, 104, 80};

  private static final float[] LUX_THRESHOLDS =
      new float[]{300, 1_000, 2_000, 5_000, 8_000, 12_000, 16_000, 20_000, 30_000, 50_000};
  private final SensorManager sensorManager;
  private final Sensor lightSensor;
  private final EmulationLoop hub;

  public SolarSensorController(SensorManager sensorManager, EmulationLoop emulationLoop) {
    this.sensorManager = sensorManager;
    this.lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    this.hub = emulationLoop;
    hub.setPauseListener(this);
  }

  @Override
  public void detach() {
    hub.setPauseListener(null);
  }

  @Override
  public void onStart() {
    sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
  }

  @Override
  public void onStop() {
    sensorManager.unregisterListener(this);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float value = event.values[0];
    //search the appropriate level
    int lowerBound = 0;
    int upperBound = LUX_THRESHOLDS.length - 1;
    int index;
    // lowerBound ends as the index into SOLAR_LEVELS. For 1,500 lux: index 4 (8,000) sets upper to
    // 3, index 1 (1,000) sets lower to 2, index 2 (2,000) sets upper to 1, giving 219. Below 300
    // gives 232 and above 50,000 gives 80.
    while (lowerBound <= upperBound) {
      index = (lowerBound + upperBound) / 2;
      if (value < LUX_THRESHOLDS[index]) {
        upperBound = index - 1;
      } else if (value > LUX_THRESHOLDS[index]) {
        lowerBound = index + 1;
      } else {
        // On an exact match the search stops at the matched threshold, so a reading equal to a
        // threshold falls in the band below it. For example, 300 lux gives index 0, while 301
        // gives index 1.
        lowerBound = index;
        break;
      }
    }
    hub.getConsole().setSolarValue(SOLAR_LEVELS[lowerBound]);
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
