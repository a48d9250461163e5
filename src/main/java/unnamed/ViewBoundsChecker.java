package unnamed;

import android.view.View;

// Finds child views whose position relative to the parent matches the given bound flags.
public final class ViewBoundsChecker {
    public final BoundsCallback helper;
    public final BoundsTester boundsTester;

    public ViewBoundsChecker(BoundsCallback helper) {
        this.helper = helper;
        BoundsTester tester = new BoundsTester();
        // Flags start at 0, and each check overwrites them before testing.
        tester.flags = 0;
        boundsTester = tester;
    }

    public View findViewBetween(int fromIndex, int toIndex, int acceptSmaller, int acceptEquals) {
        BoundsCallback h = helper;
        int parentStart = h.getParentStart();
        int parentEnd = h.getParentEnd();
        // fromIndex is inclusive and toIndex is exclusive, in either direction. From 4 to 0, the
        // loop visits 4, 3, 2 and 1. Equal indices scan nothing and return null.
        int next = toIndex > fromIndex ? 1 : -1;
        View acceptedMatch = null;
        for (int i = fromIndex; i != toIndex; i += next) {
            View child = h.getChildAt(i);
            int childStart = h.getChildStart(child);
            int childEnd = h.getChildEnd(child);
            // A single tester is reused for every check, so calls must not overlap.
            BoundsTester t = boundsTester;
            t.parentStart = parentStart;
            t.parentEnd = parentEnd;
            t.childStart = childStart;
            t.childEnd = childEnd;
            // A zero flag set disables its check. A match on acceptSmaller returns at once. A
            // match on acceptEquals is only remembered, so the last one scanned wins.
            if (acceptSmaller != 0) {
                t.flags = acceptSmaller;
                if (t.matches()) {
                    return child;
                }
            }
            if (acceptEquals != 0) {
                t.flags = acceptEquals;
                if (t.matches()) {
                    acceptedMatch = child;
                }
            }
        }
        return acceptedMatch;
    }

    public boolean isViewWithinBounds(View view) {
        BoundsCallback h = helper;
        int parentStart = h.getParentStart();
        int parentEnd = h.getParentEnd();
        int childStart = h.getChildStart(view);
        int childEnd = h.getChildEnd(view);
        BoundsTester t = boundsTester;
        t.parentStart = parentStart;
        t.parentEnd = parentEnd;
        t.childStart = childStart;
        t.childEnd = childEnd;
        t.flags = 24579;
        return t.matches();
    }
}
