package unnamed;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;

import com.zalvevik.gba.R;

/**
 * Shows the end of an import in its dialog: the number of files copied or the error, with the
 * OK button in place of the cancel button.
 */
public final class ImportDisplayCallback implements Observer<Object> {
    public final int kind;
    public final DialogFragment fragment;
    public final AlertDialog dialog;

    public ImportDisplayCallback(int kind, DialogFragment fragment, AlertDialog dialog) {
        this.kind = kind;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onChanged(Object result) {
        // An Exception result puts its message in the failure text. Any other result, such as the
        // count of files copied, goes into the done text as it is.
        dialog.setMessage(result instanceof Exception
                ? fragment.getString(R.string.import_config_failed, ((Exception) result).getMessage())
                : fragment.getString(R.string.import_config_done, result));
        // Once the import is over, cancelling has nothing left to stop, so OK takes its place.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }
}
