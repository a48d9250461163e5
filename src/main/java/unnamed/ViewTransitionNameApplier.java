/*
 * Runnable that, when run, assigns stored transition names to views held in two parallel pairs of
 * lists.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.WeakHashMap;

public final class ViewTransitionNameApplier
        implements Runnable {
    public final int count;
    public final ArrayList firstViews;
    public final ArrayList firstNames;
    public final ArrayList secondViews;
    public final ArrayList secondNames;

    public ViewTransitionNameApplier(int count, ArrayList firstViews, ArrayList firstNames, ArrayList secondViews, ArrayList secondNames) {
        this.count = count;
        this.firstViews = firstViews;
        this.firstNames = firstNames;
        this.secondViews = secondViews;
        this.secondNames = secondNames;
    }

    @Override
    public final void run() {
        // The lists are indexed in step: for each index below count, the view at that index in
        // each view list takes the name at the same index in its name list, so every list needs at
        // least count entries or get throws.
        for (int index = 0; index < this.count; index++) {
            View view = (View) this.firstViews.get(index);
            String name = (String) this.firstNames.get(index);
            view.setTransitionName(name);
            view = (View) this.secondViews.get(index);
            name = (String) this.secondNames.get(index);
            view.setTransitionName(name);
        }
    }
}
