package unnamed;

import android.content.DialogInterface;

import com.zalvevik.gba.EmulatorActivity;

/** The Bluetooth server dialog is gone: its scan mode receiver is not needed any more. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final EmulatorActivity activity;

    public DismissListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // must run once per registration.
        activity.unregisterReceiver(activity.bluetoothReceiver);
    }
}
