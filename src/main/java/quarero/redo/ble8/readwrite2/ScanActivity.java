/*
 * Finds weighing scales over Bluetooth LE, connects to one, sends it an 8-byte settings packet and
 * lists the frames it sends back. Two connection paths share the device list.
 * LefuBluetoothController scans and connects, reporting through mHandler messages, while the
 * connect and send buttons drive a direct GATT link whose events arrive in mGattcallback. Both
 * paths record the connected device in mDevice or mDeviceAdapter.mDevice, and the list and the
 * connect button label follow that. The settings packet is rebuilt from SettingUtil at start
 * (except on first run), after SettingActivity returns OK, and once services are discovered.
 * Received frames go to dataList newest first, and tapping one shows the controller's parse of it.
 */
package quarero.redo.ble8.readwrite2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import quarero.redo.ble8.util.BleUtil;
import quarero.redo.ble8.util.ScannedDevice;
import quarero.redo.ble8.util.SettingUtil;
import quarero.redo.ble8.widget.XListView;

@SuppressLint("NewApi")
public class ScanActivity extends Activity implements BluetoothAdapter.LeScanCallback,LefuBluetoothController.CommandObtain{
	private String TAG = "ScanActivity";
	private boolean bluetooth4 = true;
	private BluetoothAdapter mBTAdapter;
	private DeviceAdapter mDeviceAdapter;
	private boolean mIsScanning;
	private Button setting;
	private Button connectButton;
	private Button btnSend;
	private Button btnPowerOff;
	private Button btnRefresh;
	private TextView tvRefresh;
	private TextView tvClear;
	private EditText etSendData;
	private EditText etMacAddress;

	private String sendData;
	/**
	 * Device of the direct GATT link, set on STATE_CONNECTED and cleared on STATE_DISCONNECTED.
	 * While it is non-null, list taps start no connection, a refresh keeps only this entry, and
	 * the connect button disconnects instead of connecting.
	 */
	private BluetoothDevice mDevice;
	private BluetoothGatt mConnGatt;
	/**
	 * Connection state of the direct GATT link. Its default 0 equals
	 * BluetoothProfile.STATE_DISCONNECTED, so the first connectBle call opens a new link.
	 */
	private int mStatus;
	private XListView deviceListView;
	private ProgressDialog progressDialog;
	/**
	 * Characteristic fff1 of service fff0, found in onServicesDiscovered. The send button writes
	 * only while both this and mConnGatt are set, and a disconnect clears it.
	 */
	private BluetoothGattCharacteristic writeCharacter = null;
	/**
	 * List index of the last tapped device row (tap position minus one). The connect button uses
	 * it when no device is connected.
	 */
	private int index;
	/**
	 * Received frames, newest at index 0. It is filled both from the direct GATT callback and from
	 * ACTION_DATA_AVAILABLE.
	 */
	private ArrayList<Receive> dataList = new ArrayList<Receive>();
	private DataAdapter dataAdapter;
	private ListView listView;
	private static final int REQUESTCODE = 101;
	private SettingUtil settingUtil;
	/**
	 * Guards showResult in ACTION_DATA_AVAILABLE so that only one result dialog opens at a time.
	 * Later frames still reach dataList.
	 */
	private boolean isShow = false;
	private boolean bleflag;
	private AlertDialog mDialog;

	/**
	 * Replaces any open dialog with a titled one and clears isShow. The next received result may
	 * then open its own dialog even while this one is showing.
	 */
	public void showDialog(String title) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		isShow = false;
		mDialog = new AlertDialog.Builder(ScanActivity.this).setTitle(title)
				.setNegativeButton("确认", null).show();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ScanActivity oncreate...");
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_scan);

		// The controller is fetched before init() because init() hands it the adapter. It posts
		// its events to mHandler, which field initialisation has already created.
		mBluetoothController = LefuBluetoothController.getInstance(this,mHandler,this,this);
		init();
		initView();

		SharedPreferences sharedPreferences = getSharedPreferences("share",
				MODE_PRIVATE);
		// isFirstRun is read from the "share" preferences with a default of true. The send box is
		// prefilled only when it is false.
		boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
		if (!isFirstRun) {
			SettingUtil setting = new SettingUtil(ScanActivity.this);
			// Settings packet: byte 0 is 0xFE (-2), bytes 1 to 6 hold the low 8 bits of each
			// stored setting, and byte 7 is the XOR of bytes 1 to 6. With number 1, sex 1, level
			// 0, height 170, age 30 and unit 1, the check is 1^1^0^0xAA^0x1E^1 = 0xB5, and the box
			// shows "FE 01 01 00 AA 1E 01 B5 ".
			byte[] packet = new byte[8];
			packet[0] = -2;
			packet[1] = (byte) setting.getNumber();
			packet[2] = (byte) setting.getSex();
			packet[3] = (byte) setting.getLevel();
			packet[4] = (byte) setting.getHeight();
			packet[5] = (byte) setting.getAge();
			packet[6] = (byte) setting.getUnit();
			byte check = 0;
			for (int i = 1; i < 7; i++) {
				check ^= packet[i];
			}
			packet[7] = check;
			String sendContent = bytesToHexString(packet);
			Log.d(TAG, "onActivityResult onCreate = "
					+ sendContent);
			etSendData.setText(sendContent);
		}

		final int currentapiVersion = Build.VERSION.SDK_INT;

		// Below API 18 (JELLY_BEAN_MR2) the platform has no BLE API. No adapter is fetched and the
		// controller is told BLE is unsupported.
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bleflag = false;
		} else {

			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				System.out.println(getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE));

				Toast.makeText(this, R.string.ble_not_supported,
						Toast.LENGTH_LONG).show();

				bleflag = false;
			} else {

				bleflag = true;
			}

			// A NoClassDefFoundError while loading BluetoothManager is only printed. The adapter
			// then stays null and the method returns below.
			try {

				BluetoothManager bluetoothManager = (BluetoothManager) this
						.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();

			} catch (NoClassDefFoundError e) {
				e.printStackTrace();

			}

			// Returning here skips both the enable request and setSupportBle.
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "蓝牙未启动", Toast.LENGTH_LONG).show();
				return;
			}
		}

		if (bleflag) {
			// Asks the user to turn Bluetooth on. The answer returns through onActivityResult with
			// REQUEST_ENABLE_BT_CLICK.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);

				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_CLICK);

			}

			System.out.println("hi---hi=--hi---hi=---hi");
		} else {
			Log.d("MainActivity", "fuck---fuck---fuck---fuck---fuck---");
			System.out.println("fuck---fuck---fuck---fuck---fuck---");
			Toast.makeText(this, "请确保系统版本在4.3以上", Toast.LENGTH_LONG).show();
		}
		mBluetoothController.setSupportBle(bleflag);
	}

	private LefuBluetoothController mBluetoothController;
	
	protected void onResume() {
		super.onResume();
		mBluetoothController.onResume();
	}
	
	/**
	 * Formats bytes as two-digit upper-case hex, each followed by a space, so {0x0A, (byte) 0xFF}
	 * gives "0A FF " with a trailing space. Null or empty input returns null. The & 0xFF stops a
	 * negative byte from turning into eight hex digits.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv.toUpperCase());
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		// Stops the controller's scan, passing the first listed device. With an empty list it
		// stops nothing.
		if (mDeviceAdapter != null && mDeviceAdapter.mList.size() > 0)
			mBluetoothController.stopScan(mDeviceAdapter.mList.get(0).getDevice());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// mIsScanning is set only by ACTION_START_SCAN and ACTION_STOP_SCAN, so the menu reflects
		// the controller's scan state.
		if (mIsScanning) {
			menu.findItem(R.id.menu_scan).setVisible(false);
			menu.findItem(R.id.menu_stop).setVisible(true);

		} else {
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_stop).setVisible(false);

		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The scan and stop items only ask the controller; the menu swaps them when the controller
	 * answers with ACTION_START_SCAN or ACTION_STOP_SCAN. Home is consumed with no action.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			return true;
		case R.id.menu_scan:
			mBluetoothController.scanLeDevice(true);
			return true;
		case R.id.menu_stop:
			mBluetoothController.scanLeDevice(false);
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * LeScanCallback entry. The scan callback is not on the UI thread, so filtering and the
	 * adapter update go through runOnUiThread.
	 */
	public void onLeScan(final BluetoothDevice newDevice, final int newRssi,
			final byte[] newScanRecord) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String searchString = etMacAddress.getText().toString();
				searchString = searchString.trim();
				searchString = searchString.replace(":", "");

				String deviceMac = newDevice.getAddress();
				deviceMac = deviceMac.replace(":", "");

				// Accepts a device when the MAC box is empty or equals its address with colons
				// removed on both sides (compared case-sensitively), and its name is "Electronic
				// Scale" ignoring case.
				if ((searchString == null || searchString.length() == 0 || deviceMac
						.equals(searchString))
						&& newDevice.getName() != null
						&& newDevice.getName().equalsIgnoreCase(
								"Electronic Scale")) {
					mDeviceAdapter.update(newDevice, newRssi, newScanRecord);
				}
			}

		});

	}


	/**
	 * Checks BLE support and an adapter, finishing the activity if either is missing, then hands
	 * the adapter to the controller and wires both lists. finish() does not end onCreate, so
	 * initView still runs afterward.
	 */
	@SuppressLint("NewApi")
	private void init() {
		settingUtil = new SettingUtil(ScanActivity.this);
		if (!BleUtil.isBLESupported(this)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		// The default adapter is a fallback; the BluetoothManager's adapter replaces it when
		// BleUtil returns a manager.
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothManager manager = BleUtil.getManager(this);
		if (manager != null) {
			mBTAdapter = manager.getAdapter();
		}

		if (mBTAdapter == null) {
			Toast.makeText(this, R.string.bt_unavailable, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;

		}

		mBluetoothController.init(mBTAdapter);
		deviceListView = findViewById(R.id.listview_device);
		deviceListView
				.setXListViewListener(new XListView.IXListViewListener() {
					@Override
					public void onRefresh() {
						// Counts pull-to-refresh gestures in the "try_number" preferences. This
						// class only writes the count.
						SharedPreferences info = getSharedPreferences(
								"try_number", 0);
						int number = info.getInt("number", 0);
						number++;
						SharedPreferences.Editor editor = info.edit();
						editor.putInt("number", number);
						editor.commit();

						// Removal goes through a copy because removing from mDeviceAdapter.mList
						// while walking it by index would skip the entry after each removed one.
						List<ScannedDevice> tempList = new ArrayList<ScannedDevice>();
						tempList.addAll(mDeviceAdapter.mList);

						for (int i = 0; i < tempList.size(); i++) {
							ScannedDevice sDevice = tempList.get(i);
							if (mDevice == null
									|| (mDevice != null && !mDevice.getAddress()
											.equals(sDevice.getDevice()
													.getAddress())))
								mDeviceAdapter.mList.remove(sDevice);
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								mDeviceAdapter.notifyDataSetChanged();

							}
						});

						// Scans for 2000 ms. Message 0 then stops the scan, ends the refresh
						// animation and may auto-connect.
						mBluetoothController.scanLeDevice(true);
						Message msg = mHandler.obtainMessage();
						msg.what = 0;
						mHandler.sendMessageDelayed(msg, 2000);

					}

					@Override
					public void onLoadMore() {

					}
				});

		mDeviceAdapter = new DeviceAdapter(this, R.layout.listitem_device,
				new ArrayList<ScannedDevice>());
		deviceListView.setAdapter(mDeviceAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				// Row positions are one past list indices, so tapping position 1 selects mList
				// entry 0.
				ScannedDevice item = mDeviceAdapter
						.getItem(position - 1);
				index = position - 1;
				System.out.println("position = " + position + "  " + deviceListView.getChildCount() + "  " + mDeviceAdapter.mList.size());
				// Connects through the controller only when no direct GATT device is connected and
				// the index lies inside the list.
				if (mDevice == null && mDeviceAdapter.mList.size() > index) {
					BluetoothDevice tempDevice = mDeviceAdapter.mList.get(index)
							.getDevice();
					String address = tempDevice.getAddress();
					setmDeviceAddress(address);
					mBluetoothController.connectBluetoothDevice(tempDevice);
				}
			}
		});

		listView = findViewById(R.id.listview);
		dataAdapter = new DataAdapter(dataList, ScanActivity.this);
		listView.setAdapter(dataAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only frames of at least 32 hex characters (16 bytes) that do not start with
				// "fd33" go to the controller's parser and are shown in a dialog.
				String content = dataList.get(position).content;
				if (!content.startsWith("fd33") && content.length() >= 32) {
					showResult(mBluetoothController.parse(content));
				}
			}
		});

		if (mDeviceAdapter != null && mDeviceAdapter.mList != null
				&& mDeviceAdapter.mList.size() > 0)
			mBluetoothController.stopScan(mDeviceAdapter.mList.get(0).getDevice());
	}

	/**
	 * Calls the device's setPin(byte[]) through reflection, passing the PIN's bytes in the
	 * platform default charset, and returns its Boolean result. Failures of getMethod or invoke
	 * propagate as exceptions.
	 */
	public static boolean autoBond(Class btClass, BluetoothDevice device,
			String strPin) throws Exception {
		Method autoBondMethod = btClass.getMethod("setPin", byte[].class);
		Boolean result = (Boolean) autoBondMethod.invoke(device,
				new Object[] { strPin.getBytes() });
		return result;
	}

	/**
	 * Calls createBond() on the device through reflection and unboxes the Boolean it returns.
	 */
	public static boolean createBond(Class btClass, BluetoothDevice device)
			throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(device);
		return returnValue.booleanValue();
	}

	/**
	 * Looks up each view and attaches click handlers. etSendData and etMacAddress are assigned
	 * last, but the handlers only read them when clicked.
	 */
	void initView() {
		setting = findViewById(R.id.btnSetting);
		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ScanActivity.this, SettingActivity.class);
				startActivityForResult(intent, REQUESTCODE);
			}
		});

		connectButton = findViewById(R.id.btnConnect);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles. With a connected device it disconnects; otherwise it
				// connects the last tapped row through the direct GATT path.
				if (mDevice != null) {
					disconnectBle(mDevice);
				} else if (mDeviceAdapter.mList.size() > index) {
					connectBle(mDeviceAdapter.mList.get(index).getDevice());
				}
			}
		});

		btnSend = findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces are stripped so that "FE 01 ..." as shown by bytesToHexString converts
				// back to the same bytes. Nothing is written unless service discovery found the
				// write characteristic.
				sendData = etSendData.getText().toString().replace(" ", "");
				if (mConnGatt != null && writeCharacter != null) {
					writeCharacter.setValue(hexStringToBytes(sendData));
					mConnGatt.writeCharacteristic(writeCharacter);
				}
			}
		});
		btnPowerOff = findViewById(R.id.btnPowerOff);
		btnPowerOff.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				mBluetoothController.powerOff();
			}
		});
		btnRefresh = findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Message 0 dismisses this dialog once the 2000 ms scan ends.
				progressDialog = ProgressDialog.show(ScanActivity.this, null,
						"正在刷新…");

				// Works on a copy for the same reason as in onRefresh. When nothing is connected
				// every entry is removed; otherwise every entry but the connected one is removed.
				List<ScannedDevice> tempList = new ArrayList<ScannedDevice>();
				tempList.addAll(mDeviceAdapter.mList);

				for (int i = 0; i < tempList.size(); i++) {
					ScannedDevice sDevice = tempList.get(i);
					if (mDevice == null
							|| (mDevice != null && !mDevice
									.getAddress()
									.equals(sDevice.getDevice()
											.getAddress())))
						mDeviceAdapter.mList.remove(sDevice);
				}

				mDeviceAdapter.notifyDataSetChanged();

				mBluetoothController.scanLeDevice(true);
				Message msg = mHandler.obtainMessage();
				msg.what = 0;
				mHandler.sendMessageDelayed(msg, 2000);

			}
		});
		tvClear = findViewById(R.id.tvClearData);
		tvClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click already runs on the UI thread, so runOnUiThread runs the refresh at
				// once.
				dataList.clear();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dataAdapter.notifyDataSetChanged();

					}
				});
			}
		});
		etSendData = findViewById(R.id.etSendData);
		etMacAddress = findViewById(R.id.etMacAddress);
	}

	/**
	 * Opens a dialog listing the parsed result lines, after dismissing any previous dialog.
	 */
	void showResult(String[] result) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		// isShow is reset by the confirm button, the back key or a failure dialog (showDialog)
		// taking its place, which lets the next result open a dialog.
		mDialog = new AlertDialog.Builder(ScanActivity.this).setTitle("信息")
				.setItems(result, null)
				.setNegativeButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShow = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						isShow = false;
					}
				}).show();
	}
	

	/**
	 * Callbacks of the direct GATT link arrive off the UI thread, so every view change goes
	 * through runOnUiThread. On a working link the order is: connect, service discovery, settings
	 * packet write, notification enable on fff4, then one onCharacteristicChanged per frame.
	 */
	private final BluetoothGattCallback mGattcallback = new BluetoothGattCallback() {

		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				final int newState) {
			System.out.println(newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mStatus = newState;
				// Discovery has to follow connection, because onServicesDiscovered supplies the
				// write characteristic and sends the settings packet.
				mConnGatt.discoverServices();

				mDevice = gatt.getDevice();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						connectButton.setEnabled(true);
						connectButton.setText("断开");
						mDeviceAdapter.mDevice = mDevice;
						mDeviceAdapter.notifyDataSetChanged();
					}
				});

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mStatus = newState;
				// Clearing writeCharacter stops the send button writing on a closed link.
				// mConnGatt itself is kept, so a later connectBle calls connect() on it rather
				// than opening a new link.
				writeCharacter = null;
				mDevice = null;

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						connectButton.setEnabled(true);
						connectButton.setText("连接");
						mDeviceAdapter.mDevice = mDevice;
						mDeviceAdapter.notifyDataSetChanged();

					}

				});
			}
		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			System.out.println("SSSSSSSSSSS");
			for (BluetoothGattService service : gatt.getServices()) {
				if (service != null
						&& service.getUuid() != null
						&& "0000fff0-0000-1000-8000-00805f9b34fb"
								.equalsIgnoreCase(service.getUuid().toString())) {

					writeCharacter = service
							.getCharacteristic(UUID
									.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));

					// Uses the same packet layout as onCreate, written as soon as the service is
					// found, so the scale receives the stored settings right after connecting.
					SettingUtil setting = new SettingUtil(ScanActivity.this);
					byte[] packet = new byte[8];
					packet[0] = -2;
					packet[1] = (byte) setting.getNumber();
					packet[2] = (byte) setting.getSex();
					packet[3] = (byte) setting.getLevel();
					packet[4] = (byte) setting.getHeight();
					packet[5] = (byte) setting.getAge();
					packet[6] = (byte) setting.getUnit();
					byte check = 0;
					for (int i = 1; i < 7; i++) {
						check ^= packet[i];
					}
					packet[7] = check;

					writeCharacter.setValue(packet);
					mConnGatt.writeCharacteristic(writeCharacter);
				}
			}

		}

		public void onCharacteristicRead(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS
					&& "0000fff4-0000-1000-8000-00805f9b34fb"
							.equalsIgnoreCase(characteristic
									.getUuid().toString())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

		}

		public void onCharacteristicWrite(final BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			// Each write completion, including one from the send button, enables notifications on
			// fff4 again by writing its descriptor.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setCharacteristicNotification(
							mDevice,
							UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
							UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"),
							true);
					System.out.println("WWWWWWWWWWW");
				}
			});

		}

		@SuppressLint("NewApi")
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			if ("0000fff4-0000-1000-8000-00805f9b34fb"
					.equalsIgnoreCase(characteristic.getUuid().toString())) {
				byte[] value = characteristic.getValue();
				StringBuilder stringBuilder = new StringBuilder("");

				// Frames are kept as lower-case hex with no separators, so {(byte) 0xFD, 0x33}
				// becomes "fd33". This is the form the data list click handler tests.
				for (int i = 0; i < value.length; i++) {
					int v = value[i] & 0xFF;
					String hv = Integer.toHexString(v);
					if (hv.length() < 2) {
						stringBuilder.append(0);
					}
					stringBuilder.append(hv);
				}

				final String result = stringBuilder.toString();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Receive receive = new Receive();
						receive.content = result;
						receive.date = new Date();
						dataList.add(0, receive);
						dataAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	};
	/**
	 * Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE to it
	 * turns notifications on at the peripheral.
	 */
	protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private static final int REQUEST_ENABLE_BT_CLICK = 31;
	/**
	 * Adapter from onCreate, separate from mBTAdapter set in init(). Only onCreate's enable check
	 * uses it.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * First enables or disables notification locally, then on the device by writing the
	 * configuration descriptor, using two zero bytes for off. Returns whether the descriptor write
	 * was started. The service, characteristic and descriptor must exist on the connected link.
	 */
	@SuppressLint("NewApi")
	public boolean setCharacteristicNotification(BluetoothDevice device,
			UUID serviceUuid, UUID characteristicUuid, boolean enable) {
		BluetoothGattCharacteristic characteristic = mConnGatt.getService(
				serviceUuid).getCharacteristic(characteristicUuid);
		mConnGatt.setCharacteristicNotification(characteristic, enable);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		descriptor
				.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: new byte[2]);
		return mConnGatt.writeDescriptor(descriptor);
	}

	/**
	 * Opens a direct GATT link with autoConnect true when none exists and the state is
	 * disconnected, marking it connecting so a second tap opens no other link. With an existing
	 * gatt it calls connect() on it; with no gatt in any other state it does nothing.
	 */
	@SuppressLint("NewApi")
	private void connectBle(BluetoothDevice device) {
		if (!BleUtil.isBLESupported(this)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (mBTAdapter == null) {
			Toast.makeText(this, R.string.bt_unavailable, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (mConnGatt == null && mStatus == BluetoothProfile.STATE_DISCONNECTED) {

			BluetoothDevice remoteDevice = mBTAdapter.getRemoteDevice(device
					.getAddress());
			mConnGatt = remoteDevice.connectGatt(ScanActivity.this, true,
					mGattcallback);
			mStatus = BluetoothProfile.STATE_CONNECTING;

		} else {
			if (mConnGatt == null) {
				return;
			}
			System.out.println("22222222222" + mConnGatt.connect());

		}
	}

	/**
	 * Needs an open mConnGatt. The button calls this only while mDevice is set, which happens
	 * after the link connected, and the resulting state change arrives in mGattcallback.
	 */
	@SuppressLint("NewApi")
	private void disconnectBle(BluetoothDevice device) {

		mConnGatt.disconnect();
	}

	/**
	 * Turns pairs of hex digits into bytes after upper-casing, so "fe01" gives {-2, 1}. An odd
	 * trailing digit is dropped, and empty or null input returns null.
	 */
	private byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * Gives a digit's value from its position in the upper-case digit string, so 'C' gives 12.
	 */
	private byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * After a launched activity returns RESULT_OK, rebuilds the settings packet from the saved
	 * settings and shows it in the send box. Nothing is sent until the send button is pressed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			SettingUtil setting = new SettingUtil(ScanActivity.this);
			byte[] packet = new byte[8];
			packet[0] = -2;
			packet[1] = (byte) setting.getNumber();
			packet[2] = (byte) setting.getSex();
			packet[3] = (byte) setting.getLevel();
			packet[4] = (byte) setting.getHeight();
			packet[5] = (byte) setting.getAge();
			packet[6] = (byte) setting.getUnit();
			byte check = 0;
			for (int i = 1; i < 7; i++) {
				check ^= packet[i];
			}
			packet[7] = check;
			String sendContent = bytesToHexString(packet);
			Log.d(TAG, "onActivityResult sendContent = "
					+ sendContent);
			etSendData.setText(sendContent);
		}
	}
	
	protected void onPause() {
		super.onPause();
		mBluetoothController.onPause();
	}


	/**
	 * Plays the default notification sound once per result dialog opened from
	 * ACTION_DATA_AVAILABLE.
	 */
	private void playSound() {
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
				notification);
		r.play();
	}
	
	/**
	 * 处理蓝牙服务返回的数据
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// refresh scan period is over
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				mBluetoothController.scanLeDevice(false);
				deviceListView.stopRefresh();
				deviceListView.stopLoadMore();
				deviceListView.setRefreshTime("刚刚");
				if (mDeviceAdapter.mList.size() > 0
						&& new SettingUtil(ScanActivity.this).getAuto()) {
					// auto connect to the device with the strongest signal
					int ind = 0;
					// Picks the highest RSSI; a tie keeps the earlier entry, so RSSI values -70,
					// -55, -55 select index 1.
					int max = -999;
					for (int i = 0; i < mDeviceAdapter.mList.size(); i++) {
						if (mDeviceAdapter.mList.get(i).getRssi() > max) {
							max = mDeviceAdapter.mList.get(i).getRssi();
							ind = i;
						}
					}
					BluetoothDevice device = mDeviceAdapter.mList.get(ind).getDevice();
					String address = device.getAddress();
					setmDeviceAddress(address);
					mBluetoothController.connectBluetoothDevice(device);
				}
				break;
			// Only the button label and the list's connected marker change. mDevice and the direct
			// GATT link are left as they are.
			case LefuBluetoothController.ACTION_GATT_DISCONNECTED:
			case LefuBluetoothController.ACTION_POWER_OFF:
				connectButton.setText("连接");
				mDeviceAdapter.notifyDataSetChanged();
				if (msg.obj == null) {
					mDeviceAdapter.mDevice = null;
					break;
				}
				mDeviceAdapter.mDevice = (BluetoothDevice) msg.obj;
				break;
			case LefuBluetoothController.ACTION_GATT_SERVICES_DISCOVERED:
				connectButton.setText("断开");
				mDeviceAdapter.notifyDataSetChanged();
				if (msg.obj == null) {
					mDeviceAdapter.mDevice = null;
					break;
				}
				mDeviceAdapter.mDevice = (BluetoothDevice) msg.obj;
				break;
			case LefuBluetoothController.ACTION_DATA_AVAILABLE: {
				connectButton.setText("断开");
				mDeviceAdapter.notifyDataSetChanged();
				// The frame is added to dataList on every message, but the dialog and sound come
				// only when no result dialog is open.
				BleReceiveData bleReceive = (BleReceiveData) msg.obj;
				mDeviceAdapter.notifyDataSetChanged();
				dataList.add(0, bleReceive.receive);
				dataAdapter.notifyDataSetChanged();
				mDeviceAdapter.mDevice = bleReceive.device;
				String[] rec = bleReceive.rec;
				if (!isShow) {
					isShow = true;
					showResult(rec);
					playSound();
				}
				break;
			}
			case LefuBluetoothController.ACTION_FOUND: {
				short rssi1 = (short) msg.arg1;
				BluetoothDevice device1 = (BluetoothDevice) msg.obj;
				String search = etMacAddress.getText().toString();
				search = search.trim();
				search = search.replace(":", "");
				String deviceMac1 = device1.getAddress();
				deviceMac1 = deviceMac1.replace(":", "");
				// && binds tighter than ||: the entry is skipped when a filter is set and does not
				// match, or the name is missing, or it does not end in "scale" (case-insensitive).
				// Unlike ACTION_ON_LE_SCAN, any such name is accepted.
				if (search != null && search.length() != 0 && !deviceMac1.equals(search)
						|| device1.getName() == null
						|| !device1.getName().toLowerCase().endsWith("scale")) {
					break;
				}
				// Every accepted find triggers a connect request to the first listed entry, which
				// need not be the device just found.
				mDeviceAdapter.update(device1, rssi1, null);
				if (mDeviceAdapter.mList.size() < 1) {
					break;
				}
				BluetoothDevice tempDevice = mDeviceAdapter.mList.get(0).getDevice();
				String address = tempDevice.getAddress();
				setmDeviceAddress(address);
				mBluetoothController.connectBluetoothDevice(tempDevice);
				break;
			}
			case LefuBluetoothController.ACTION_BIND_DEVICE_FAILURED:
				showDialog("连接不成功");
				// falls through to reset the connect button
			case LefuBluetoothController.ACTION_ACL_DISCONNECTED:
				connectButton.setEnabled(true);
				connectButton.setText("连接");
				if (msg.obj == null) {
					mDeviceAdapter.mDevice = null;
				} else {
					mDeviceAdapter.mDevice = (BluetoothDevice) msg.obj;
				}
				mDeviceAdapter.notifyDataSetChanged();
				break;
			case LefuBluetoothController.ACTION_BIND_DEVICE_SUCCESS:
				connectButton.setEnabled(true);
				connectButton.setText("断开");
				mDeviceAdapter.mDevice = mDevice;
				if (msg.obj == null) {
					mDeviceAdapter.mDevice = null;
				} else {
					mDeviceAdapter.mDevice = (BluetoothDevice) msg.obj;
				}
				mDeviceAdapter.notifyDataSetChanged();
				break;
			case LefuBluetoothController.ACTION_START_SCAN:
				mIsScanning = true;
				setProgressBarIndeterminateVisibility(true);
				invalidateOptionsMenu();
				break;
			case LefuBluetoothController.ACTION_STOP_SCAN:
				mIsScanning = false;
				setProgressBarIndeterminateVisibility(false);
				invalidateOptionsMenu();
				break;
			case LefuBluetoothController.ACTION_ON_LE_SCAN: {
				// Scan results arrive in the message's Bundle under "device", "rssi" and
				// "scanRecord".
				BluetoothDevice device = msg.getData().getParcelable("device");
				String searchString = getetMacAddress().getText().toString();
				searchString = searchString.trim();
				searchString = searchString.replace(":", "");
				System.out.println(" onLeScan , searchString = " + searchString);
				String deviceMac = device.getAddress();
				deviceMac = deviceMac.replace(":", "");
				// Uses the same precedence as ACTION_FOUND, but the name must equal "Electronic
				// Scale" ignoring case, and the device is only listed, not connected.
				if (searchString != null && searchString.length() != 0 && !deviceMac.equals(searchString)
						|| device.getName() == null
						|| !device.getName().equalsIgnoreCase("Electronic Scale")) {
					break;
				}
				int rssi = msg.getData().getInt("rssi");
				byte[] scanRecord = msg.getData().getByteArray("scanRecord");
				updatemDeviceAdapter(device, rssi, scanRecord);
				break;
			}
			// Shows a plain message dialog whose OK button does nothing. It is not stored in
			// mDialog, so showResult and showDialog do not dismiss it.
			case LefuBluetoothController.MSG_BLUETOOTH_FAT_FAILURED: {
				AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
				builder.setMessage("脂肪测试失败");
				builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
				break;
			}
			default:
				break;
			}
			return false;
		}
	});


	private boolean isServiceReg = false;
	private String mDeviceAddress;

	public void setmDeviceAddress(String address) {
		mDeviceAddress = address;
	}
	
	public EditText getetMacAddress() {
		return etMacAddress;
	}
	
	public void updatemDeviceAdapter(BluetoothDevice newDevice,int rssi,byte[] scanRecord){
		mDeviceAdapter.update(newDevice, rssi, scanRecord);
	}

	/**
	 * Answers the controller's CommandObtain request with the send box text, trimmed at both ends
	 * only, so the inner spaces of "FE 01 ..." stay.
	 */
	@Override
	public String getCommand() {
		return etSendData.getText().toString().trim();
	}
}
