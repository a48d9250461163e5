/*
 * Adapts two insets-listener interfaces to one SearchView: the plain androidx callback forwards to
 * SearchView.c, and the Material callback, which also carries relative padding, forwards to
 * SearchView.b. Both return whatever insets those calls return.
 */
package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.internal.ViewUtils;
import com.google.android.material.search.SearchView;

public final class SearchViewInsetsListener
    implements ViewUtils.OnApplyWindowInsetsListener, OnApplyWindowInsetsListener {
  public final SearchView searchView;

  public SearchViewInsetsListener(SearchView searchView) {
    this.searchView = searchView;
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
    return SearchView.c(searchView, view, windowInsetsCompat);
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(
      View view, WindowInsetsCompat windowInsetsCompat, ViewUtils.RelativePadding relativePadding) {
    return SearchView.b(searchView, view, windowInsetsCompat, relativePadding);
  }
}
