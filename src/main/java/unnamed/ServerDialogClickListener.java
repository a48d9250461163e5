package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

/** "Make discoverable" of the Bluetooth server dialog (kind 2): asks the system to make the device visible. */
public final class ServerDialogClickListener implements View.OnClickListener {
    public final Activity activity;

    public ServerDialogClickListener(Activity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The system shows its own prompt. With no duration extra it uses its default of 120
        // seconds.
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
    }
}
