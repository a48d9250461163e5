/*
 * Runnable acting on a Toolbar: action 0 collapses its expanded action view, and any other value
 * invalidates its menu.
 */
package unnamed;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarRunnable implements Runnable {
  @Override
  public final void run() {
    switch (this.action) {
      case 0:
        this.toolbar.collapseActionView();
        return;
    }
    this.toolbar.invalidateMenu();
  }

  public final int action;

  public final Toolbar toolbar;

  public ToolbarRunnable(Toolbar toolbar, int action) {
    this.action = action;
    this.toolbar = toolbar;
  }
}
