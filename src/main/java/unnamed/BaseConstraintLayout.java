package unnamed;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Abstract base for constraint layouts that also act as a ViewComponent.
 */
public abstract class BaseConstraintLayout extends ConstraintLayout implements ViewComponent {
    public static final int DEFAULT_MODE = 0;

    protected BaseConstraintLayout() {
        super(null, null);
    }
}
