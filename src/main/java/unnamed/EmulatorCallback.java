/*
 * Answers two unrelated events, told apart by kind. For a permission result, one refused entry
 * ends it. Otherwise kind 0 opens the device list as request 6 and any other kind starts the
 * server, each only when ensureBluetoothEnabled (5 or 4) returns true. A game save asks for a sync
 * upload.
 */
package unnamed;

import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;

import com.zalvevik.gba.BluetoothDeviceListActivity;
import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorActivity;

import java.util.Map;

/**
 * Kind 0: Bluetooth client permissions answered. Kind 2: Bluetooth server permissions answered.
 * Kind 1: the game wrote its battery save.
 */
public final class EmulatorCallback implements ActivityResultCallback<Map<String, Boolean>>, Console.GameSaveListener {
    private final EmulatorActivity activity;
    private final int kind;

    public EmulatorCallback(EmulatorActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> granted) {
        // An empty map has no false value, so it passes as granted.
        if (granted.containsValue(false)) {
            return;
        }
        if (kind == 0) {
            if (activity.ensureBluetoothEnabled(5)) {
                activity.startActivityForResult(new Intent(activity, BluetoothDeviceListActivity.class), 6);
            }
        } else if (activity.ensureBluetoothEnabled(4)) {
            activity.startBluetoothServer();
        }
    }

    @Override
    public void onGameSaved(boolean success) {
        if (success) {
            // A failed save requests no upload.
            activity.requestSyncUpload();
        }
    }
}
