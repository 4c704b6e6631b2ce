/*
 * Connects to a weighing device over Bluetooth Low Energy or classic RFCOMM, and reports each
 * state change and reading to the caller's Handler as a message whose what is one of the ACTION_
 * constants. On the BLE path, connectBluetoothDevice registers mGattUpdateReceiver and binds
 * BluetoothLeService; mServiceConnection connects to the stored address, and the receiver writes
 * the caller's command to fff1, enables notifications on fff4, and decodes the first data
 * broadcast before unbinding. On the classic path, bindToDevice opens a socket, and a
 * ConnectedThread reads frames and posts them, dropping quick repeats. Both paths hex-encode
 * incoming bytes and pass frames of at least 16 bytes that don't start with fd33 to parse.
 * setSupportBle, and either onResume or setBlueSingleton, must run before broadcasts arrive,
 * because the receiver uses mBluetoothAdapter and singleton.
 */
package quarero.redo.ble8.readwrite2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lefuc.es.ble.BlueSingleton;
import com.lefuc.es.ble.BluetoothLeService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import quarero.redo.ble8.util.ScannedDevice;

@SuppressLint("NewApi")
public class LefuBluetoothController {
	public String TAG = "LefuBluetoothController";
	public static final int MSG_BLUETOOTH_FAT_FAILURED = 91;

	/**
	 * Message what codes posted to mHandler; each message's obj is the device, a BleReceiveData,
	 * or null, as set at each send.
	 */
	public static final int ACTION_GATT_DISCONNECTED = 50;
	public static final int ACTION_GATT_SERVICES_DISCOVERED = 51;
	public static final int ACTION_DATA_AVAILABLE = 52;
	public static final int ACTION_FOUND = 53;
	public static final int ACTION_ACL_DISCONNECTED = 54;
	public static final int ACTION_BIND_DEVICE_SUCCESS = 55;
	public static final int ACTION_BIND_DEVICE_FAILURED = 56;
	public static final int ACTION_START_SCAN = 57;
	public static final int ACTION_STOP_SCAN = 58;
	public static final int ACTION_ON_LE_SCAN = 59;
	public static final int ACTION_POWER_OFF = 60;

	private Handler mHandler;
	private Context mContext;
	/**
	 * Not filled by any method here; callers reach it directly.
	 */
	public List<ScannedDevice> mList;
	private BlueSingleton singleton;
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;

	/**
	 * True from onServiceConnected until the service is unbound or disconnects; each unbind is
	 * guarded by it, because Android throws IllegalArgumentException when unbinding a connection
	 * that isn't bound.
	 */
	private boolean isServiceReg = false;
	private boolean mIsScanning;
	private BluetoothDevice mDevice;
	/**
	 * Adapter from setSupportBle; used to turn mDeviceAddress back into a BluetoothDevice once
	 * services are discovered.
	 */
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * Adapter from init; used only for scanning and discovery.
	 */
	BluetoothAdapter mBTAdapter;
	private ConnectedThread mConnectedThread;
	private int mStatus;
	private boolean bleflag;
	/**
	 * Chooses the BLE path when true and the classic RFCOMM path when false, in connect, scan,
	 * stop, write and power-off.
	 */
	private boolean bluetooth4 = true;

	private static boolean receiverReleased = true;// onPause —— true；
													// connectBluetoothDevice 注册后 —— false

	private DecimalFormat dfc = new DecimalFormat("#.#");

	private static LefuBluetoothController mLefuBluetoothController;

	/**
	 * Only the first call creates the instance; later calls return it and ignore their arguments,
	 * so the first Context, Handler, scan callback and command source stay in use.
	 */
	public static LefuBluetoothController getInstance(Context context,
			Handler mHandler, LeScanCallback mLeScanCallback,
			CommandObtain commandObtain) {
		if (mLefuBluetoothController == null)
			mLefuBluetoothController = new LefuBluetoothController(context,
					mHandler, mLeScanCallback, commandObtain);
		return mLefuBluetoothController;
	}

	private LefuBluetoothController(Context context, Handler mHandler,
			LeScanCallback mLeScanCallback, CommandObtain commandObtain) {
		super();
		this.mLeScanCallback = mLeScanCallback;
		this.mContext = context;
		this.mHandler = mHandler;
		this.mCommandObtain = commandObtain;
	}

	/**
	 * Supplies the command, as hex text that may contain spaces, written to the device after
	 * connecting.
	 */
	public interface CommandObtain {
		String getCommand();
	}

	LeScanCallback mLeScanCallback;
	CommandObtain mCommandObtain;
	/**
	 * The classic RFCOMM socket, shared by bindToDevice, the ACL-disconnect receiver and the
	 * ConnectedThread cleanup.
	 */
	private BluetoothSocket socket;

	/**
	 * Must run before the GATT receiver gets a services-discovered broadcast, since that branch
	 * calls getRemoteDevice on the adapter fetched here.
	 */
	public void setSupportBle(boolean flag) {
		this.bleflag = flag;
		final BluetoothManager mBluetoothManager = (BluetoothManager) mContext
				.getApplicationContext().getSystemService(
						Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	/**
	 * Expects at least 16 bytes; both callers check for 32 or more hex characters first, so
	 * indexes 0 to 15 are in range.
	 */
	public String[] parse(String content) {
		// An exact, case-insensitive match posts an empty ACTION_DATA_AVAILABLE and returns null,
		// not a result array.
		if (content.compareToIgnoreCase("fd31000000000031") == 0) {
			mHandler.sendEmptyMessage(ACTION_DATA_AVAILABLE);
			return null;
		}
		byte[] cont = hexStringToBytes(content);
		String typeRec = "脂肪秤";
		// Masking with 0xFF makes the signed byte an unsigned 0 to 255, so it can be compared with
		// 0xCF and the other type codes.
		int type = cont[0] & 0xFF;
		if (type == 0xCF) {
			typeRec = "脂肪秤";
		} else if (type == 0xCE) {
			typeRec = "人体秤";
		} else if (type == 0xCB) {
			typeRec = "婴儿秤";
		} else if (type == 0xCA) {
			typeRec = "厨房秤";
		}

		String sexRec = "";
		float weightRec;
		float zhifangRate;
		int guge;
		float gugeRate;
		float jirouRate;
		int neizanglevel;
		float waterRate;
		int bmr;

		// High nibble is the level and low nibble the version; for example 0x21 gives level 2 and
		// version 1.
		int level = cont[1] >> 4 & 15;
		int ver = cont[1] & 15;
		String levelRec = "普通";
		if (level == 0) {
			levelRec = "普通";
		} else if (level == 1) {
			levelRec = "业余";
		} else if (level == 2) {
			levelRec = "专业";
		}

		// The top bit is the sex flag and the low seven bits are the age; 0x9E gives flag 1 and
		// age 30.
		int sex = cont[2] >> 7 & 1;
		if (sex == 1) {
			sexRec = "男";
		} else {
			sexRec = "女";
		}

		int age = cont[2] & 127;
		int height = cont[3] & 255;
		// The step scales the raw weight by device type, so 0xCA readings resolve to thousandths
		// and 0xCB to hundredths.
		float weightStep = 0.1F;
		if (type == 0xCF) {
			weightStep = 0.1F;
		} else if (type == 0xCE) {
			weightStep = 0.1F;
		} else if (type == 0xCB) {
			weightStep = 0.01F;
		} else if (type == 0xCA) {
			weightStep = 0.001F;
		}
		// Big-endian 16-bit value; the high byte stays signed, so 0x01,0x2C gives 300, or 30.0 at
		// step 0.1, while a high byte of 0x80 or above gives a negative number, which the next
		// step makes positive.
		int weight = cont[4] << 8 | cont[5] & 255;
		weightRec = weight * weightStep;
		if (weightRec < 0) {
			weightRec *= -1;
		}
		int zhifang = cont[6] << 8 | cont[7] & 255;
		zhifangRate = (float) (zhifang * 0.1);
		guge = cont[8] & 255;
		// Bone value is a tenth-unit mass turned into a percent of weight; a raw 30 with a weight
		// of 30.0 gives 3.0 / 30.0 * 100 = 10.
		gugeRate = (float) (guge * 0.1 / weightRec) * 100;
		int jirou = cont[9] << 8 | cont[10] & 255;
		jirouRate = (float) (jirou * 0.1);
		int neizang = cont[11] & 255;
		neizanglevel = neizang;
		int water = cont[12] << 8 | cont[13] & 255;
		waterRate = (float) (water * 0.1);
		// Read as a whole value with no scaling, unlike the tenth-unit rates above.
		bmr = cont[14] << 8 | cont[15] & 255;
		// Each value is printed as its absolute value through dfc, with a label and unit.
		String[] rec = new String[] {
				"体重:" + dfc.format(weightRec < 0 ? -weightRec : weightRec)
						+ "Kg",
				"骨骼:" + dfc.format(gugeRate < 0 ? -gugeRate : gugeRate) + "%",
				"脂肪:" + dfc.format(zhifangRate < 0 ? -zhifangRate : zhifangRate)
						+ "%", "肌肉:" + dfc.format(jirouRate < 0 ? -jirouRate : jirouRate) + "%",
				"水分:" + dfc.format(waterRate < 0 ? -waterRate : waterRate) + "%",
				"内脏脂肪:" + dfc.format(neizanglevel < 0 ? -neizanglevel : neizanglevel),
				"BMR:" + dfc.format(bmr < 0 ? -bmr : bmr) + "kcal" };
		return rec;

	}

	/**
	 * The address must be stored before binding, because onServiceConnected reads mDeviceAddress
	 * to connect; the bind result is only logged.
	 */
	public void connectBluetoothChen(final String address) {
		mDeviceAddress = address;
		Intent gattServiceIntent = new Intent(
				mContext.getApplicationContext(), BluetoothLeService.class);
		boolean bound = mContext.getApplicationContext().bindService(
				gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if (bound) {
			System.out.println("---------------");
		} else {
			System.out.println("===============");
		}
	}

	public void connectBluetoothDevice(BluetoothDevice device) {
		if (bluetooth4) {
			// The static flag keeps the receiver from being registered twice; onPause clears the
			// registration and resets it.
			if (receiverReleased) {
				mContext.registerReceiver(mGattUpdateReceiver,
						BluetoothLeService.makeGattUpdateIntentFilter());
				receiverReleased = false;
			}
			String address = device.getAddress();
			connectBluetoothChen(address);
		} else {
			bindToDevice(device);
		}
	}

	/**
	 * Takes the shared BlueSingleton only when BLE support was set, and the GATT receiver and
	 * scanLeDevice need it.
	 */
	public void onResume() {
		if (bleflag) {
			singleton = BlueSingleton.getInstance(mHandler);
		}
	}

	public void onPause() {
		// Unregistering a receiver that isn't registered throws IllegalArgumentException, so the
		// flag gates the call.
		if (!receiverReleased) {
			receiverReleased = true;
			mContext.unregisterReceiver(mGattUpdateReceiver);
			System.out.println("release register");
		} else {
			System.out.println("onpause   " + receiverReleased);
		}
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			System.out.println("action = " + action);
			// Handles BluetoothLeService broadcasts: connected sets the singleton flag,
			// disconnected clears state and unbinds, services-discovered starts the command
			// writer, and data-available decodes one frame.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				singleton.setmConnected(true);
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				if (singleton.getmConnected()) {
					singleton.setmConnected(false);
				}
				// mDevice is cleared before it is set as obj, so the disconnect message always
				// carries null.
				mStatus = BluetoothProfile.STATE_DISCONNECTED;
				mDevice = null;
				System.out.println("!!!!!!!!!!!!!!!");
				Message msg = mHandler.obtainMessage(ACTION_GATT_DISCONNECTED);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);
				if (isServiceReg) {
					mContext.getApplicationContext().unbindService(
							mServiceConnection);
					isServiceReg = false;
				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				mStatus = BluetoothProfile.STATE_CONNECTED;
				// Looks the device up again by the address stored in connectBluetoothChen;
				// mBluetoothAdapter must have been set by setSupportBle.
				mDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
				Message msg = mHandler
						.obtainMessage(ACTION_GATT_SERVICES_DISCOVERED);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);
				System.out.println("ACTION_GATT_SERVICES_DISCOVERED");

				// send the start command on fff1 once, then enable notifications on fff4
				Thread thread = new Thread(new Runnable() {
					// Starts true, so the first pass of the loop does the write and breaks; the
					// loop ends early if the singleton reports no connection.
					boolean flag = true;

					@Override
					public void run() {

						while (singleton.getmConnected()) {
							if (mBluetoothLeService == null) {
								System.out.println("mBluetoothLeService null");
								return;
							}
							String strData = mCommandObtain.getCommand();
							Log.d(TAG,
									"  ACTION_GATT_SERVICES_DISCOVERED , strData = "
											+ strData);
							// Removes spaces so hexStringToBytes pairs only hex digits, for
							// example "FD 31" becomes "FD31".
							strData = strData.replace(" ", "");
							if (flag) {
								BluetoothGattCharacteristic bgc = mBluetoothLeService
										.getCharacteristic(
												mBluetoothLeService
														.getSupportedGattServices(),
												"fff1");
								// The write is skipped if the service doesn't expose fff1 or no
								// command was given, but notifications on fff4 are still
								// requested.
								if (bgc != null && strData != null) {
									byte[] wdata = hexStringToBytes(strData);
									bgc.setValue(wdata);
									mBluetoothLeService
											.wirteCharacteristic(bgc);

									flag = false;
									System.out.println("FUCK OFF"
											+ bgc.getProperties());
								}

								// Puts time between the write and the notification request, since
								// Android's GATT client handles one operation at a time.
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								BluetoothGattCharacteristic characteristic = mBluetoothLeService
										.getCharacteristic(
												mBluetoothLeService
														.getSupportedGattServices(),
												"fff4");
								mBluetoothLeService.setCharacteristicNotification(
										characteristic, true);
								break;
							}
						}

					}
				});
				thread.start();

			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				System.out.println("RRRRRRRRRRRRRR");
				byte[] data = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				String temp = "";
				StringBuilder sb = new StringBuilder(temp);
				// Two lowercase hex digits per byte, with a leading zero when needed, so byte 0x0A
				// becomes "0a".
				for (int i = 0; i < data.length; i++) {
					temp = Integer.toHexString(data[i] & 0xFF);
					if (temp.length() < 2) {
						sb.append(0);
					}
					sb.append(temp);
				}
				String content = sb.toString();
				String[] rec = null;
				// Cleared before the result is built, so every BLE data message carries a null
				// device.
				mDevice = null;
				Receive rece = new Receive();
				rece.content = content;
				rece.date = new Date();
				// 32 hex characters is 16 bytes, the minimum parse reads; fd33 frames and shorter
				// ones are posted with a null result array.
				if (!content.startsWith("fd33") && content.length() >= 32) {
					rec = parse(content);
				}

				// Clearing the flag after one frame ends the session; the service is unbound just
				// below, so the next reading needs a new connect.
				if (singleton.getmConnected()) {
					singleton.setmConnected(false);
				}

				BleReceiveData blerec = new BleReceiveData(rece, rec, mDevice);
				Message msg = mHandler.obtainMessage(ACTION_DATA_AVAILABLE);
				msg.obj = blerec;
				mHandler.sendMessage(msg);

				try {
					if (isServiceReg) {
						mContext.getApplicationContext().unbindService(
								mServiceConnection);
						isServiceReg = false;
					}
				} catch (Exception e) {
					Log.e(TAG, " error : " + e.getMessage());
				}

			}
		}
	};

	/**
	 * Must be called before startScan or stopScan, which do nothing without this adapter.
	 */
	public void init(BluetoothAdapter mBTAdapter) {
		this.mBTAdapter = mBTAdapter;
	}

	public void setBlueSingleton(BlueSingleton singleton) {
		this.singleton = singleton;
	}

	/**
	 * Delegates only when the singleton's scanning state differs from the request, so repeated
	 * calls with the same value do nothing.
	 */
	public void scanLeDevice(final boolean enable) {
		if (enable) {
			if (!singleton.getmScanning()) {
				singleton.scanLeDevice(true, mContext, mServiceConnection);
			}
		} else {
			if (singleton.getmScanning()) {
				singleton.scanLeDevice(false, mContext, mServiceConnection);
			}
		}
	}

	public final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			System.out.println("init mBluetoothLeService999999999999999");
			// The binder is cast to the service's LocalBinder, so this works only for the
			// in-process BluetoothLeService bound in connectBluetoothChen.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// the service is bound from here on, even if initialize fails
			isServiceReg = true;
			if (!mBluetoothLeService.initialize()) {
				System.out.println("Unable to initialize Bluetooth");
				return;
			}

			// connect is called inside the log line; its boolean result is only printed, and
			// success is reported later by the service's broadcasts.
			System.out.println("CCCCCCCCCCCCCC1"
					+ mBluetoothLeService.connect(mDeviceAddress));
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Called by Android when the service process goes away, not after unbindService; the
			// flag is cleared so no later unbind is attempted.
			mBluetoothLeService = null;
			isServiceReg = false;
			System.out.println("onServiceDisconnected!!!!!!!!!!!!!!!!!!!");
		}

	};

	/**
	 * Posts ACTION_START_SCAN after starting; results arrive through mLeScanCallback on the BLE
	 * path and through ActionFoundReceiver on the classic path.
	 */
	public void startScan() {
		if (mBTAdapter == null || mIsScanning)
			return;
		if (bluetooth4) {
			mBTAdapter.startLeScan(mLeScanCallback);
			System.out.println("IIIIIIIIIIIIIIIII");
		} else {
			mContext.registerReceiver(ActionFoundReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			mBTAdapter.startDiscovery();
		}
		mHandler.sendEmptyMessage(ACTION_START_SCAN);
	}

	/**
	 * On the classic path, stopping discovery is followed at once by a blocking connect to dev on
	 * the calling thread.
	 */
	public void stopScan(BluetoothDevice dev) {
		if (mBTAdapter != null && !bluetooth4) {
			mBTAdapter.cancelDiscovery();
			bindToDevice(dev);
			mHandler.sendEmptyMessage(ACTION_STOP_SCAN);
		} else if (mBTAdapter != null)
			mBTAdapter.stopLeScan(mLeScanCallback);
		mHandler.sendEmptyMessage(ACTION_STOP_SCAN);
	}

	/**
	 * Dedupe state shared with ConnectedThread: the time and hex text of the last frame read.
	 */
	private long time = System.currentTimeMillis();
	private String ret = "";

	private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice dev = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The signal strength travels in arg1; Short.MIN_VALUE is the fallback when the
				// intent has no RSSI extra.
				int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
						Short.MIN_VALUE);
				Message msg = mHandler.obtainMessage(ACTION_FOUND);
				msg.arg1 = rssi;
				msg.obj = dev;
				mHandler.sendMessage(msg);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Compares by reference, so only the very object stored in mDevice matches; the
				// socket is closed and the message is posted with a null device.
				if (mDevice == device) {
					mDevice = null;
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						socket = null;
					}
					Message msg = mHandler.obtainMessage(ACTION_ACL_DISCONNECTED);
					msg.obj = mDevice;
					mHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Both bond-state branches do the same steps: close any old socket, open and connect an RFCOMM
	 * socket, post ACTION_BIND_DEVICE_SUCCESS, replace the reader thread and write the command.
	 * Any exception closes the socket and posts ACTION_BIND_DEVICE_FAILURED with null.
	 */
	public void bindToDevice(final BluetoothDevice dev) {
		if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				// The standard Serial Port Profile UUID, used to reach the device's serial RFCOMM
				// service.
				UUID defaultuuid = UUID
						.fromString("00001101-0000-1000-8000-00805F9B34FB");
				if (socket != null) {
					socket.close();
					socket = null;
				}
				socket = dev.createRfcommSocketToServiceRecord(defaultuuid);
				// Blocks until connected or throws IOException, so this method should not run on
				// the main thread.
				socket.connect();
				mDevice = dev;
				Message msg = mHandler.obtainMessage(ACTION_BIND_DEVICE_SUCCESS);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);
				// Closing the old thread's socket makes its blocked read throw and the thread exit
				// through its IOException cleanup.
				if (mConnectedThread != null) {
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
				// provoke the thread to run
				mConnectedThread = new ConnectedThread(socket, "");
				mConnectedThread.start();

				autoWriteData();
			} catch (Exception e) {
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e1) {
				}
				socket = null;
				mDevice = null;
				Message msg = mHandler.obtainMessage(ACTION_BIND_DEVICE_FAILURED);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);
			}
		} else {
			try {
				UUID defaultuuid = UUID
						.fromString("00001101-0000-1000-8000-00805F9B34FB");
				if (socket != null) {
					socket.close();
					socket = null;
				}
				socket = dev.createRfcommSocketToServiceRecord(defaultuuid);
				socket.connect();
				mDevice = dev;
				Message msg = mHandler.obtainMessage(ACTION_BIND_DEVICE_SUCCESS);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);
				if (mConnectedThread != null) {
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
				// provoke the thread to run
				mConnectedThread = new ConnectedThread(socket, "");
				mConnectedThread.start();

				autoWriteData();
			} catch (Exception e) {
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e1) {
				}
				socket = null;
				mDevice = null;
				Message msg = mHandler.obtainMessage(ACTION_BIND_DEVICE_FAILURED);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Owns one connected socket: run reads until an I/O error, write sends bytes, and cancel
	 * closes the socket to end run.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		/**
		 * The socket type argument is not used; if getting either stream fails, that stream stays
		 * null and run or write skip it.
		 */
		public ConnectedThread(BluetoothSocket socket, String socketType) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;
			while (true) {
				try {
					if (mmInStream != null) {
						// Blocks until bytes arrive; each read is treated as one whole frame,
						// however the device splits its data.
						bytes = mmInStream.read(buffer);
						String temp = "";
						StringBuilder sb = new StringBuilder(temp);
						for (int i = 0; i < bytes; i++) {
							temp = Integer.toHexString(buffer[i] & 0xFF);
							if (temp.length() < 2) {
								sb.append(0);
							}
							sb.append(temp);
						}
						String content = sb.toString();
						long currt = System.currentTimeMillis();
						// a repeated reading is only passed on again after more than a second
						if (!ret.equals(content)) {
							String[] rec = null;
							Receive rece = new Receive();
							rece.content = content;
							rece.date = new Date();
							if (!content.startsWith("fd33")
									&& content.length() >= 32) {
								rec = parse(content);
							}
							BleReceiveData blerec = new BleReceiveData(rece,
									rec, mDevice);

							Message msg = mHandler
									.obtainMessage(ACTION_DATA_AVAILABLE);
							msg.obj = blerec;
							mHandler.sendMessage(msg);
						} else {
							long timep = currt - time;
							if (timep > 1000) {
								String[] rec = null;
								Receive rece = new Receive();
								rece.content = content;
								rece.date = new Date();
								if (!content.startsWith("fd33")
										&& content.length() >= 32) {
									rec = parse(content);
								}
								BleReceiveData blerec = new BleReceiveData(
										rece, rec, mDevice);

								Message msg = mHandler
										.obtainMessage(ACTION_DATA_AVAILABLE);
								msg.obj = blerec;
								mHandler.sendMessage(msg);

							}
						}
						// Updated after every read, posted or not, so the one-second window is
						// measured from the previous frame.
						time = currt;
						ret = content;
					}

				} catch (IOException e) {
					// Closes both streams and the socket, each in its own try so one failure
					// doesn't skip the rest.
					try {
						if (mmInStream != null) {
							mmInStream.close();
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
					try {
						if (mmOutStream != null) {
							mmOutStream.close();
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
					try {
						if (mmSocket != null) {
							mmSocket.close();
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
					// A separate thread clears mDevice and the shared socket field and posts
					// ACTION_ACL_DISCONNECTED with a null device.
					new Thread() {
						@Override
						public void run() {
							mDevice = null;
							if (socket != null) {
								try {
									socket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								socket = null;
							}
							Message msg = mHandler
									.obtainMessage(ACTION_ACL_DISCONNECTED);
							msg.obj = mDevice;
							mHandler.sendMessage(msg);

						}
					}.start();
					break;
				}
			}
		}

		/**
		 * I/O errors are swallowed; a dead link shows up through run's cleanup, not here.
		 */
		public void write(byte[] buffer) {
			try {
				if (mmOutStream != null) {
					mmOutStream.write(buffer);
				}
			} catch (IOException e) {
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Only the classic path writes here; the BLE path sends the command from the
	 * services-discovered thread instead.
	 */
	private void autoWriteData() {
		String strData = mCommandObtain.getCommand();
		strData = strData.replace(" ", "");
		if (!bluetooth4)
			try {
				ConnectedThread r;
				// Copies the thread reference under the instance lock, then writes outside it; an
				// empty command after removing spaces is not sent.
				synchronized (this) {
					r = mConnectedThread;
				}

				if (strData.length() > 0) {
					r.write(hexStringToBytes(strData));
				}

			} catch (Exception e) {
			}
	}

	/**
	 * On the BLE path nothing happens unless the service is bound; otherwise it writes the frame
	 * to fff1, clears the connected flag, posts ACTION_POWER_OFF with null, waits, and unbinds.
	 */
	public void powerOff() {
		if (bluetooth4) {
			if (mBluetoothLeService != null) {
				final BluetoothGattCharacteristic bgc = mBluetoothLeService
						.getCharacteristic(
								mBluetoothLeService.getSupportedGattServices(),
								"fff1");
				if (bgc != null) {
					// An 8-byte frame: 0xFD, then 0x35, then five zero bytes, then 0x35 last.
					byte[] wdata = new byte[8];
					wdata[0] = (byte) 0xFD;
					wdata[1] = (byte) 0x35;
					wdata[wdata.length - 1] = (byte) 0x35;
					bgc.setValue(wdata);
					mBluetoothLeService.wirteCharacteristic(bgc);
				}
				if(singleton.getmConnected()){
					singleton.setmConnected(false);
				}
				mDevice = null;
				Message msg = mHandler.obtainMessage(ACTION_POWER_OFF);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);
				// Blocks the caller for one second so the write can reach the device before the
				// service is unbound.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (isServiceReg) {
					mContext.getApplicationContext().unbindService(
							mServiceConnection);
					isServiceReg = false;
				}
			}

		} else {
			// Classic path: sends the same 8-byte frame through the current reader thread; any
			// failure, including no thread, is swallowed.
			try {

				ConnectedThread r;
				synchronized (this) {
					r = mConnectedThread;
				}
				byte[] wdata = new byte[8];
				wdata[0] = (byte) 0xFD;
				wdata[1] = (byte) 0x35;
				wdata[wdata.length - 1] = (byte) 0x35;
				r.write(wdata);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Convert hex string to byte[]
	 * 
	 * @param hexString
	 *            the hex string
	 * @return byte[]
	 */
	private byte[] hexStringToBytes(String hexString) {
		// Null or empty input returns null; an odd length drops the last character, since length
		// counts whole pairs only.
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			// Combines two hex digits into one byte, so "FD" gives 0xF << 4 | 0xD = 0xFD.
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * Convert char to byte
	 * 
	 * @param c
	 *            char
	 * @return byte
	 */
	private byte charToByte(char c) {
		// Input is already uppercased, so a to f match; any other character gives -1, which after
		// the OR sets more bits of the result byte.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

}
