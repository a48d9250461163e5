package com.zalvevik.gba;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;

/**
 * Callback for the shortcut name dialog. This returns a launcher shortcut,
 * under the entered name, that opens the chosen ROM in the emulator.
 */
class RenameClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    RenameClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        String name = ((EditText) ((Dialog) dialog).findViewById(R.id.name)).getText().toString();
        File rom = MainActivity.pendingRom;
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, rom.getAbsolutePath())
                .setShortLabel(name)
                .setIntent(activity.launchIntent(rom))
                .setIcon(IconCompat.createWithResource(activity, R.drawable.app_icon))
                .build();
        activity.setResult(Activity.RESULT_OK, ShortcutManagerCompat.createShortcutResultIntent(activity, shortcut));
        activity.finish();
    }
}
