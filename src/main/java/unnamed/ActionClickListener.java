package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalvevik.gba.BluetoothDeviceListActivity;
import com.zalvevik.gba.EditCheatActivity;
import com.zalvevik.gba.R;

/** Button clicks. Kind 0: scan for Bluetooth devices. Kind 1: the cheat list's "new cheat" (request 1). */
public final class ActionClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;

    public ActionClickListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                BluetoothDeviceListActivity list = (BluetoothDeviceListActivity) activity;
                list.setProgressBarIndeterminateVisibility(true);
                list.setTitle(R.string.scanning);
                list.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
                if (list.bluetoothAdapter.isDiscovering()) {
                    list.bluetoothAdapter.cancelDiscovery();
                }
                list.bluetoothAdapter.startDiscovery();
                view.setVisibility(View.GONE);
                break;
            }
            case 1:
                activity.startActivityForResult(new Intent(activity, EditCheatActivity.class), 1);
                break;
        }
    }
}
