package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalvevik.gba.BluetoothDeviceListActivity;
import com.zalvevik.gba.EditCheatActivity;
import com.zalvevik.gba.R;

/**
 * A button's action; kind 0 is the Bluetooth device list's "scan for devices", kind 1 the cheat
 * list's "new cheat" (request 1).
 */
public final class ActionClickListener implements View.OnClickListener {
    private final Object target;
    private final int kind;

    public ActionClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
        case 0:
            BluetoothDeviceListActivity list = (BluetoothDeviceListActivity) target;
            list.setProgressBarIndeterminateVisibility(true);
            list.setTitle(R.string.scanning);
            list.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
            if (list.bluetoothAdapter.isDiscovering()) {
                list.bluetoothAdapter.cancelDiscovery();
            }
            list.bluetoothAdapter.startDiscovery();
            view.setVisibility(View.GONE);
            break;
        case 1:
            Activity activity = (Activity) target;
            activity.startActivityForResult(new Intent(activity, EditCheatActivity.class), 1);
            break;
        }
    }
}
