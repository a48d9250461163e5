package com.zalvevik.gba.compat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A class that provides simple application calls that may not work
 * on older versions of Android.
 */
public final class CompatHelper {
    private static Method permanentMenuKeyMethod;

    static {
        try {
            // Looked up by reflection because the method only exists on newer platforms. If it is
            // absent, the field stays null.
            permanentMenuKeyMethod = ViewConfiguration.class.getMethod("hasPermanentMenuKey");
        } catch (NoSuchMethodException e) {
        }
    }

    /**
     * The capacity for multi-touch, 0=single-touch, 1=basic, 2=distinct.
     */
    public static int getMultiTouchLevel(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ?
                TouchCompat.getMultiTouchLevel(context) : 0;
    }

    /**
     * Checks if the permanent Menu key is present on the device.
     */
    public static boolean hasPermanentMenuKey(Context context) {
        if (permanentMenuKeyMethod != null) {
            try {
                return (Boolean) permanentMenuKeyMethod.invoke(ViewConfiguration.get(context));
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        // If the lookup or the call fails, the answer is guessed from the version: before SDK 11 a
        // menu key is assumed present.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Checks if a vibrator is available on the device.
     */
    public static boolean hasVibrator(Vibrator vibrator) {
        // Before SDK 11 the vibrator cannot be queried, so one is assumed present.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || Api11Helper.hasVibrator(vibrator);
    }

    /**
     * Hides the action bar, if possible.
     */
    public static void hideActionBar(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            Api11Helper.hideActionBar(activity);
        }
    }

    /**
     * Shows or hides the system UI.
     */
    public static void setSystemUiVisible(View view, boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Api11Helper.setSystemUiVisible(view, visible);
        }
    }

    /**
     * Creates a Haptics object, which uses the smoothest vibrations possible.
     */
    public static Haptics createHaptics(View view) {
        // Before SDK 5 the fallback calls the vibrator service directly.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ? new ViewHaptics(view) :
                new VibratorHaptics(view.getContext());
    }

    /**
     * Detects if the hardware keyboard or the navigation keys are exposed.
     */
    public static boolean isKeyboardExposed(Configuration config) {
        // True when the keyboard is exposed. It also counts exposed navigation keys from SDK 5 on.
        return config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && TouchCompat.isNavigationExposed(config));
    }

    /**
     * Lists the names of bonded (paired) bluetooth devices.
     * This is a best effort, and the function may return incomplete results if Bluetooth devices
     * cannot be scanned on the device's version of Android.
     */
    public static ArrayList<String> getBondedDeviceNames() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) ? new ArrayList<String>() :
                TouchCompat.getBondedDeviceNames();
    }
}
