/*
 * Passes insets to a view's dispatchApplyWindowInsets and returns the insets it reports back.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsDispatcher {
  public static WindowInsets dispatchInsets(View view, WindowInsets insets) {
    return view.dispatchApplyWindowInsets(insets);
  }
}
