/*
 * Thin wrappers that apply a TextView's text direction heuristic to a StaticLayout builder and
 * report whether the view scrolls horizontally.
 */
package unnamed;

import android.text.StaticLayout;
import android.widget.TextView;

public final class TextLayoutHelper {
    public void applyTextDirection(StaticLayout.Builder builder, TextView view) {
        builder.setTextDirection(view.getTextDirectionHeuristic());
    }

    public boolean supportsHorizontalScroll(TextView view) {
        return view.isHorizontallyScrollable();
    }
}
