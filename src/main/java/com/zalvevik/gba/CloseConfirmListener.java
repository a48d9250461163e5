/*
 * Handles the close dialog's button: an unchecked confirm_on_close box turns the confirmOnClose
 * preference off, then the activity finishes.
 */
package com.zalvevik.gba;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

class CloseConfirmListener implements DialogInterface.OnClickListener {
    final EmulatorActivity activity;

    CloseConfirmListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        CheckBox confirm = (CheckBox) ((Dialog) dialog).findViewById(R.id.confirm_on_close);
        // A checked box leaves the preference as it was.
        if (!confirm.isChecked()) {
            activity.prefs.edit().putBoolean("confirmOnClose", false).commit();
        }

        activity.finish();
    }
}
