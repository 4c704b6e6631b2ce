/*
 * Pairs a Bluetooth device found by a scan with the RSSI it was seen at, both fixed at
 * construction, and builds a label for showing it in a list.
 */
package quarero.redo.ble8.util;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan with the signal strength it was found at.
 */
public class ScannedDevice {
    private BluetoothDevice device;
    private int rssi;

    public ScannedDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * The device's name, or its address where it has none.
     */
    public String getDisplayName() {
        String name = device.getName();
        // Both a null name and an empty one fall back to the address, so a nameless device is
        // still told apart by its MAC.
        return name == null || name.length() == 0 ? device.getAddress() : name;
    }
}
