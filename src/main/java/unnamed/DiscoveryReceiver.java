/*
 * Receives Bluetooth discovery broadcasts for the device list screen and writes into that screen's
 * newDevicesAdapter. Each found device that is not bonded becomes one "name\naddress" entry. When
 * discovery finishes, the progress indicator is hidden, the title is set back and a "none found"
 * entry is added if the list stayed empty.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvevik.gba.BluetoothDeviceListActivity;
import com.zalvevik.gba.R;

/** Discovery of the device list: found devices not yet paired are added; the end is shown. */
public final class DiscoveryReceiver extends BroadcastReceiver {
    public final BluetoothDeviceListActivity activity;

    public DiscoveryReceiver(BluetoothDeviceListActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A found device that is already bonded adds nothing here.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                activity.newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            activity.setProgressBarIndeterminateVisibility(false);
            activity.setTitle(R.string.select_device);
            // The placeholder is added only when discovery added no device, so an empty result
            // still shows one line.
            if (activity.newDevicesAdapter.getCount() == 0) {
                activity.newDevicesAdapter.add(activity.getText(R.string.none_found).toString());
            }
        }
    }
}
