/*
 * Gives layout code its child views, their decorated start and end, and the parent end.
 */
package unnamed;

import android.view.View;

public interface LayoutHelper {
  int getChildCount();

  int getDecoratedStart(View view);

  View getChildAt(int i);

  int getParentEnd();

  int getDecoratedEnd(View view);
}
