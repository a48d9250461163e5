/*
 * Turns touches on a view into a button bitmask for an on-screen controller. Each pointer going
 * down is bound to the region containing it, or to the nearest region within the sensitivity
 * distance. On every handled event each bound pointer's position, normalised within its region,
 * yields buttons, and their OR goes to onButtonsChanged. Preferences decide vibration and
 * sensitivity.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public final class VibrationTouchListener extends InputController implements View.OnTouchListener {
  public final ArrayList<TouchRegion> regions = new ArrayList<>(10);

  public final View view;

  public final Context context;

  /**
   * Largest weighted distance at which a touch outside every region still snaps to the nearest
   * one; 0 allows none, Integer.MAX_VALUE any.
   */
  public int sensitivity;

  public final SparseArray<TouchRegion> activePointers = new SparseArray<>(4);

  public final SharedPreferences preferences;

  public RenderContext touchState;

  public HapticFeedback vibrator;

  public boolean vibrating;

  @Override
  public final void onDetach() {
    listener = null;
    this.view.setOnTouchListener((View.OnTouchListener) null);
  }

  @Override
  public final void onPreferencesChanged(SharedPreferences prefs) {
    if (!prefs.getBoolean("enableVibrator", false)) {
      this.vibrator = null;
    } else if (this.vibrator == null) {
      this.vibrator = new HapticFeedback(this.view);
    }
    int value = prefs.getInt("controlsSensitivity", 7);
    if (value <= 0) {
      this.sensitivity = 0;
      return;
    }
    if (value >= 10) {
      this.sensitivity = Integer.MAX_VALUE;
      return;
    }
    // Sensitivity grows as the setting nears 10: at 320 dpi, value 7 gives 3200 / 3 = 1066 and
    // value 5 gives 640.
    this.sensitivity = this.context.getResources().getDisplayMetrics().densityDpi * 10 / (10 - value);
  }

  @Override
  public final void onButtonsChanged(int newButtons) {
    HapticFeedback vibrator = this.vibrator;
    // Vibrate only when a button becomes pressed.
    if (vibrator != null && ((buttons ^ newButtons) & newButtons) != 0) {
      vibrator.view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, 3);
    }
    super.onButtonsChanged(newButtons);
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    int action = event.getAction();
    int actionMasked = action & MotionEvent.ACTION_MASK;
    SparseArray<TouchRegion> activePointers = this.activePointers;
    switch (actionMasked) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP: {
        // The acting pointer's index sits in the action's upper bits; for ACTION_DOWN it is 0.
        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);
        if (actionMasked != MotionEvent.ACTION_POINTER_UP) {
          float x = event.getX(pointerIndex);
          float y = event.getY(pointerIndex);
          ArrayList<TouchRegion> regions = this.regions;
          int size = regions.size();
          int nearestDistance = Integer.MAX_VALUE;
          TouchRegion hit = null;
          int index = 0;
          TouchRegion nearest = null;
          while (true) {
            if (index >= size) {
              // No region contains the point; take the nearest one if it is close enough.
              if (nearestDistance <= this.sensitivity)
                hit = nearest;
              break;
            }
            TouchRegion region = regions.get(index);
            index++;
            RectF bounds = region.bounds;
            float dy = 0.0F;
            float dx;
            if (x < bounds.left) {
              dx = bounds.left - x;
            } else {
              dx = x > bounds.right ? x - bounds.right : 0.0F;
            }
            if (y < bounds.top) {
              dy = bounds.top - y;
            } else if (y > bounds.bottom) {
              dy = y - bounds.bottom;
            }
            // The horizontal plus vertical gap to the rectangle is truncated to int, then scaled
            // by weight: 3.7 left and 2 above with weight 4 gives 5 * 4 = 20.
            int distance = (int) (dx + dy) * region.weight;
            if (distance <= 0) {
              hit = region;
              break;
            }
            if (nearestDistance > distance) {
              nearestDistance = distance;
              nearest = region;
            }
          }
          // A touch too far from every region binds nothing, so that pointer adds no buttons.
          if (hit != null)
            activePointers.put(pointerId, hit);
          break;
        }
        if (activePointers.get(pointerId) != null)
          activePointers.delete(pointerId);
        break;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // The last pointer lifting or a cancel unbinds every pointer, so the call below releases
        // all buttons.
        activePointers.clear();
        break;
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_OUTSIDE:
        break;
      default:
        return false;
    }
    int pointerCount = event.getPointerCount();
    int pressed = 0;
    for (int i = 0; i < pointerCount; i++) {
      TouchRegion region = activePointers.get(event.getPointerId(i));
      if (region != null) {
        float x = event.getX(i);
        float y = event.getY(i);
        RectF bounds = region.bounds;
        // x maps the left edge to -1 and the right to 1; y is negated so the top gives 1 and the
        // bottom -1. The region's centre gives (0, 0).
        pressed |= region.getButtons((x - bounds.left) / (bounds.right - bounds.left) * 2.0F - 1.0F, -((y - bounds.top) / (bounds.bottom - bounds.top) * 2.0F - 1.0F));
      }
    }
    // pressed starts at 0 on each event, so any button no bound pointer reports is released.
    onButtonsChanged(pressed);
    return true;
  }

  public VibrationTouchListener(View view) {
    this.view = view;
    view.setOnTouchListener(this);
    this.context = view.getContext();
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
  }
}
