/*
 * Static helpers shared by the tests. They set up a phone with BLE, reset the app's static state,
 * start the scan screen, run the main looper and read views and dialogs as plain text. They also
 * play a scale that advertises to the running LE scan and offers the fff0 service. start calls
 * newProcess and phone itself; a test building the activity by hand must call them first, in that
 * order.
 */
package quarero.redo.ble8.readwrite2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lefuc.es.ble.BlueSingleton;
import com.lefuc.es.ble.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the app in Robolectric (the phone and its Bluetooth stack), and a scale
 * played through Robolectric's Bluetooth shadows.
 */
public class ScaleHost {
    /**
     * The scale's service (fff0), its write characteristic (fff1), its notify characteristic
     * (fff4) and 2902, the standard client characteristic configuration descriptor.
     */
    static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID FFF4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A phone with BLE and Bluetooth on, the library's service bindable and a notification sound.
     */
    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Set after the feature so the scan screen finds both BLE support and a switched-on
        // adapter; a test can clear either one afterwards.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Binding to the library's service then hands the app this real service's binder, so the
        // app's own connection logic runs.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        // Registers media info for the default notification sound, so a MediaPlayer set to that
        // sound has data to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Clears what the app keeps in static fields, as a new process would.
     */
    static void newProcess() throws Exception {
        // These statics would otherwise carry a controller, a receiver flag and a singleton from
        // one test into the next.
        setStatic(LefuBluetoothController.class, "mLefuBluetoothController", null);
        setStatic(LefuBluetoothController.class, "receiverReleased", true);
        setStatic(BlueSingleton.class, "instance", null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The field is static, so null is passed as the target object.
        f.set(null, value);
    }

    /**
     * The scan screen as the launcher starts it, on that phone in a new process.
     */
    static ScanActivity start() throws Exception {
        newProcess();
        phone();
        // setup() runs the activity through create, start and resume; idle then runs what those
        // steps posted.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        idle();
        return activity;
    }

    static LefuBluetoothController controller() {
        // Returns the controller the screen already created; the null arguments supply no context
        // of their own.
        return LefuBluetoothController.getInstance(null, null, null, null);
    }

    static void idle() {
        // Runs every message due now on the main looper without moving the clock; delayed work
        // waits for an explicit time advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for what the app does on its own threads.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 100 times at 50 ms, about 5 s in all. It returns even if the condition never
        // held, so the caller's assertions report the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    /**
     * The visible texts under a view, in screen order, joined by blanks.
     */
    static String text(View view) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Every non-empty text is followed by one blank, in depth-first order, which is why
        // expected screen texts end with a space.
        String text = view instanceof TextView && ((TextView) view).length() > 0
                ? ((TextView) view).getText() + " " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /**
     * The rows of a list as its adapter draws them, the header included.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh from the adapter with no view to reuse. trim removes the
            // final blank, so a row reads like "Electronic Scale mac:AABBCCDDEE01 RSSI:-50".
            rows.add(text(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    static void tap(ListView list, int position) {
        // The position also serves as the row id, and the clicked view is a freshly built row that
        // is not attached to the list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The title and items of the dialog shown last.
     */
    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items are added only when the dialog has a list, so a plain dialog yields just its
        // title, for example "信息".
        return shadowOf(dialog).getTitle()
                + (dialog.getListView() == null ? "" : " " + Arrays.toString(shadowOf(dialog).getItems()));
    }

    /**
     * The scale with this address and name advertises to the running LE scan.
     */
    static BluetoothDevice advertise(String address, String name, int rssi) {
        BluetoothDevice device = scale(address, name);
        // Delivers the advertisement through the one registered LE scan callback, so a scan must
        // already be running.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, rssi, new byte[0]);
        return device;
    }

    static BluetoothDevice scale(String address, String name) {
        // The tests ask for the same address again later to reach the gatts the app opened,
        // relying on the adapter handing back that device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * The scale's service: fff1 to write to, fff4 that notifies, with its configuration descriptor.
     */
    static BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(FFF1,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic fff4 = new BluetoothGattCharacteristic(FFF4,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor is writable so the app can switch on fff4 notifications, which is what
        // notifying checks.
        fff4.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(fff4);
        return service;
    }
}
