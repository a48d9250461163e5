/*
 * Forwards pointer-indexed MotionEvent queries (count, id, x, y, size) straight to the multi-touch
 * API from SDK 5. MotionEventCompat calls them only on ECLAIR or later, and pointerIndex must be
 * below the event's pointer count.
 */
package com.zalvevik.gba.compat;

import android.view.MotionEvent;

/**
 * To manipulate multi-touch motion events.
 */
final class MotionEventApi5 {
    public static int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }

    public static float getSize(MotionEvent event, int pointerIndex) {
        return event.getSize(pointerIndex);
    }
}
