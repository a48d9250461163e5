/*
 * Switches light navigation-bar styling on a window through the base controller's system-UI flag
 * helpers. When the argument is true, it first clears the translucent-navigation flag and adds
 * draws-system-bar-backgrounds, which the light style needs to show, then sets the light flag;
 * when false, it clears only the light flag.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class TranslucentWindowController extends BaseWindowController {
    public TranslucentWindowController(
        final Window window, final WindowOptions options) {
            super(window, options);
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void setLightNavigationBars(final boolean isTranslucent) {
        if (isTranslucent) {
            final Window window = this.window;
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            final int
                flagsToAdd = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                window.addFlags(flagsToAdd);
            setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            unsetSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
