/*
 * Feeds the gyroscope's z-axis rate into the console's gyro value. It registers as the loop's
 * pause listener, so the sensor listener is added in onStart and removed in onStop, while detach
 * only clears the pause listener. Each reading is scaled by sensitivity, negated, truncated,
 * clamped to -2048..2047, and sent only when it differs from the last value sent.
 */
package com.zalvevik.gba.peripheral;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvevik.gba.EmulationLoop;
import com.zalvevik.gba.PauseListener;

public final class GyroInput implements SensorEventListener, Detachable, SensitivityAware, PauseListener {

    private final SensorManager sensorManager;
    private final Sensor gyroSensor;
    private final EmulationLoop hub;
    /**
     * Equal to setSensitivity(5).
     */
    private float sensitivity = 80.0f;
    private int gyroValue;

    public GyroInput(SensorManager sensorManager, EmulationLoop emulationLoop) {
        this.sensorManager = sensorManager;
        this.gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        this.hub = emulationLoop;
        this.hub.setPauseListener(this);
    }

    @Override
    public void setSensitivity(int pos) {
        // Position 0 gives 30 and position 5 gives 80.
        sensitivity = pos * 10 + 30;
    }

    @Override
    public void detach() {
        hub.setPauseListener(null);
    }

    @Override
    public void onStart() {
        sensorManager.registerListener(
                this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onStop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For example, sensitivity 80 and 1.5 gives -120.
        int value = -(int) (sensitivity * event.values[2]);
        if (value > 2047) {
            value = 2047;
        }
        if (value < -2048) {
            value = -2048;
        }
        // gyroValue starts at 0, so a first reading of 0 is not sent.
        if (gyroValue != value) {
            hub.getConsole().setGyroValue(gyroValue = value);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
