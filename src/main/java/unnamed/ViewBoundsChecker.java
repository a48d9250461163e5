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
        BoundsCallback callback = helper;
        int parentStart = callback.getParentStart();
        int parentEnd = callback.getParentEnd();
        // fromIndex is inclusive and toIndex is exclusive, in either direction. From 4 to 0, the
        // loop visits 4, 3, 2 and 1. Equal indices scan nothing and return null.
        int next = toIndex > fromIndex ? 1 : -1;
        View acceptedMatch = null;
        for (int i = fromIndex; i != toIndex; i += next) {
            View child = callback.getChildAt(i);
            int childStart = callback.getChildStart(child);
            int childEnd = callback.getChildEnd(child);
            // A single tester is reused for every check, so calls must not overlap.
            BoundsTester tester = boundsTester;
            tester.parentStart = parentStart;
            tester.parentEnd = parentEnd;
            tester.childStart = childStart;
            tester.childEnd = childEnd;
            // A zero flag set disables its check. A match on acceptSmaller returns at once. A
            // match on acceptEquals is only remembered, so the last one scanned wins.
            if (acceptSmaller != 0) {
                tester.flags = acceptSmaller;
                if (tester.matches()) {
                    return child;
                }
            }
            if (acceptEquals != 0) {
                tester.flags = acceptEquals;
                if (tester.matches()) {
                    acceptedMatch = child;
                }
            }
        }
        return acceptedMatch;
    }

    public boolean isViewWithinBounds(View view) {
        BoundsCallback callback = helper;
        int parentStart = callback.getParentStart();
        int parentEnd = callback.getParentEnd();
        int childStart = callback.getChildStart(view);
        int childEnd = callback.getChildEnd(view);
        BoundsTester tester = boundsTester;
        tester.parentStart = parentStart;
        tester.parentEnd = parentEnd;
        tester.childStart = childStart;
        tester.childEnd = childEnd;
        tester.flags = 24579;
        return tester.matches();
    }
}
