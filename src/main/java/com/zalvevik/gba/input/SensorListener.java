/*
 * Receives orientation events for SensorController, turns the two tilt angles into screen axes,
 * compares them with the controller's threshold and stores the resulting mask set in keyState.
 */
package com.zalvevik.gba.input;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * Maps device tilt to key masks
 */
class SensorListener implements SensorEventListener {
    final SensorController controller;

    SensorListener(SensorController controller) {
        this.controller = controller;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        float oriX, oriY;

        // The sensor reports angles in device axes, so each display rotation swaps and negates
        // them to keep oriX along the screen's horizontal and oriY along its vertical.
        switch (controller.display.getOrientation()) {
            case Surface.ROTATION_90:
                oriX = -event.values[SensorManager.DATA_Y];
                oriY = -event.values[SensorManager.DATA_Z];
                break;
            case Surface.ROTATION_180:
                oriX = event.values[SensorManager.DATA_Z];
                oriY = -event.values[SensorManager.DATA_Y];
                break;
            case Surface.ROTATION_270:
                oriX = event.values[SensorManager.DATA_Y];
                oriY = event.values[SensorManager.DATA_Z];
                break;
            case Surface.ROTATION_0:
            default:
                oriX = -event.values[SensorManager.DATA_Z];
                oriY = event.values[SensorManager.DATA_Y];
                break;
        }

        // The state is rebuilt on every event, so tilting back within the threshold releases the
        // keys. For example, with threshold 3 and oriX -5, only keyMasks[0] (32 in the default
        // table) is set.
        int newState = 0;
        if (oriX < -controller.threshold) {
            newState |= controller.keyMasks[0];
        } else if (oriX > controller.threshold) {
            newState |= controller.keyMasks[1];
        }
        if (oriY < -controller.threshold) {
            newState |= controller.keyMasks[3];
        } else if (oriY > controller.threshold) {
            newState |= controller.keyMasks[2];
        }

        // The listener is called only on a real change, and it must be set before sensor events
        // arrive.
        if (controller.keyState != newState) {
            controller.keyState = newState;
            controller.listener.onChanged();
        }
    }
}
