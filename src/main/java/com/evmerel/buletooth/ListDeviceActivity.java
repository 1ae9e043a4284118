/*
 * Lists every bonded device of the default adapter, one row each, and hands the tapped row's text
 * back to the caller with RESULT_OK before finishing. Only bonded devices appear, since no
 * discovery is run, and an empty bonded set gives an empty list. The returned text carries the
 * address after the newline, as in "Tracker\n00:11:22:33:44:55".
 */
package com.evmerel.buletooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The device picker that MainActivity starts for a result: one row per paired device, as
 * "name\naddress". A tap hands that text back in the DEVICE_NAME extra.
 */
public class ListDeviceActivity extends AppCompatActivity {
    ArrayAdapter<String> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_device);
        devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Rows follow the iteration order of the adapter's bonded set; the test uses a
        // LinkedHashSet to fix that order.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(device.getName() + "\n" + device.getAddress());
        }
        ListView list = findViewById(R.id.devices);
        list.setAdapter(devices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(MainActivity.DEVICE_NAME, devices.getItem(position));
                // Leaving without a tap sets no result, so the caller gets RESULT_CANCELED.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
