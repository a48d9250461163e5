/*
 * Feeds orientation events through Robolectric's sensor shadow into a SensorController and checks
 * the key bits it reports in the default d-pad mode and in the shoulder-key mode. It also shows
 * that a steady tilt raises no second report and that pausing removes its listener until resume.
 */
package com.zalvevik.gba.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorControllerTest {
    private ShadowSensorManager sensors;
    private Sensor orientation;

    /** Tilts the device: pitch (values[1]) and roll (values[2]) in degrees, screen not rotated. */
    private void tilt(float pitch, float roll) {
        // values[0] stays 0; the shadow delivers the event to every registered listener.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{0, pitch, roll}).build());
    }

    @Test
    public void tiltPressesTheChosenKeysAndStopsWhilePaused() {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(orientation);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A one-element array so the lambda can count reports.
        int[] changes = {0};

        SensorController controller = new SensorController(context);
        controller.setListener(() -> changes[0]++);
        controller.loadSettings(prefs);                              // d-pad, 6 degrees
        tilt(10, 10);
        assertEquals(0x20 | 0x40, controller.getPressedKeys());     // left + up
        tilt(-10, -10);
        // Both axes negative: right (0x10) and down (0x80).
        assertEquals(0x10 | 0x80, controller.getPressedKeys());
        tilt(-10, -10);
        // Two reports came from the two mask changes; repeating -10, -10 kept the mask and raised
        // none.
        assertEquals(2, changes[0]);                                 // steady tilt: no new report

        prefs.edit().putString("useSensor", "tl_tr").putInt("sensorSensitivity", 0).commit();
        controller.loadSettings(prefs);                              // L/R, 30 degrees
        // Roll 20 stays under the 30-degree threshold.
        tilt(0, 20);
        assertEquals(0, controller.getPressedKeys());
        // Positive roll gives 0x200 in this mode, while in d-pad mode it gave left.
        tilt(40, 40);
        assertEquals(0x200, controller.getPressedKeys());           // pitch drives nothing here

        controller.onPause();
        // With the listener gone, the next tilt leaves the last mask in place.
        assertTrue(sensors.getListeners().isEmpty());
        tilt(0, 0);
        assertEquals(0x200, controller.getPressedKeys());
        controller.onResume();
        // Negative roll past the threshold gives the other shoulder bit.
        tilt(0, -40);
        assertEquals(0x100, controller.getPressedKeys());
    }
}
