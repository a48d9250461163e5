/*
 * Gives callers one set of pointer queries that work on any SDK. From ECLAIR on, each call
 * forwards to MotionEventApi5 with the given index. Older devices are treated as single-touch.
 */
package com.zalvevik.gba.compat;

import android.os.Build;
import android.view.MotionEvent;

/**
 * A compatibility layer for MotionEvent.
 */
public final class MotionEventCompat {
    public static int getPointerCount(MotionEvent event) {
        // Before SDK 5 every event reports exactly one pointer, so a caller's pointer loop runs
        // once with index 0.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ? MotionEventApi5.getPointerCount(event) : 1;
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        // Before SDK 5 the single pointer always has id 0.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ?
                MotionEventApi5.getPointerId(event, pointerIndex) : 0;
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        // Before SDK 5 pointerIndex is ignored and the primary pointer's value is returned, as in
        // getY and getSize below.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ?
                MotionEventApi5.getX(event, pointerIndex) : event.getX();
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ?
                MotionEventApi5.getY(event, pointerIndex) : event.getY();
    }

    public static float getSize(MotionEvent event, int pointerIndex) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ?
                MotionEventApi5.getSize(event, pointerIndex) : event.getSize();
    }
}
