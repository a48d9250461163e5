/*
 * Abstract ConstraintLayout subclass that only passes the context and XML attributes to its parent
 * constructor and exposes a shared mode constant of zero.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Abstract base for constraint layouts.
 */
public abstract class BaseConstraintLayout extends ConstraintLayout {
    public static final int DEFAULT_MODE = 0;

    protected BaseConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
