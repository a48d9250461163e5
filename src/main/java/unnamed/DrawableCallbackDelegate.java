/*
 * Drawable callback with two behaviors picked by kind. Kind 0 forwards a child's invalidate,
 * schedule and unschedule calls to the self methods of the Drawable held in target. Any other kind
 * forwards only scheduling calls to an optional Drawable.Callback held in target and ignores
 * invalidation.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public final class DrawableCallbackDelegate implements Drawable.Callback {
    public final int kind;
    public Object target;

    public DrawableCallbackDelegate() {
        // target stays null here, so scheduling does nothing until target is set to a
        // Drawable.Callback.
        kind = 1;
    }

    /**
     * Kind 0 makes a child drawable's redraws and scheduling act on the given Drawable
     * itself.
     */
    public DrawableCallbackDelegate(Drawable target) {
        kind = 0;
        this.target = target;
    }

    private void ignoreDrawable(Drawable drawable) {
    }

    @Override
    public final void invalidateDrawable(Drawable who) {
        switch (kind) {
            case 0:
                ((Drawable) target).invalidateSelf();
                break;
            // For kind 1, invalidation is not passed on even when target holds a callback.
            default:
                break;
        }
    }

    @Override
    public final void scheduleDrawable(Drawable who, Runnable what, long when) {
        switch (kind) {
            case 0:
                ((Drawable) target).scheduleSelf(what, when);
                break;
            default:
                // In this mode target is read as a callback, and a null target skips the call.
                Drawable.Callback callback = (Drawable.Callback) target;
                if (callback != null) {
                    callback.scheduleDrawable(who, what, when);
                    break;
                }
                break;
        }
    }

    @Override
    public final void unscheduleDrawable(Drawable who, Runnable what) {
        switch (kind) {
            case 0:
                ((Drawable) target).unscheduleSelf(what);
                break;
            default:
                Drawable.Callback callback = (Drawable.Callback) target;
                if (callback != null) {
                    callback.unscheduleDrawable(who, what);
                    break;
                }
                break;
        }
    }
}
