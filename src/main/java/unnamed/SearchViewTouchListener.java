/*
 * Touch listener whose return value, and so whether the touch is consumed, comes straight from
 * SearchView.j.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.search.SearchView;

public final class SearchViewTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return SearchView.j(v, event);
    }
}
