/*
 * Stand-in for the scale maker's BLE library (com.lefuc.es.ble), which no registry serves: a small
 * working replacement that scans through Android's own Bluetooth API and reports to the app's
 * handler with the app's message codes.
 */
package com.lefuc.es.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import quarero.redo.ble8.readwrite2.LefuBluetoothController;

public class BlueSingleton implements BluetoothAdapter.LeScanCallback {

    private static BlueSingleton instance;

    private Handler mHandler;
    private boolean mConnected;
    private boolean mScanning;

    /**
     * One instance; it reports to the handler given last.
     */
    public static BlueSingleton getInstance(Handler handler) {
        if (instance == null) {
            instance = new BlueSingleton();
        }
        instance.mHandler = handler;
        return instance;
    }

    public boolean getmConnected() {
        return mConnected;
    }

    public void setmConnected(boolean connected) {
        mConnected = connected;
    }

    public boolean getmScanning() {
        return mScanning;
    }

    /**
     * Starts or stops an LE scan on the device's adapter. The connection is the caller's service
     * connection; scanning does not need it.
     */
    public void scanLeDevice(boolean enable, Context context, ServiceConnection connection) {
        BluetoothAdapter adapter = ((BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mScanning = enable;
        if (enable) {
            adapter.startLeScan(this);
            mHandler.sendEmptyMessage(LefuBluetoothController.ACTION_START_SCAN);
        } else {
            adapter.stopLeScan(this);
            mHandler.sendEmptyMessage(LefuBluetoothController.ACTION_STOP_SCAN);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Bundle data = new Bundle();
        data.putParcelable("device", device);
        data.putInt("rssi", rssi);
        data.putByteArray("scanRecord", scanRecord);
        Message msg = mHandler.obtainMessage(LefuBluetoothController.ACTION_ON_LE_SCAN);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
}
