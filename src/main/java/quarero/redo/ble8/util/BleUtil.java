/*
 * Two static lookups on an Android Context: whether the package manager reports the Bluetooth LE
 * system feature, and the BluetoothManager taken from the Bluetooth system service.
 */
package quarero.redo.ble8.util;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtil {

    public static boolean isBLESupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
