/*
 * Robolectric tests of the scan screen. They cover its startup layout, the Bluetooth-off and
 * unsupported paths, listing and sorting scanned scales under the name and MAC filters, the
 * refresh button and pull-to-refresh with auto-connect. Each test starts from a new process state
 * through ScaleHost; scales appear only when advertise is called while a scan is running.
 */
package quarero.redo.ble8.readwrite2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarero.redo.ble8.readwrite2.ScaleHost.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import quarero.redo.ble8.util.SettingUtil;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void startShowsTheScanScreen() throws Exception {
        ScanActivity activity = start();
        // The visible labels in screen order, ending with the scan menu item and with the header's
        // pull-down text among them.
        assertEquals("设置 连接 发送 关机 刷新 下拉刷新 清除 体脂秤 扫描 ",
                text(activity.getWindow().getDecorView()));
        // Before any scan the device list holds only the header row.
        assertEquals(Arrays.asList("下拉刷新"), rows((ListView) activity.findViewById(R.id.listview_device)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOn() throws Exception {
        newProcess();
        phone();
        // Bluetooth is switched off after phone() turned it on, so at startup the screen requests
        // ACTION_REQUEST_ENABLE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void withoutBleOrAdapterTheScreenCloses() throws Exception {
        newProcess();
        // Without phone() the BLE feature is missing, so the screen shows a toast and finishes.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.ble_not_supported)));
        assertTrue(activity.isFinishing());

        newProcess();
        phone();
        // Here BLE is reported but there is no adapter, which takes the second failure path.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.bt_unavailable)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsScalesStrongestFirstUntilStopped() throws Exception {
        ScanActivity activity = start();
        ListView devices = activity.findViewById(R.id.listview_device);
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        idle();
        // While scanning, the menu item reads 停止.
        assertTrue(text(activity.getWindow().getDecorView()).endsWith("停止 "));
        advertise("AA:BB:CC:DD:EE:01", "Electronic Scale", -70);
        // The name check ignores case, so the upper-case name is listed, while Kitchen Scale is
        // left out even though it is the strongest.
        advertise("AA:BB:CC:DD:EE:02", "ELECTRONIC SCALE", -40);
        advertise("AA:BB:CC:DD:EE:03", "Kitchen Scale", -30);
        // a scale already listed keeps its row and RSSI
        advertise("AA:BB:CC:DD:EE:01", "Electronic Scale", -20);
        idle();
        // After the header, the -40 scale comes before the -70 one; the later -20 advertisement
        // changed neither its row nor its RSSI.
        assertEquals(Arrays.asList("下拉刷新", "ELECTRONIC SCALE mac:AABBCCDDEE02 RSSI:-40",
                "Electronic Scale mac:AABBCCDDEE01 RSSI:-70"), rows(devices));

        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        idle();
        // Stopping removes every registered LE scan callback.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(text(activity.getWindow().getDecorView()).endsWith("扫描 "));
    }

    @Test
    public void theMacFilterTakesTheAddressWithOrWithoutColons() throws Exception {
        ScanActivity activity = start();
        ListView devices = activity.findViewById(R.id.listview_device);
        ((EditText) activity.findViewById(R.id.etMacAddress)).setText(" AA:BB:CC:DD:EE:02 ");
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        advertise("AA:BB:CC:DD:EE:01", "Electronic Scale", -40);
        advertise("AA:BB:CC:DD:EE:02", "Electronic Scale", -70);
        idle();
        assertEquals(2, rows(devices).size());
        assertTrue(rows(devices).get(1).contains("mac:AABBCCDDEE02"));
    }

    @Test
    public void theControllersOwnScanUsesTheSameFilterUntilStopped() throws Exception {
        ScanActivity activity = start();
        ListView devices = activity.findViewById(R.id.listview_device);
        ((EditText) activity.findViewById(R.id.etMacAddress)).setText("AABBCCDDEE02");
        controller().startScan();
        advertise("AA:BB:CC:DD:EE:01", "Electronic Scale", -40);
        // The right address with a different name is dropped; the same address with a lower-case
        // matching name is then listed at its new RSSI.
        advertise("AA:BB:CC:DD:EE:02", "Kitchen Scale", -50);
        advertise("AA:BB:CC:DD:EE:02", "electronic scale", -60);
        idle();
        assertEquals(Arrays.asList("下拉刷新", "electronic scale mac:AABBCCDDEE02 RSSI:-60"), rows(devices));
        // The controller's scan ends with stopScan, even when it is passed null.
        controller().stopScan(null);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void refreshKeepsTheConnectedScaleAndScansTwoSeconds() throws Exception {
        ScanActivity activity = start();
        ListView devices = activity.findViewById(R.id.listview_device);
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        advertise("AA:BB:CC:DD:EE:01", "Electronic Scale", -70);
        advertise("AA:BB:CC:DD:EE:02", "Electronic Scale", -40);
        idle();
        // No row was tapped, and Connect reaches the -40 scale, which is listed first.
        activity.findViewById(R.id.btnConnect).performClick();
        BluetoothGatt gatt = shadowOf(scale("AA:BB:CC:DD:EE:02", "Electronic Scale")).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:02");
        idle();

        activity.findViewById(R.id.btnRefresh).performClick();
        // Refresh shows a dialog and drops every row except the connected scale: only the header
        // and EE:02 remain.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, rows(devices).size());
        assertTrue(rows(devices).get(1).contains("(已连接) mac:AABBCCDDEE02"));
        // After two seconds the dialog closes, the scan stops, and the header adds the refresh
        // time 刚刚.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals("下拉刷新  刚刚", rows(devices).get(0));
    }

    @Test
    public void pullingDownRefreshesAndAutoConnectsToTheStrongestScale() throws Exception {
        ScanActivity activity = start();
        new SettingUtil(activity).setAuto(true);
        ListView devices = activity.findViewById(R.id.listview_device);
        long now = SystemClock.uptimeMillis();
        // A move from y 10 to y 300 pulls 290 px down at the list's top, which passes the 60 dp
        // pull distance at any density below about 4.8.
        devices.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        devices.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300, 0));
        devices.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 300, 0));
        // These advertisements reach the scan that the pull started, while the header shows the
        // refreshing text.
        advertise("AA:BB:CC:DD:EE:01", "Electronic Scale", -70);
        advertise("AA:BB:CC:DD:EE:02", "Electronic Scale", -40);
        assertEquals("正在刷新…", rows(devices).get(0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("下拉刷新  刚刚", rows(devices).get(0));
        // With auto on, the end of the two-second scan opens exactly one gatt, to the strongest
        // scale at -40.
        assertEquals(1, shadowOf(scale("AA:BB:CC:DD:EE:02", "Electronic Scale")).getBluetoothGatts().size());
    }
}
