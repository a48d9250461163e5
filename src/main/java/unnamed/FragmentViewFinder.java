/*
 * Resolves view ids by asking the wrapped ViewFinder first and falling back to the fragment's own
 * lookup only when that finder reports no view.
 */
package unnamed;

import android.view.View;

public final class FragmentViewFinder extends ViewFinder {
    public final androidx.fragment.app.i mFragment;
    public final ViewFinder mObservedViewFinder;

    public FragmentViewFinder(androidx.fragment.app.i fragment, ViewFinder observedViewFinder) {
        mFragment = fragment;
        mObservedViewFinder = observedViewFinder;
    }

    @Override
    public View findViewById(int id) {
        if (mObservedViewFinder.hasView()) {
            return mObservedViewFinder.findViewById(id);
        }
        return mFragment.onFindViewById(id);
    }

    @Override
    public boolean hasView() {
        // True when either source can supply views, checked in the same order findViewById prefers
        // them.
        return mObservedViewFinder.hasView() || mFragment.onHasView();
    }
}
