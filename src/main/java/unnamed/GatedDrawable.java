/*
 * Wraps a drawable and passes drawing, hotspot, state and visibility calls through only while
 * enabled is true; while it is false those calls do nothing, and setState and setVisible return
 * false to report no change.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class GatedDrawable extends android.graphics.drawable.DrawableWrapper {
  /**
   * Starts false, so a new wrapper draws nothing until this is set.
   */
  public boolean enabled;

  @Override
  public final void draw(Canvas canvas) {
    if (enabled) {
      super.draw(canvas);
    }
  }

  @Override
  public final void setHotspot(float x, float y) {
    if (enabled) {
      super.setHotspot(x, y);
    }
  }

  @Override
  public final void setHotspotBounds(int left, int top, int right, int bottom) {
    if (enabled) {
      super.setHotspotBounds(left, top, right, bottom);
    }
  }

  @Override
  public final boolean setState(int[] stateSet) {
    if (enabled) {
      return super.setState(stateSet);
    }
    return false;
  }

  @Override
  public final boolean setVisible(boolean visible, boolean restart) {
    if (enabled) {
      return super.setVisible(visible, restart);
    }
    return false;
  }

  public GatedDrawable(Drawable drawable) {
    super(drawable);
  }
}
