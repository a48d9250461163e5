package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorActivity;
import com.zalvevik.gba.FileBrowserActivity;
import com.zalvevik.gba.Link;
import com.zalvevik.gba.R;

/**
 * Dialog clicks of the game screen. Kind 0: Cancel while a link connects. Kind 1: switch to the
 * picked console. Kind 2: start one more console of the picked console's game. Kind 3: pick
 * another game's ROM for one more console (request 3).
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final EmulatorActivity activity;
    public final int kind;

    public DialogActionListener(EmulatorActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Link link = activity.link;
        switch (kind) {
            case 0:
                activity.stopLink();
                break;
            case 1: {
                dialog.dismiss();
                Console console = (Console) link.consoles.get(which);
                activity.swapConsole(console);
                activity.showConsoleNumber(console);
                break;
            }
            case 2: {
                // The ROM is loaded already: its key is the hash. The name keeps its dots, as
                // setRomFile strips only an extension.
                Console picked = (Console) link.consoles.get(which);
                activity.session.pause();
                Console console = link.createConsole(-1, picked.getRomHash());
                console.setRomFile(picked.romName + ".gba");
                activity.configureConsole(console);
                link.consoles.add(console);
                activity.swapConsole(console);
                activity.showConsoleNumber(console);
                activity.session.resume();
                break;
            }
            case 3:
                activity.startActivityForResult(new Intent(activity, FileBrowserActivity.class)
                        .setData(activity.getIntent().getData())
                        .putExtra("filters", activity.getResources().getStringArray(R.array.gba_rom_filters)), 3);
                break;
        }
    }
}
