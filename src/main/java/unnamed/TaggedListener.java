package unnamed;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

/**
 * Sets up the text box of the cheat form: kind 13 is the name (one line), kind 14 the codes (one
 * code per line, upper-case hex).
 */
public final class TaggedListener implements EditTextPreference.OnBindEditTextListener {
    private final int kind;

    public TaggedListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onBindEditText(EditText editText) {
        // Kind 14 gets several lines, no suggestions, and letters upper-cased as typed.
        if (kind == 14) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        } else {
            // Every other kind, 13 included, gets a single line.
            editText.setSingleLine();
        }
    }
}
