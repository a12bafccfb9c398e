/*
 * On create it marks the result cancelled, lists the bonded devices, registers a receiver for
 * ACTION_FOUND and starts discovery; found devices go through the same addDevice path. onDestroy
 * stops discovery and unregisters the receiver, and a tap reads the address back out of the row
 * text.
 */
package com.galrabex.android.traftermab;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those a scan finds. A tap returns the device's address under
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends ListActivity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> devices;

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so leaving without a tap, as with Back, returns RESULT_CANCELED and no
        // address.
        setResult(RESULT_CANCELED);
        devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(devices);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        bluetoothAdapter.startDiscovery();
    }

    /** Each row is the name, a line break and the address. */
    private void addDevice(BluetoothDevice device) {
        String row = device.getName() + "\n" + device.getAddress();
        // Discovery can report a device more than once, and a bonded device may also be found;
        // getPosition compares whole row strings, so a name and address already listed is skipped.
        if (devices.getPosition(row) < 0) {
            devices.add(row);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(foundReceiver);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String row = devices.getItem(position);
        Intent result = new Intent();
        // The address follows the last line break, so a line break inside the name does not change
        // it; a row "Name\nADDR" yields "ADDR".
        result.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.lastIndexOf('\n') + 1));
        setResult(RESULT_OK, result);
        finish();
    }
}
