package unnamed;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Button listener of a dialog fragment. Kind 1 opens the shader pack's store page (the web page
 * when no store app is there); kind 0 is the "yes" of the confirm-sync dialog.
 */
public final class DialogButtonCallback implements DialogInterface.OnClickListener {
    public final Fragment target;
    public final int kind;

    public DialogButtonCallback(Fragment target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 1) {
            try {
                target.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.zalvevik.shaderpack")));
            } catch (ActivityNotFoundException e) {
                target.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.zalvevik.shaderpack")));
            }
        }
        // Kind 0 (confirm sync on) is the sync issue's: the Drive-scope check that hands its
        // result to MiscSettingsCallback.onResult is not written yet.
    }
}
