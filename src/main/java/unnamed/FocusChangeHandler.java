package unnamed;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.internal.ViewUtils;
import com.google.android.material.search.SearchView;

// OnFocusChangeListener fragments:
//  - kind 0: hide the keyboard once none of the EditText fields has focus.
//  - other kinds: forward to SearchView.f(searchView, view, hasFocus).
// target: EditText[] for kind 0; SearchView otherwise.
public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final int kind;
    public final Object target;

    public FocusChangeHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0: {
                EditText[] inputs = (EditText[]) target;
                // If any field still has focus, focus only moved within the group, so the keyboard
                // stays. An empty array hides it at once.
                for (EditText input : inputs) {
                    if (input.hasFocus()) {
                        return;
                    }
                }
                ViewUtils.hideKeyboard(view, false);
                return;
            }
            default: {
                // hasFocus and the view are passed through unchanged.
                SearchView.f((SearchView) target, view, hasFocus);
                return;
            }
        }
    }
}
