package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalvevik.gba.BluetoothDeviceListActivity;

/** A device picked from the list: its address goes back as "device_address". */
public final class DeviceClickListener implements AdapterView.OnItemClickListener {
    public final BluetoothDeviceListActivity activity;

    public DeviceClickListener(BluetoothDeviceListActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.bluetoothAdapter.cancelDiscovery();
        // A row is the name, a newline and the 17-character address; the "none" rows have none.
        String text = ((TextView) view).getText().toString();
        String address = text.substring(Math.max(0, text.length() - 17));
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("device_address", address));
            activity.finish();
        }
    }
}
