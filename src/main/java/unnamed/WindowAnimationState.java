/*
 * Plain record grouping a tag, transition values, view, window id, transition and animator.
 */
package unnamed;

import android.animation.Animator;
import android.view.View;
import android.view.WindowId;

public final class WindowAnimationState {
  public String tag;
  public android.transition.TransitionValues transitionValues;
  public View view;
  public WindowId windowId;
  public android.transition.Transition transition;
  public Animator animator;
}
