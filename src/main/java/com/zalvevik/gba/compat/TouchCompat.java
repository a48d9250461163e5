/*
 * Holds SDK 5 calls for the multi-touch level, navigation key state and paired Bluetooth device
 * names. CompatHelper reaches them only after its ECLAIR checks. The touch level is refined by
 * package-manager feature queries where the platform offers them, and the Bluetooth list is
 * rebuilt on each call.
 */
package com.zalvevik.gba.compat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.ArrayList;
import java.util.Set;

/**
 * A compatibility layer that isolates features requiring SDK 5.
 * All methods should be called only if SDK 5 or greater is installed.
 */
final class TouchCompat {
    public static int getMultiTouchLevel(Context context) {
        // Starts at basic (1), so plain ECLAIR with no feature queries reports 1. From ECLAIR_MR1
        // on, distinct (2) requires FROYO plus the distinct feature, and a missing multi-touch
        // feature drops the level to 0. For example, an ECLAIR_MR1 device with multi-touch stays
        // at 1.
        int mtLvl = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
                    pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
                mtLvl = 2;
            } else if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
                mtLvl = 0;
            }
        }
        return mtLvl;
    }

    /**
     * Detects if the navigation keys are exposed.
     */
    public static boolean isNavigationExposed(Configuration config) {
        return config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
    }

    public static ArrayList<String> getBondedDeviceNames() {
        ArrayList<String> result = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the caller gets an empty list rather than null.
        if (adapter == null) {
            return result;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        // Names are added in the set's iteration order, which is unspecified.
        for (BluetoothDevice device : bondedDevices) {
            result.add(device.getName());
        }
        return result;
    }
}
