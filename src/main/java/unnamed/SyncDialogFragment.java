package unnamed;

import androidx.fragment.app.DialogFragment;

/**
 * Shell only, so that SyncStatusDialogActivity compiles: the sync issue writes this dialog.
 */
public class SyncDialogFragment extends DialogFragment {
}
