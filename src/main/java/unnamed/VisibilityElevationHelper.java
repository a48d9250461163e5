/*
 * Base for constraint helpers that can push their own visibility and elevation onto the views they
 * reference. init reads two layout attributes to switch each feature on, and onAttachedToWindow
 * copies the values onto the referenced views found in the parent ConstraintLayout. A change to
 * visibility or elevation calls applyLayoutFeatures on the parent again.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class VisibilityElevationHelper extends BaseConstraintHelper {
  public boolean applyVisibility;
  public boolean applyElevation;

  @Override
  public final void updatePreLayout(ConstraintLayout constraintLayout) {
    applyLayoutFeatures(constraintLayout);
  }

  @Override
  public void init(AttributeSet attributeSet) {
    super.init(attributeSet);
    if (attributeSet != null) {
      TypedArray attributes =
          getContext().obtainStyledAttributes(attributeSet, Styleables.LAYOUT_ATTRS);
      int indexCount = attributes.getIndexCount();
      for (int i = 0; i < indexCount; i++) {
        int index = attributes.getIndex(i);
        // In LAYOUT_ATTRS, index 6 turns on visibility copying and index 22 turns on elevation
        // copying; any other attribute is ignored here.
        if (index == 6) {
          applyVisibility = true;
        } else if (index == 22) {
          applyElevation = true;
        }
      }
      // Recycled only after the loop, because a TypedArray must not be read once it is recycled.
      attributes.recycle();
    }
  }

  public abstract void applyLayout(LayoutWidget widget, int i, int i2);

  @Override // android.view.View
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (applyVisibility || applyElevation) {
      ViewParent parent = getParent();
      if (parent instanceof ConstraintLayout) {
        ConstraintLayout constraintLayout = (ConstraintLayout) parent;
        int visibility = getVisibility();
        float elevation = getElevation();
        // Views whose id is not found in the parent are skipped.
        for (int i = 0; i < count; i++) {
          View view = constraintLayout.getViewById(ids[i]);
          if (view != null) {
            if (applyVisibility) {
              view.setVisibility(visibility);
            }
            // The elevation is added to each view's own translationZ, so a view at 2 under a
            // helper with elevation 4 ends at 6; zero or negative elevation leaves the view
            // unchanged.
            if (applyElevation && elevation > 0.0f) {
              view.setTranslationZ(view.getTranslationZ() + elevation);
            }
          }
        }
      }
    }
  }

  @Override // android.view.View
  public void setElevation(float elevation) {
    super.setElevation(elevation);
    ViewParent parent = getParent();
    if (parent != null && (parent instanceof ConstraintLayout)) {
      applyLayoutFeatures((ConstraintLayout) parent);
    }
  }

  @Override // android.view.View
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    ViewParent parent = getParent();
    if (parent != null && (parent instanceof ConstraintLayout)) {
      applyLayoutFeatures((ConstraintLayout) parent);
    }
  }

  public VisibilityElevationHelper(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }
}
