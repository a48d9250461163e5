package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalvevik.gba.R;
import com.zalvevik.gba.settings.ImportConfigDialog;

/**
 * Click listener of a view; kind picks the action: 3 opens the privacy policy, 4 lets the user
 * choose the folder to import, 5 cancels a running import, 7 asks for a new profile's name.
 */
public final class ViewClickCallback implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ViewClickCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // target's type must match kind. A mismatch throws ClassCastException at click time, not
        // at construction.
        switch (kind) {
            case 3: {
                Fragment fragment = (Fragment) target;
                fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(fragment.getString(R.string.privacy_policy_url))));
                break;
            }
            case 4:
                ((ImportConfigDialog) target).folderPicker.launch(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
                break;
            case 5:
                ((TreeImporter) target).cancelled = true;
                break;
            // Every kind other than 3, 4 and 5 opens the new-profile dialog, not just 7.
            default:
                ((ProfileListActivity) target).createNewProfileDialog().show();
        }
    }
}
