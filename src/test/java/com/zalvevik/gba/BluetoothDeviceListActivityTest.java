/*
 * Drives the device picker through Robolectric's Bluetooth shadows. The first test seeds two
 * bonded devices and checks that tapping a row returns that device's address. The second starts
 * with none bonded and checks that the placeholder row picks nothing. It then scans and sends
 * found and finished broadcasts, and checks the new-devices list and the title. Rows are read as
 * name, newline, address.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceListActivityTest {
  /**
   * Makes a shadow device from an address and a name; the row text checked below is built from
   * both.
   */
  static BluetoothDevice device(String address, String name) {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    return device;
  }

  static void click(ListView list, int position) {
    // Lays out the rows so that getChildAt has a view to hand to performItemClick.
    shadowOf(list).populateItems();
    list.performItemClick(list.getChildAt(position), position, position);
  }

  @Test
  public void listsPairedDevicesAndReturnsThePickedAddress() {
    // A LinkedHashSet keeps insertion order, so Right is expected as the row at position 1.
    Set<BluetoothDevice> paired = new LinkedHashSet<>();
    paired.add(device("00:11:22:33:44:55", "Left"));
    paired.add(device("66:77:88:99:AA:BB", "Right"));
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
    BluetoothDeviceListActivity activity = Robolectric.setupActivity(BluetoothDeviceListActivity.class);

    ListView list = activity.findViewById(R.id.paired_devices);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.title_paired_devices).getVisibility());
    // The result extra carries only the address part of the row.
    assertEquals("Right\n66:77:88:99:AA:BB", list.getAdapter().getItem(1));
    click(list, 1);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("66:77:88:99:AA:BB", shadowOf(activity).getResultIntent().getStringExtra("device_address"));
  }

  @Test
  public void scanListsNewDevicesAndNoDeviceRowPicksNothing() {
    BluetoothDeviceListActivity activity = Robolectric.setupActivity(BluetoothDeviceListActivity.class);
    ListView paired = activity.findViewById(R.id.paired_devices);
    // With nothing bonded the list holds one placeholder row, and clicking it must leave the
    // activity open.
    assertEquals(activity.getString(R.string.none_paired), paired.getAdapter().getItem(0));
    click(paired, 0);
    assertFalse(activity.isFinishing());

    // Scanning sets the adapter discovering and hides the scan button.
    activity.findViewById(R.id.button_scan).performClick();
    assertTrue(activity.bluetoothAdapter.isDiscovering());
    assertEquals(View.GONE, activity.findViewById(R.id.button_scan).getVisibility());
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:55", "Peer")));
    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    // Idling the main looper runs the queued work; the found list and the title are read only
    // after that.
    shadowOf(Looper.getMainLooper()).idle();

    ListView found = activity.findViewById(R.id.new_devices);
    assertEquals(1, found.getAdapter().getCount());
    assertEquals("Peer\n00:11:22:33:44:55", found.getAdapter().getItem(0));
    // After discovery finishes, the title becomes the select-device prompt.
    assertEquals(activity.getString(R.string.select_device), activity.getTitle().toString());
  }
}
