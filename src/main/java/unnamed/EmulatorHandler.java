/*
 * Handles messages for one of three jobs, picked by the constructor used: relaying dialog button
 * clicks, acting on link-play events for an emulator activity, or updating a sync progress dialog.
 * The activity and fragment are held weakly, and a message arriving after its target is collected
 * is dropped. Link events are acted on only while the activity has a link protocol, with the
 * emulation session paused around each one. Outgoing link packets come from LinkProtocol.newPacket
 * and go to the protocol's send thread, and send failures are ignored.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulationLoop;
import com.zalvevik.gba.EmulatorActivity;
import com.zalvevik.gba.Link;
import com.zalvevik.gba.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class EmulatorHandler extends Handler {
    // 0: dialog buttons, 1: emulator link events, 2: sync progress
    public final int mode;

    /**
     * Weak target: the dialog in mode 0, the activity in mode 1, the fragment in mode 2; the mode
     * 0 constructor leaves it null, so it must be set before a button message arrives.
     */
    public WeakReference reference;

    /**
     * Handler's no-arg constructor binds to the calling thread's Looper, so that thread must have
     * one.
     */
    public EmulatorHandler() {
        super();
        mode = 0;
    }

    public EmulatorHandler(final EmulatorActivity activity) {
        // The main Looper keeps link handling on the UI thread, which the dialogs and toasts below
        // need.
        super(Looper.getMainLooper());
        mode = 1;
        reference = new WeakReference<>(activity);
    }

    public EmulatorHandler(final SyncDialogFragment fragment) {
        super();
        mode = 2;
        reference = new WeakReference<>(fragment);
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (mode) {
        case 0: {
            final int what = msg.what;
            // Button ids are negative (neutral -3, negative -2, positive -1) and carry the
            // listener in obj, which is called with the referenced dialog; what 1 carries a dialog
            // to dismiss; other values are ignored.
            if (what != DialogInterface.BUTTON_NEUTRAL && what != DialogInterface.BUTTON_NEGATIVE
                    && what != DialogInterface.BUTTON_POSITIVE) {
                if (what == 1) {
                    ((DialogInterface) msg.obj).dismiss();
                }
            } else {
                ((DialogInterface.OnClickListener) msg.obj)
                        .onClick((DialogInterface) reference.get(), msg.what);
            }
            return;
        }
        case 1: {
            final EmulatorActivity emulatorActivity = (EmulatorActivity) reference.get();
            if (emulatorActivity != null) {
                final Link link = emulatorActivity.link;
                if (emulatorActivity.linkProtocol != null) {
                    emulatorActivity.session.pause();
                    switch (msg.what) {
                        case 1: {
                            // what 1 closes the connecting dialog, makes the protocol the
                            // session's peer, resets the session to unlinked with link state 5,
                            // and turns fast-forward off.
                            final Dialog progressDialog = emulatorActivity.progressDialog;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                emulatorActivity.progressDialog = null;
                            }
                            final EmulationLoop session = emulatorActivity.session;
                            session.linkPeer = emulatorActivity.linkProtocol;
                            session.linked = false;
                            session.linkState = 5;
                            if (emulatorActivity.fastForward) {
                                emulatorActivity.setFastForward(false);
                            }
                            break;
                        }
                        case 2: {
                            // While the connecting dialog is still set the error shows in an
                            // alert; once it is cleared, only a toast appears. Both paths then
                            // stop the link.
                            if (emulatorActivity.progressDialog != null) {
                                final int error = msg.arg1;
                                // arg1 picks the text: 2 the incompatible-protocol string, 3 the
                                // use-BIOS string, anything else the generic one, so arg1 4 shows
                                // the generic error.
                                final int messageId = error != 2
                                        ? error != 3 ? R.string.link_error_generic
                                        : R.string.link_error_use_bios
                                        : R.string.link_error_protocol_incompatible;
                                new AlertDialog.Builder(emulatorActivity).setTitle(R.string.connect_failed)
                                        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(messageId)
                                        .setPositiveButton(android.R.string.ok, null).create().show();
                            } else {
                                Toast.makeText(emulatorActivity, R.string.link_disconnected, Toast.LENGTH_SHORT).show();
                            }
                            emulatorActivity.stopLink();
                            break;
                        }
                        case 3: {
                            final Console console = link.activeConsole;
                            final ArrayList consoles = console.cheatStore.consoles;
                            final int size = consoles.size();
                            int index = 0;
                            // Clears cheats on each console in the active console's cheat store
                            // and empties that list before the ROM is announced.
                            while (index < size) {
                                final Object item = consoles.get(index);
                                index++;
                                ((Console) item).clearCheats();
                            }
                            consoles.clear();
                            try {
                                final LinkProtocol protocol = emulatorActivity.linkProtocol;
                                final String romHash = console.getRomHash();
                                final String romName = console.romName;
                                final byte[] hashBytes = romHash.getBytes();
                                final byte[] nameBytes = romName.getBytes();
                                // Packet type 2 holds the hash bytes with no length before them, a
                                // short name length, then the name, so a 40-byte hash and a 4-byte
                                // name give 46 bytes. getBytes uses the default charset, and a
                                // name over 32767 bytes would wrap the short.
                                final ByteBuffer buffer = LinkProtocol.newPacket((short) 2,
                                        hashBytes.length + 2 + nameBytes.length)
                                        .put(hashBytes).putShort((short) nameBytes.length).put(nameBytes);
                                protocol.sendThread.send(buffer);
                            } catch (IOException e) {
                                // a failed send is ignored
                            }
                            break;
                        }
                        case 4: {
                            // obj is an array of the wanted ROM path and an optional Uri to import
                            // it from.
                            final Object[] array = (Object[]) msg.obj;
                            final String path = (String) array[0];
                            final Uri uri = (Uri) array[1];
                            // With no console for the path yet, the ROM is imported from the Uri;
                            // the import counts only if readRom returns the requested path,
                            // otherwise the imported ROM is unloaded.
                            if (emulatorActivity.createRemoteConsole(path) == null) {
                                Console console = null;
                                if (uri != null) {
                                    try {
                                        final String importedPath = emulatorActivity.readRom(
                                                UriResolver.toRomSource(emulatorActivity.getContentResolver(), uri));
                                        if (!importedPath.equals(path)) {
                                            link.unloadRom(importedPath);
                                        } else {
                                            console = emulatorActivity.createRemoteConsole(importedPath);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Still no console, because the Uri was null, the import failed or
                                // it gave another path: the user is asked to load the ROM and the
                                // link stops.
                                if (console == null) {
                                    emulatorActivity.showDialog(new EmulatorActivity.LinkLoadRomDialog());
                                    emulatorActivity.stopLink();
                                }
                            }
                            break;
                        }
                        case 5: {
                            try {
                                final LinkProtocol protocol = emulatorActivity.linkProtocol;
                                final byte[] state = link.activeConsole.saveStateToMemory();
                                // Packet type 6 is a 4-byte length then the saved state, so a
                                // 1000-byte state makes a 1004-byte body.
                                final ByteBuffer buffer = LinkProtocol.newPacket((short) 6, state.length + 4)
                                        .putInt(state.length).put(state);
                                protocol.sendThread.send(buffer);
                            } catch (IOException e) {
                                // a failed send is ignored
                            }
                            break;
                        }
                    }
                    // Runs after every case, including what values that no case matches.
                    emulatorActivity.session.resume();
                }
            }
            return;
        }
        default: {
            final SyncDialogFragment syncDialogFragment = (SyncDialogFragment) reference.get();
            if (syncDialogFragment != null) {
                // getDialog is null before the dialog exists or once it is gone, and then the
                // message is dropped.
                final AlertDialog dialog = (AlertDialog) syncDialogFragment.getDialog();
                if (dialog != null) {
                    switch (msg.what) {
                        case GoogleDriveSyncAdapter.SYNC_THREAD_FINISHED: {
                            final int result = msg.arg1;
                            // arg1 equal to SYNC_THREAD_FINISHED means success: with nothing
                            // downloaded or uploaded the dialog just closes, otherwise the counts
                            // are shown and the negative button reads OK. CANCELLED restarts the
                            // sync; any other result shows failure and reveals the neutral button.
                            if (result == GoogleDriveSyncAdapter.SYNC_THREAD_FINISHED) {
                                final int downloaded = syncDialogFragment.downloaded;
                                if (downloaded == 0 && syncDialogFragment.uploaded == 0) {
                                    // Allows the dismiss even after the fragment's state has been
                                    // saved.
                                    syncDialogFragment.dismissAllowingStateLoss();
                                } else {
                                    dialog.setMessage(syncDialogFragment.getString(R.string.sync_status_completed,
                                            Integer.valueOf(downloaded), Integer.valueOf(syncDialogFragment.uploaded)));
                                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(android.R.string.ok);
                                }
                            } else if (result == GoogleDriveSyncAdapter.SYNC_THREAD_CANCELLED) {
                                syncDialogFragment.restartSync();
                            } else {
                                dialog.setMessage(syncDialogFragment.getString(R.string.sync_status_failed));
                                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case GoogleDriveSyncAdapter.SYNC_THREAD_STARTED:
                            dialog.setMessage(syncDialogFragment.getString(R.string.sync_status_retrieving_changes));
                            break;
                        case GoogleDriveSyncAdapter.DOWNLOAD_THREAD_STARTED:
                            // Each started transfer raises its counter, which is read when the
                            // sync finishes; nothing here resets them.
                            syncDialogFragment.downloaded++;
                            dialog.setMessage(syncDialogFragment.getString(R.string.sync_status_downloading_file,
                                    msg.getData().getString("file")));
                            break;
                        case GoogleDriveSyncAdapter.UPLOAD_THREAD_STARTED:
                            syncDialogFragment.uploaded++;
                            dialog.setMessage(syncDialogFragment.getString(R.string.sync_status_uploading_file,
                                    msg.getData().getString("file")));
                            break;
                    }
                }
            }
            return;
        }
        }
    }
}
