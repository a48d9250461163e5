package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.zalvevik.gba.R;

/**
 * Requests a Drive sync and shows its progress, which EmulatorHandler writes into the dialog:
 * started, each file down or up, then the outcome. The "downloadOnly" argument goes with the
 * request. Cancel stops the sync; Retry, shown after a failure, requests it again. When the
 * dialog closes, a SyncDialogHost activity finishes and any other host loads its game.
 */
public class SyncDialogFragment extends DialogFragment {
    /** Files downloaded and uploaded in this sync. */
    public int downloaded;
    public int uploaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on every create, recreation included, so a recreated dialog receives progress
        // again.
        GoogleDriveSyncAdapter.getInstance(requireContext().getApplicationContext())
                .registerClient(new Messenger(new EmulatorHandler(this)));
        // After recreation the sync was already requested, so it is not requested again.
        if (savedInstanceState == null) {
            restartSync();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sync_status_title)
                .setMessage(R.string.sync_status_waiting)
                .setNegativeButton(android.R.string.cancel, (d, which) ->
                        ContentResolver.cancelSync(SyncServiceConnection.ACCOUNT, SyncServiceConnection.AUTHORITY))
                .setNeutralButton(R.string.sync_retry, null)
                .create();
        // Retry keeps the dialog open, so it gets its own click listener once the buttons exist.
        dialog.setOnShowListener(d -> {
            // Setting the listener on the button directly replaces AlertDialog's own handler,
            // which would close the dialog.
            View retry = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            retry.setOnClickListener(v -> restartSync());
            // Hidden until a failure shows it.
            retry.setVisibility(View.GONE);
        });
        return dialog;
    }

    /**
     * Zeroes the counts and asks the system for a sync now, with this dialog's arguments.
     */
    public void restartSync() {
        downloaded = 0;
        uploaded = 0;
        // This is a copy, so the added extras leave the fragment's arguments unchanged.
        Bundle extras = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        // A manual, expedited request runs now, regardless of the sync-automatically setting.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(SyncServiceConnection.ACCOUNT, SyncServiceConnection.AUTHORITY, extras);
        AlertDialog dialog = (AlertDialog) getDialog();
        // The dialog is null on the first call from onCreate, before onCreateDialog.
        if (dialog != null) {
            dialog.setMessage(getString(R.string.sync_status_waiting));
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity is null once detached; then nothing follows.
        Activity activity = getActivity();
        // A SyncDialogHost holds only this dialog, so it finishes. Any other activity must be a
        // MenuHost, or the cast throws.
        if (activity instanceof SyncDialogHost) {
            activity.finish();
        } else if (activity != null) {
            ((MenuHost) activity).loadGame();
        }
    }
}
