package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Extra per-child fields over MarginLayoutParams; no constructor here sets them, so each starts
 * false or zero.
 */
public final class ExtendedLayoutParams extends ViewGroup.MarginLayoutParams {

    public boolean clipped;

    public boolean pinned;

    public boolean selected;

    public boolean hovered;

    public int gravity;

    public int offset;

    public ExtendedLayoutParams(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedLayoutParams(final int width, final int height) {
        super(width, height);
    }

    public ExtendedLayoutParams(final ViewGroup.LayoutParams source) {
        super(source);
    }
}
