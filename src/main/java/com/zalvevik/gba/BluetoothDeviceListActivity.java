package com.zalvevik.gba;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Set;

import unnamed.ActionClickListener;
import unnamed.DeviceClickListener;
import unnamed.DiscoveryReceiver;

/**
 * Lets the user pick a Bluetooth device from the paired list or the newly discovered list. Clicks
 * on either list go to the same deviceClickListener.
 */
public class BluetoothDeviceListActivity extends Activity {
	public static final int NO_RESULT = 0;

	public final DeviceClickListener deviceClickListener = new DeviceClickListener(this, 1);
	public final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(this, 1);
	public BluetoothAdapter bluetoothAdapter;
	public ArrayAdapter newDevicesAdapter;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bluetooth_device_list);		
		// 0 equals RESULT_CANCELED, so leaving without a pick reports a cancel unless something
		// later sets another result.
		setResult(NO_RESULT);
		
		findViewById(R.id.button_scan).setOnClickListener(new ActionClickListener(this, 0));

		// To list the pre-paired and the newly discovered devices
		ArrayAdapter pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);
		newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);

		// Register for selection events on both device lists
		((ListView)findViewById(R.id.paired_devices)).setAdapter(pairedDevicesAdapter);
		((ListView)findViewById(R.id.paired_devices)).setOnItemClickListener(deviceClickListener);
		((ListView)findViewById(R.id.new_devices)).setAdapter(newDevicesAdapter);
		((ListView)findViewById(R.id.new_devices)).setOnItemClickListener(deviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered for both actions. The single unregisterReceiver in
		// onDestroy removes both registrations.
		registerReceiver(discoveryReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(discoveryReceiver, filter);

		// Get the local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		// If there are paired devices, add each one to the ArrayAdapter
		if (pairedDevices.size() > 0) {
			// The paired-devices title is shown only when at least one bonded device exists.
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				// Each row holds the name, a newline and then the address, so the address sits on
				// the second line.
				pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			// With nothing paired, a placeholder string takes the only row of the same adapter.
			String noDevices = getResources().getText(R.string.none_paired).toString();
			pairedDevicesAdapter.add(noDevices);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Discovery is adapter-wide and keeps scanning after this screen is gone unless it is
		// cancelled here.
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		unregisterReceiver(discoveryReceiver);
	}	
}
