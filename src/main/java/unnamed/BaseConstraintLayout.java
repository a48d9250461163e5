package unnamed;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Abstract base for constraint layouts.
 */
public abstract class BaseConstraintLayout extends ConstraintLayout {
    public static final int DEFAULT_MODE = 0;

    protected BaseConstraintLayout() {
        super(null, null);
    }
}
