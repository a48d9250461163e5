/*
 * Holds a tint list and a tint mode, each with a flag that tells whether it has been set.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public final class TintState {
  public boolean hasTint;
  public boolean hasTintMode;
  public ColorStateList tintList;
  public PorterDuff.Mode tintMode;
}
