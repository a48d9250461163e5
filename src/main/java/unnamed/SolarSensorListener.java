package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvevik.gba.Console;

public final class SolarSensorListener implements Destroyable, LifecycleListener, SensorEventListener {
  /**
   * Both tables must stay in ascending order of light. SOLAR_VALUES needs exactly one more entry
   * than LIGHT_THRESHOLDS, because the search can land past the last threshold.
   */
  public static final int[] SOLAR_VALUES = {232, 224, 219, 210, 200, 186, 170, 152, 130, 104, 80};
  public static final float[] LIGHT_THRESHOLDS =
      new float[] {
        300.0f, 1000.0f, 2000.0f, 5000.0f, 8000.0f, 12000.0f, 16000.0f, 20000.0f, 30000.0f,
        50000.0f
      };
  public final Sensor lightSensor;
  public final SensorManager sensorManager;
  public final Console console;
  public final EmulatorSession host;

  public SolarSensorListener(SensorManager sensorManager, EmulatorSession host) {
    this.sensorManager = sensorManager;
    lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    this.host = host;
    // Registers itself with the host so the host can call onStart and onStop. destroy removes that
    // registration.
    host.setLifecycleListener(this);
    // The console is read once here, so a later change of the active console is not followed.
    console = host.link.activeConsole;
  }

  @Override
  public final void destroy() {
    host.setLifecycleListener(null);
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

  // Binary search of the light level in the thresholds picks the solar value.
  @Override
  public final void onSensorChanged(SensorEvent sensorEvent) {
    int mid;
    float[] values = sensorEvent.values;
    float light = values[0];
    // The bounds 0 and 9 cover the ten thresholds. When the reading matches no threshold, low ends
    // as the count of thresholds below it. For example, 1500 gives low = 2 and a value of 219, and
    // anything above 50000 gives 80. A reading equal to a threshold takes that threshold's index,
    // so 20000 gives 152 as 19999 does.
    int low = 0;
    int high = 9;
    while (true) {
      if (low <= high) {
        mid = (low + high) / 2;
        float[] thresholds = LIGHT_THRESHOLDS;
        if (light < thresholds[mid]) {
          high = mid - 1;
        } else if (!(light > thresholds[mid])) {
          low = mid;
          break;
        } else {
          low = mid + 1;
        }
      } else {
        break;
      }
    }
    console.setSolarValue(SOLAR_VALUES[low]);
  }

  @Override
  public final void onStart() {
    // Light readings arrive only between onStart and onStop.
    sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
  }

  @Override
  public final void onStop() {
    sensorManager.unregisterListener(this);
  }
}
