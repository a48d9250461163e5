/*
 * Remembers which touch Region each pointer id grabbed at first contact. After every handled event
 * it ORs together the keys those regions report for the current pointer positions and passes the
 * result to TouchOverlay.setKeys. The overlay's activeRegions is the shared state: down events add
 * to it, while pointer-up and full up or cancel remove from it.
 */
package com.zalvevik.gba.input.touch;

import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gba.compat.MotionEventCompat;

/**
 * Touch events dispatcher
 *
 * 分发触摸事件
 */
class TouchDispatcher implements View.OnTouchListener {

    //外部类的引用
    final TouchOverlay overlay;


    TouchDispatcher(TouchOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        //对于ACTION_DOWN/ACTION_POINTER_DOWN/ACTION_POINTER_UP
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            // The pointer index sits in bits 8 to 15 of the action; for example, 0x0105
            // (POINTER_DOWN) yields index 1.
            case MotionEvent.ACTION_POINTER_DOWN: {
                // new touch addition
                //action & MotionEvent.ACTION_POINTER_INDEX_MASK拿到对应的焦点的索引，
                // 再右移8位得到焦点索引
                final int indexDown = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // Regions are keyed by pointer id because a finger's index can change between
                // events while its id stays fixed.
                int pointerId = MotionEventCompat.getPointerId(motionEvent, indexDown);
                final Region region =
                        overlay.findRegionAt(MotionEventCompat.getX(motionEvent, indexDown),
                                MotionEventCompat.getY(motionEvent, indexDown));
                // A touch beyond the hit radius of every region is never tracked, so it adds no
                // keys even if it later slides onto a control.
                if (region != null) {
                    //当前的触摸点对应一个按键区域
                    //把指针id和按键区域添加到activeRegions中
                    overlay.activeRegions.put(pointerId, region);
                }
                break;
            }
            // Moves change no mapping but still reach the key recomputation below, so a finger
            // sliding across the dpad changes direction.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // touch event released
                final int indexUp = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // release used pointer
                int pointerId = MotionEventCompat.getPointerId(motionEvent, indexUp);
                // The lifting pointer is still in this event, but with its region removed the loop
                // below skips it, which drops its keys.
                final Region region = overlay.activeRegions.get(pointerId);
                if (region != null) {
                    region.reset();
                    overlay.activeRegions.delete(pointerId);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                int pointersCount = overlay.activeRegions.size();
                for (int i = 0; i < pointersCount; i++) {
                    overlay.activeRegions.valueAt(i).reset();
                }
                overlay.activeRegions.clear();
                break;
            // Other actions are left unhandled and do not touch the key state.
            default:
                return false;
        }

        //遍历active touch events
        int allKeys = 0;
        //获取当前所有焦点数量
        final int pointerCount = MotionEventCompat.getPointerCount(motionEvent);

        for (int i = 0; i < pointerCount; i++) {
            //对于activeRegions中对应的按键区域，调用getKeysAt计算当前对应区域的可用按键
            final Region region = overlay.activeRegions.get(MotionEventCompat.getPointerId(motionEvent, i));
            if (region != null) {
                allKeys |= region.getKeysAt(MotionEventCompat.getX(motionEvent, i),
                        MotionEventCompat.getY(motionEvent, i),
                        MotionEventCompat.getSize(motionEvent, i));
            }
        }
        //有用的按键
        overlay.active = overlay.activeRegions.size() != 0;
        overlay.setKeys(allKeys);
        return true;
    }
}
