/*
 * Scans children through a BoundsCallback and tests each child's start and end against the
 * parent's. The test uses one reused BoundsTester, whose four positions and flags are overwritten
 * before every matches() call. Both public methods share that tester.
 */
package unnamed;

import android.view.View;

// Finds child views whose position relative to the parent matches the given bound flags.
public final class ViewBoundsChecker {
    public final BoundsCallback helper;
    public final BoundsTester boundsTester;

    public ViewBoundsChecker(BoundsCallback helper) {
        this.helper = helper;
        BoundsTester tester = new BoundsTester();
        // Every method replaces flags before calling matches(), so this 0 is never tested.
        tester.flags = 0;
        boundsTester = tester;
    }

    /**
     * Walks from fromIndex toward toIndex, excluding toIndex; from 3 to 0, children 3, 2 and 1 are
     * checked. A child matching acceptSmaller returns at once, while acceptEquals matches are only
     * remembered, so the last one wins. A zero flag set skips that test.
     */
    public View findViewBetween(int fromIndex, int toIndex, int acceptSmaller, int acceptEquals) {
        int parentStart = helper.getParentStart();
        int parentEnd = helper.getParentEnd();
        int next = toIndex > fromIndex ? 1 : -1;
        View acceptedMatch = null;
        // Equal indexes check no child and return null.
        for (int i = fromIndex; i != toIndex; i += next) {
            View child = helper.getChildAt(i);
            int childStart = helper.getChildStart(child);
            int childEnd = helper.getChildEnd(child);
            boundsTester.parentStart = parentStart;
            boundsTester.parentEnd = parentEnd;
            boundsTester.childStart = childStart;
            boundsTester.childEnd = childEnd;
            if (acceptSmaller != 0) {
                boundsTester.flags = acceptSmaller;
                if (boundsTester.matches()) {
                    return child;
                }
            }
            if (acceptEquals != 0) {
                boundsTester.flags = acceptEquals;
                if (boundsTester.matches()) {
                    acceptedMatch = child;
                }
            }
        }
        return acceptedMatch;
    }

    public boolean isViewWithinBounds(View view) {
        int parentStart = helper.getParentStart();
        int parentEnd = helper.getParentEnd();
        int childStart = helper.getChildStart(view);
        int childEnd = helper.getChildEnd(view);
        boundsTester.parentStart = parentStart;
        boundsTester.parentEnd = parentEnd;
        boundsTester.childStart = childStart;
        boundsTester.childEnd = childEnd;
        // A fixed flag set is used here instead of caller flags, and it stays in the tester
        // afterwards.
        boundsTester.flags = 24579;
        return boundsTester.matches();
    }
}
