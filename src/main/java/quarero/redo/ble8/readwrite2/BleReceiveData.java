/*
 * Bundles one received Receive item with a string array and the Bluetooth device it came with, in
 * public fields.
 */
package quarero.redo.ble8.readwrite2;

import android.bluetooth.BluetoothDevice;

public class BleReceiveData {

    public Receive receive;
    public String[] rec;
    public BluetoothDevice device;

    public BleReceiveData(Receive receive, String[] rec, BluetoothDevice device) {
        this.receive = receive;
        this.rec = rec;
        this.device = device;
    }
}
