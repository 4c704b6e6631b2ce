/*
 * Shows scanned Bluetooth devices in a list, strongest signal first, and marks the device held in
 * mDevice as connected. update adds a device the first time its address is seen, re-sorts the
 * whole list by RSSI, and then asks the view to redraw. getView renders each row's name,
 * colon-free MAC and RSSI.
 */
package quarero.redo.ble8.readwrite2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quarero.redo.ble8.util.ScannedDevice;

public class DeviceAdapter extends ArrayAdapter<ScannedDevice> {
    private static final String PREFIX_RSSI = "RSSI:";
    private LayoutInflater mInflater;
    private int mResId;
    public List<ScannedDevice> mList;
    /**
     * Set from outside; the row whose address matches it is drawn with red text on a grey
     * background and a connected suffix.
     */
    public BluetoothDevice mDevice;

    public DeviceAdapter(Context context, int resource, List<ScannedDevice> objects) {
        super(context, resource, objects);
        mResId = resource;
        mList = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScannedDevice item = getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(mResId, null);
        }
        // 设置标题
        TextView tv = convertView.findViewById(R.id.txt_Name);
        if (mDevice != null && mDevice.getAddress().equals(item.getDevice().getAddress())) {
            tv.setText(item.getDisplayName() + "(已连接)");
            tv.setTextColor(Color.RED);
            convertView.setBackgroundColor(Color.rgb(222, 222, 222));
        } else {
            tv.setText(item.getDisplayName());
            tv.setTextColor(Color.BLACK);
            convertView.setBackgroundColor(Color.WHITE);
        }
        // 设置地址
        tv = convertView.findViewById(R.id.txt_Address);
        String deviceMac = item.getDevice().getAddress();
        // For example AA:BB:CC:DD:EE:FF is shown as mac:AABBCCDDEEFF.
        deviceMac = deviceMac.replace(":", "");
        tv.setText("mac:" + deviceMac);

        // 设置RSSI
        tv = convertView.findViewById(R.id.txt_Rssi);
        tv.setText(PREFIX_RSSI + Integer.toString(item.getRssi()));
        return convertView;
    }

    /**
     * A device already in the list keeps the RSSI it was first seen with, because only addresses
     * not yet listed are stored.
     */
    public void update(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null || device.getAddress() == null) {
            return;
        }
        // 如果既存のリストに見つからなかったらリストに追加
        boolean contains = false;
        // Matching is by address string, so repeated scan results for the same device add no
        // duplicates.
        for (ScannedDevice data : mList) {
            if (device.getAddress().equals(data.getDevice().getAddress())) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            mList.add(new ScannedDevice(device, rssi));
            // RSSIの降順でソート
            List<ScannedDevice> tempList = new ArrayList<ScannedDevice>();
            for (int i = 0; i < mList.size(); i++) {
                boolean isAdd = false;
                ScannedDevice device1 = mList.get(i);
                for (int j = 0; j < tempList.size(); j++) {
                    ScannedDevice device2 = tempList.get(j);
                    if (device1.getRssi() > device2.getRssi()) {
                        tempList.add(j, device1);
                        isAdd = true;
                        break;
                    }
                }
                if (!isAdd) {
                    tempList.add(device1);
                }
            }
            // The result is copied back into the same list object rather than assigning a new one,
            // because ArrayAdapter holds that list from the constructor and reads it.
            mList.clear();
            mList.addAll(tempList);
        }
        // Called even when the device was already listed, so each scan result redraws the rows,
        // including a change of mDevice.
        notifyDataSetChanged();
    }
}
