package unnamed;

import android.text.StaticLayout;
import android.widget.TextView;

public final class TextLayoutHelper extends BaseTextLayoutHelper {
    @Override
    public void applyTextDirection(StaticLayout.Builder builder, TextView view) {
        // Uses the view's direction heuristic so the layout orders bidirectional text as the view
        // does.
        builder.setTextDirection(view.getTextDirectionHeuristic());
    }

    @Override
    public boolean supportsHorizontalScroll(TextView view) {
        return view.isHorizontallyScrollable();
    }
}
