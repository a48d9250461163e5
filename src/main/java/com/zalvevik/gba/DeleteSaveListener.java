package com.zalvevik.gba;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import java.io.File;

/**
 * Callback for the ROM delete dialog. In addition to deleting the ROM itself,
 * this deletes associated files such as saved games and save states when the
 * delete_saves check box is checked.
 */
class DeleteSaveListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DeleteSaveListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // Read before any deletion, while the dialog's views are still reachable.
        boolean deleteSaveData =
                ((CheckBox) ((Dialog) dialog).findViewById(R.id.delete_saves)).isChecked();

        File rom = MainActivity.pendingRom;
        // Files are deleted only after the ROM itself was removed; if the ROM delete fails, saves
        // and list stay untouched so nothing is orphaned from a still-present ROM.
        if (rom != null && rom.delete()) {
            if (deleteSaveData) {
                activity.deleteSaveFile(rom);
                SaveSlotsActivity.deleteSaveStates(Console.getRomBaseName(rom));
            }
            activity.removeFromList(rom);
        }
    }
}
