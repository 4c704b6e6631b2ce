/*
 * Robolectric tests that drive the scan screen and LefuBluetoothController against a scale
 * simulated through ScaleHost. Each test starts a fresh process and screen, scans and lists the
 * scale, then connects either by tapping its row or with the Connect button. It then plays GATT
 * notifications or RFCOMM bytes into the app and checks the list rows, dialogs, bytes written to
 * fff1 and service unbinds. The fields are filled by listScale, and the connect helpers depend on
 * it having run first.
 */
package quarero.redo.ble8.readwrite2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarero.redo.ble8.readwrite2.ScaleHost.*;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothSocket;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lefuc.es.ble.BlueSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import quarero.redo.ble8.util.SettingUtil;

@RunWith(RobolectricTestRunner.class)
public class ScaleConnectionTest {
    /**
     * In list rows this address appears without colons, as AABBCCDDEE01.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    // A fat scale's frame: 70.0 kg, fat 20.0, bone 2.5 kg, muscle 40.0, visceral fat 5, water 55.0, BMR 1500.
    private static final String FRAME = "cf009eaf02bc00c819019005022605dc";
    /**
     * The dialog items expected for FRAME. Bone is shown as a share of weight: 2.5 kg over 70 kg
     * is 3.57, shown as 3.6%.
     */
    private static final String VALUES =
            "[体重:70Kg, 骨骼:3.6%, 脂肪:20%, 肌肉:40%, 水分:55%, 内脏脂肪:5, BMR:1500kcal]";

    private ScanActivity activity;
    private BluetoothDevice scale;
    private ListView devices, data;

    /**
     * Starts a fresh screen, presses the scan menu item and advertises the scale at -50. The scale
     * becomes list row 1 because row 0 is the pull-to-refresh header.
     */
    private void listScale() throws Exception {
        activity = start();
        devices = activity.findViewById(R.id.listview_device);
        data = activity.findViewById(R.id.listview);
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        scale = advertise(ADDRESS, "Electronic Scale", -50);
        idle();
    }

    /**
     * Goes through the fff0 service, so it works only on a gatt that has had service() added.
     */
    private BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID uuid) {
        return gatt.getService(FFF0).getCharacteristic(uuid);
    }

    /**
     * True only when the app has written exactly the enable-notification value into fff4's
     * configuration descriptor.
     */
    private boolean notifying(BluetoothGatt gatt) {
        BluetoothGattDescriptor config = characteristic(gatt, FFF4).getDescriptor(CONFIG);
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    /**
     * Taps the scale's row; the scale connects and offers its service.
     */
    private BluetoothGatt connectByTap() throws Exception {
        listScale();
        ((EditText) activity.findViewById(R.id.etSendData)).setText("FE 01 00 02 AA 19 01 B1 ");
        // Position 1 rather than 0 skips the header row.
        tap(devices, 1);
        idle();
        // The first gatt the app opened to this scale after the tap.
        BluetoothGatt gatt = shadowOf(scale).getBluetoothGatts().get(0);
        // The service is added before the connection is reported, so the app's service discovery
        // finds fff1 and fff4.
        shadowOf(gatt).addDiscoverableService(service());
        shadowOf(gatt).notifyConnection(ADDRESS);
        // The app enables notifications in its own time, so the main looper is polled until the
        // descriptor shows it.
        waitFor(() -> notifying(gatt));
        return gatt;
    }

    /**
     * Plays a notification by calling the app's own gatt callback with fff4 holding the new value,
     * then runs the main looper so the UI updates.
     */
    private void notify(BluetoothGatt gatt, byte[] value) {
        BluetoothGattCharacteristic fff4 = characteristic(gatt, FFF4);
        fff4.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff4);
        idle();
    }

    /**
     * How often the controller has unbound its service.
     */
    private int unbinds() {
        // Counts how many times the controller's ServiceConnection appears among unbound
        // connections. A count of 2 would mean a double unbind.
        return Collections.frequency(shadowOf(RuntimeEnvironment.getApplication())
                .getUnboundServiceConnections(), controller().mServiceConnection);
    }

    /**
     * Reads 断开 while connected and 连接 otherwise.
     */
    private String button() {
        return ((TextView) activity.findViewById(R.id.btnConnect)).getText().toString();
    }

    /**
     * Connecting marks the row with (已连接) in red and writes the send field's packet to fff1.
     */
    @Test
    public void tappingAScaleConnectsAndSendsTheSettingsPacket() throws Exception {
        BluetoothGatt gatt = connectByTap();
        assertEquals("断开", button());
        assertEquals("Electronic Scale(已连接) mac:AABBCCDDEE01 RSSI:-50", rows(devices).get(1));
        TextView name = devices.getAdapter().getView(1, null, devices).findViewById(R.id.txt_Name);
        assertEquals(Color.RED, name.getCurrentTextColor());
        assertArrayEquals(new byte[] {(byte) 0xFE, 1, 0, 2, (byte) 0xAA, 0x19, 1, (byte) 0xB1},
                characteristic(gatt, FFF1).getValue());
    }

    /**
     * Parses two hex digits per byte and ignores a trailing odd digit. For example, "fe01" gives
     * {-2, 1}, since 0xfe overflows into a negative byte.
     */
    private byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The first full frame lists its hex text, opens the values dialog and makes the controller
     * unbind once. Later frames keep adding rows whether or not a dialog opens.
     */
    @Test
    public void aMeasurementAddsARowAndShowsItsValuesOncePerConnection() throws Exception {
        BluetoothGatt gatt = connectByTap();
        notify(gatt, bytes(FRAME));
        assertEquals(FRAME, rows(data).get(0).split(" ")[0]);
        assertEquals("信息 " + VALUES, dialog());
        assertEquals(1, unbinds());

        // the next frame opens a dialog only once 确认 is pressed; fd33 and short frames carry no values
        notify(gatt, bytes("cf009eaf02bc"));
        assertEquals(2, rows(data).size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        notify(gatt, bytes("fd3300000000000000000000000000000033"));
        assertEquals("信息", dialog());
        assertEquals(3, rows(data).size());
    }

    @Test
    public void powerOffWritesItsFrameAndEndsTheConnection() throws Exception {
        BluetoothGatt gatt = connectByTap();
        activity.findViewById(R.id.btnPowerOff).performClick();
        idle();
        assertArrayEquals(bytes("fd35000000000035"), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("连接", button());
        assertEquals(1, unbinds());
    }

    @Test
    public void powerOffAfterTheScaleDisconnectedUnbindsOnlyOnce() throws Exception {
        // as on a phone: unbinding does not call onServiceDisconnected
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // The scale disconnects first, so the later power off must not unbind a second time.
        shadowOf(connectByTap()).notifyDisconnection(ADDRESS);
        idle();
        activity.findViewById(R.id.btnPowerOff).performClick();
        idle();
        assertEquals(1, unbinds());
    }

    /**
     * A phone whose RFCOMM sockets cannot be made, as with Bluetooth turning off.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowDeviceWithoutRfcomm extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("no RFCOMM socket");
        }
    }

    /**
     * Checks that a values dialog closed with back, or replaced by the connection-failure dialog,
     * does not block the next frame's dialog.
     */
    @Test
    @Config(shadows = ShadowDeviceWithoutRfcomm.class)
    public void aResultDialogClosedByBackOrByAFailedConnectionLetsTheNextOneOpen() throws Exception {
        BluetoothGatt gatt = connectByTap();
        notify(gatt, bytes(FRAME));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.onBackPressed();
        idle();
        notify(gatt, bytes(FRAME));
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());

        controller().bindToDevice(scale);
        idle();
        assertEquals("连接不成功", dialog());
        notify(gatt, bytes(FRAME));
        assertEquals("信息 " + VALUES, dialog());
    }

    /**
     * Connects the scale tapped last with the Connect button.
     */
    private BluetoothGatt connectByButton() throws Exception {
        listScale();
        BluetoothDevice second = advertise("AA:BB:CC:DD:EE:02", "Electronic Scale", -80);
        idle();
        SettingUtil settings = new SettingUtil(activity);
        // A birth date on January 1st, 25 years back, makes the stored age read 25 for the current
        // year.
        settings.setAge((Calendar.getInstance().get(Calendar.YEAR) - 25) + "-01-01");
        settings.setHeight(170);
        settings.setLevel(2);
        // Tapping row 2 only selects the second scale. The Connect button then connects that
        // selection.
        tap(devices, 2);
        activity.findViewById(R.id.btnConnect).performClick();
        BluetoothGatt gatt = shadowOf(second).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service());
        shadowOf(gatt).notifyConnection(second.getAddress());
        idle();
        return gatt;
    }

    /**
     * Checks that a button connection also writes the settings packet and enables notifications,
     * and that a second press disconnects and removes the (已连接) marker.
     */
    @Test
    public void theConnectButtonConnectsDirectlyAndDisconnects() throws Exception {
        BluetoothGatt gatt = connectByButton();
        assertEquals("断开", button());
        assertTrue(rows(devices).get(2).startsWith("Electronic Scale(已连接) mac:AABBCCDDEE02"));
        assertArrayEquals(bytes("fe010002aa1901b1"), characteristic(gatt, FFF1).getValue());
        assertTrue(notifying(gatt));
        notify(gatt, bytes("fd31000000000031"));
        assertEquals("fd31000000000031", rows(data).get(0).split(" ")[0]);

        activity.findViewById(R.id.btnConnect).performClick();
        assertEquals("连接", button());
        assertEquals("Electronic Scale mac:AABBCCDDEE02 RSSI:-80", rows(devices).get(2));
    }

    @Test
    public void sendWritesTheSendFieldsHex() throws Exception {
        BluetoothGatt gatt = connectByButton();
        ((EditText) activity.findViewById(R.id.etSendData)).setText("FD 31 00 00 00 00 00 31 ");
        // Clearing the descriptor first means the later notifying check can pass only on a fresh
        // write by the app.
        characteristic(gatt, FFF4).getDescriptor(CONFIG).setValue(null);
        activity.findViewById(R.id.btnSend).performClick();
        assertArrayEquals(bytes("fd31000000000031"), characteristic(gatt, FFF1).getValue());
        // the scale acknowledged the write: the app then enables notifications again
        assertTrue(notifying(gatt));
    }

    @Test
    public void tappingADataRowShowsItsValues() throws Exception {
        notify(connectByButton(), bytes(FRAME));
        // The data list has no header, so position 0 is the first frame.
        tap(data, 0);
        assertEquals("信息 " + VALUES, dialog());
    }

    @Test
    public void clearEmptiesTheDataList() throws Exception {
        notify(connectByButton(), bytes(FRAME));
        activity.findViewById(R.id.tvClearData).performClick();
        assertEquals(0, data.getAdapter().getCount());
    }

    @Test
    public void bindToDeviceReadsFramesOverRfcommAndPassesARepeatOnlyAfterItsWait() throws Exception {
        listScale();
        controller().bindToDevice(scale);
        idle();
        assertEquals("断开", button());
        BluetoothSocket socket = scale.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream fromScale = shadowOf(socket).getInputStreamFeeder();
        fromScale.write(bytes(FRAME));
        waitFor(() -> data.getAdapter().getCount() == 1);
        assertEquals("信息 " + VALUES, dialog());

        // The same frame sent again right away is held back: after 300 ms of real time and a
        // looper run, the list still has one row.
        fromScale.write(bytes(FRAME));
        Thread.sleep(300);
        idle();
        assertEquals(1, data.getAdapter().getCount());
        // Moving the clock 3 s forward passes the wait, so the third copy adds a second row.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        fromScale.write(bytes(FRAME));
        waitFor(() -> data.getAdapter().getCount() == 2);
        assertEquals(2, data.getAdapter().getCount());
    }

    @Test
    public void theControllerScansWithTheSingletonItIsGiven() throws Exception {
        newProcess();
        phone();
        // created, not resumed: the controller has no singleton of its own yet
        Robolectric.buildActivity(ScanActivity.class).create();
        BlueSingleton singleton = BlueSingleton.getInstance(new Handler(Looper.getMainLooper()));
        controller().setBlueSingleton(singleton);
        controller().scanLeDevice(true);
        assertTrue(singleton.getmScanning());
    }

    @Test
    public void parseStepsTheWeightByScaleTypeAndGivesBoneAsAShareOfIt() throws Exception {
        newProcess();
        LefuBluetoothController controller = LefuBluetoothController.getInstance(
                RuntimeEnvironment.getApplication(), null, null, null);
        String[] baby = controller.parse("cb009eaf1b5800c819019005022605dc");
        assertEquals("体重:70Kg 骨骼:3.6%", baby[0] + " " + baby[1]);
        String[] kitchen = controller.parse("ca009eaf03e800c819019005022605dc");
        assertEquals("体重:1Kg 骨骼:250%", kitchen[0] + " " + kitchen[1]);
        // a high weight byte of 0x80 or more reads negative and is shown positive
        assertEquals("体重:3276.8Kg", controller.parse("cf009eaf800000c819019005022605dc")[0]);
    }

    @Test
    public void bondingAndHexHelpers() throws Exception {
        BluetoothDevice device = scale(ADDRESS, "Electronic Scale");
        // The shadow is told bonding succeeds, so createBond returns true.
        shadowOf(device).setCreatedBond(true);
        assertTrue(ScanActivity.createBond(BluetoothDevice.class, device));
        ScanActivity.autoBond(BluetoothDevice.class, device, "0000");
        assertArrayEquals("0000".getBytes(), shadowOf(device).getPin());
        // Each byte becomes two upper-case hex digits and a blank, and an empty array gives null
        // rather than an empty string.
        assertEquals("0A FE ", ScanActivity.bytesToHexString(new byte[] {0x0A, -2}));
        assertNull(ScanActivity.bytesToHexString(new byte[0]));
    }
}
