package unnamed;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalvevik.gba.EmulatorActivity;

/**
 * Scan mode changes while the Bluetooth server waits (kind 2): "make discoverable" is offered
 * only while the device is not discoverable.
 */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final EmulatorActivity activity;

    public BluetoothStateReceiver(EmulatorActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ProgressDialog dialog = activity.progressDialog;
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(
                    intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE)
                            != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        }
    }
}
