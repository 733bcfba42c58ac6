/*
 * Lets the user pick a Bluetooth LE device. It runs a 15-second LE scan, lists each named device
 * once, and returns the chosen device's address as the activity result before finishing. The
 * caller passes the name and address of the device it reports as connected. When that name is set,
 * it sits in row 0, drawn green with an edit icon, so the name list and the device list are offset
 * by one. The edit icon's callback either opens a rename box or disconnects, and both outcomes are
 * sent as local broadcasts. A local receiver, registered in onCreate and removed in onDestroy,
 * empties the list and rescans on a disconnect notice, or closes the screen on a connected notice.
 */
package tordevik.bluetoothcomsimplify40;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class BlueToothActivity extends Activity implements MyEditDiolag.OnSelectItmeListenter {
    /**
     * True while a scan runs. The bottom button reads it to choose between starting a fresh scan
     * and closing the activity.
     */
    private boolean mScanning;
    private Handler mHandler = null;
    /**
     * Scanned devices in the order found, matched by index to deviceListname. That list holds one
     * extra leading entry whenever connectname is set.
     */
    List<BluetoothDevice> deviceList;
    List<String> deviceListname;
    private DeviceAdapter deviceAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Scan length in milliseconds, passed to Handler.postDelayed.
     */
    private static final long SCAN_PERIOD = 15000;
    public static final String TAG = "DeviceListActivity";
    private static final int STATE_OFF = 10;
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private int datalength;
    String BackDataChannalFilePath = Environment.getExternalStorageDirectory().getPath() + "/BlueToothCiroData/DataChannal.bin";


    public final myaplication mainapp = myaplication.getInstance();
    public int screenwidth = 0;
    public int screenheight = 0;
    private float scale = 0.0f;
    private ServiceConnection onService = null;
    Boolean BlueToothEnable = true;//是否开通蓝牙的标志位，false为关闭状态
    public static final String ACTION_BLUETOOTHACTIVITY = "actionbluetoothactivity";
    public static final String ACTION_BLUETOOTHACTIVITY2 = "actionbluetoothactivity2";
    public static final String ACTION_REFESHBLUETOOTHACTIVITY = "actionrefreshbluetoothactivity";
    private int mState = UART_PROFILE_DISCONNECTED;
    private static final int UART_PROFILE_READY = 10;
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private BlueToothService mService = null;
    private BluetoothDevice mDevice = null;
    private byte[] ledoncommand = new byte[]{(byte) 0x1a, (byte) 0xa5, 0x01, 0x00, (byte) 0xef};
    private byte[] ledoffcommand = new byte[]{(byte) 0x1a, (byte) 0xa5, 0x00, 0x00, (byte) 0xef};
    private byte[] constantcommand = new byte[]{(byte) 0x1a, (byte) 0xa5, 0x02, 0x04, (byte) 0xff, 0x00, 0x00, 0x00, (byte) 0xef};
    private byte[] autocolorcommand = new byte[]{(byte) 0x1a, (byte) 0xa5, 0x04, 0x01, 0x00, (byte) 0xef};// 自动模式蓝牙指令
    private byte[] readcommand = new byte[]{(byte) 0x1a, (byte) 0xa5, 0x05, 0x00, (byte) 0xef};
    private byte[] databyte = new byte[100];
    private Boolean readpoll_flag = true;
    private EditText the_etrename = null;
    private TextView the_tvtittle = null, the_tvchannal = null;
    /**
     * Name and address of the device the caller reports as connected. An empty string means there
     * is none, and both are reset to empty together on any disconnect.
     */
    private String connectname = "", connectadress = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        getWindow().setFormat(PixelFormat.RGBA_8888);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bluetoothactivitylayout);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        DisplayMetrics dm = new DisplayMetrics();
        BlueToothActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // screenwidth is what sizes and places the edit dialog opened from row 0.
        scale = dm.density;
        this.screenwidth = dm.widthPixels;
        this.screenheight = dm.heightPixels;
        // The starting intent must carry a connectdevice string array with the name at index 0 and
        // the address at index 1; without it these lines throw.
        Bundle bundle = BlueToothActivity.this.getIntent().getExtras();
        String[] getconnect = bundle.getStringArray("connectdevice");
        connectname = getconnect[0];
        connectadress = getconnect[1];
        // Registered before any scan starts, so refresh notices are caught for the activity's
        // whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, makeGattUpdateIntentFilter());
        // Created on the main thread, so the delayed scan stop also runs there and may change the
        // button text.
        mHandler = new Handler();
        if (BlueToothEnable) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            }
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                BlueToothEnable = false;// so pause, stop and destroy leave the missing adapter alone
                finish();
                return;
            }
            // Reached only with a non-null adapter, so the lists and their ListView adapter exist
            // before the first scan starts.
            populateList();
        }
        Button btnConnectDisconnect = findViewById(R.id.btn_cancel);
        btnConnectDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves two roles: it rescans when idle and closes the activity while
                // a scan runs. A rescan empties both lists and puts the connected name back in row
                // 0, so the index offset used in mDeviceClickListener still holds.
                if (!mScanning) {
                    deviceList.clear();
                    deviceListname.clear();
                    deviceAdapter.notifyDataSetChanged();
                    if (!connectname.equals("")) {
                        deviceListname.add(connectname);
                    }
                    scanLeDevice(true);
                } else {
                    finish();
                }
            }
        });

    }
    /**
     * Binds deviceListname to the ListView, so every later change to that list must be followed by
     * notifyDataSetChanged before it shows.
     */
    private void populateList() {
        Log.d(TAG, "populateList");
        deviceList = new ArrayList<BluetoothDevice>();
        deviceListname = new ArrayList<String>();
        deviceAdapter = new DeviceAdapter(this, deviceListname);
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
        deviceListname.clear();
        if (!connectname.equals("")) {
            if (deviceListname != null) {
                deviceListname.add(connectname);
            }
            System.out.println("--" + connectname);
        }
        scanLeDevice(true);
    }
    /**
     * Starting a scan also posts a stop after SCAN_PERIOD (15 s), which resets the button label to
     * the scan text. The stop of an earlier scan is dropped first, so a rescan runs its full 15 s.
     */
    private void scanLeDevice(final boolean enable) {
        final Button btnnew = findViewById(R.id.btn_cancel);
        if (enable) {
            // Only this method posts to mHandler, so clearing all its callbacks removes nothing
            // but an older scheduled stop.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    btnnew.setText(R.string.scan);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            btnnew.setText("Scanning");
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            btnnew.setText(R.string.scan);
        }
    }
    /**
     * Each result is moved to the UI thread, since addDevice changes the lists the ListView
     * adapter reads.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device, rssi);
                }
            });
        }
    };
    /**
     * Keeps one entry per address: a device already in deviceList is ignored, and devices
     * reporting no name are dropped. Example: with connected name Lamp and results A, B, then A
     * again, names become [Lamp, A, B] and devices [A, B].
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;
        for (BluetoothDevice listdev : deviceList) {
            if (listdev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        if (deviceFound == false) {
            if (device.getName() == null) {
            } else {
                deviceList.add(device);
                if (device.getName() != null) {
                    deviceListname.add(device.getName());
                } else {
                    deviceListname.add(device.getAddress());
                }
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Adapter over the name list only. It shares that list object with the activity, so the
     * activity's clear and add calls appear after notifyDataSetChanged.
     */
    class DeviceAdapter extends BaseAdapter {
        Context context;
        List<String> devices;
        LayoutInflater inflater;
        public DeviceAdapter(Context context, List<String> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }
        @Override
        public int getCount() {
            return devices.size();
        }
        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewGroup vg;
            // Rows are recycled, so the text colour and icon visibility are set in every branch;
            // otherwise a reused row 0 would carry its green text and icon into other positions.
            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.device_element, null);
            }
            final TextView tvname = vg.findViewById(R.id.name);
            final ImageView ivedit = vg.findViewById(R.id.ivedit);
            tvname.setText(devices.get(position));
            tvname.setTextColor(Color.WHITE);
            // Row 0 is the connected device only while connectname is set, and only that row gets
            // green text and a clickable edit icon.
            if (!connectname.equals("")) {
                if (position == 0) {
                    tvname.setTextColor(Color.GREEN);
                    ivedit.setVisibility(View.VISIBLE);
                    ivedit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is shown before its window is resized to 40% of the
                            // screen width, with an x offset of a quarter of the width minus 10.
                            // On a 1080 px screen that gives width 432 and x 260. The dialog's
                            // choice comes back through OnSelectBack.
                            MyEditDiolag myrnamedialog = new MyEditDiolag(BlueToothActivity.this);
                            myrnamedialog.show();
                            WindowManager.LayoutParams p = myrnamedialog.getWindow().getAttributes();  //获取对话框当前的参数值
                            p.width = (int) (screenwidth * 0.40);    //宽度为屏幕的0.4
                            p.x = screenwidth / 4 - 10;
                            myrnamedialog.getWindow().setAttributes(p);  //设置生效
                            myrnamedialog.setOnSelectItmeListenter(BlueToothActivity.this);
                        }
                    });
                } else {
                    ivedit.setVisibility(View.INVISIBLE);
                }
            } else {
                ivedit.setVisibility(View.INVISIBLE);
            }
            return vg;
        }
    }
    /**
     * Stops the scan and returns the tapped device's address with RESULT_OK. With a connected
     * device, row 0 closes the screen with no result, and row n maps to deviceList[n-1], so row 2
     * gives the second scanned device. Without one, row n maps to deviceList[n].
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final String connectbluetooname = deviceListname.get(position);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (!connectadress.equals("")) {
                System.out.println("--有已经连接设备,点击的是位置" + position);
                if (position != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString(BluetoothDevice.EXTRA_DEVICE, deviceList.get(position - 1).getAddress());
                    Intent intent1 = new Intent();
                    intent1.putExtras(bundle);
                    setResult(RESULT_OK, intent1);
                    finish();
                } else {
                    finish();
                }
            } else {
                if (connectadress.equals("")) {// 连接换一个新的
                    Bundle bundle = new Bundle();
                    bundle.putString(BluetoothDevice.EXTRA_DEVICE, deviceList.get(position).getAddress());
                    Intent intent1 = new Intent();
                    intent1.putExtras(bundle);
                    setResult(RESULT_OK, intent1);
                    finish();
                }
            }
        }
    };
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
    @Override
    public void onStop() {
        super.onStop();
        if (BlueToothEnable) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (BlueToothEnable) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // A failing unregister is only logged, so teardown goes on.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        System.out.println("--蓝牙activity广播解除");
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (BlueToothEnable) {
            // Leaving the screen stops the scan and resets the button label to the scan text.
            scanLeDevice(false);
        }
    }
    /**
     * Handles only ACTION_REFESHBLUETOOTHACTIVITY, the single action in
     * makeGattUpdateIntentFilter, and senders must include the stringname extra. A disconnect
     * notice forgets the connected device, empties the list and starts a new 15 s scan. A
     * connected notice closes the activity.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_REFESHBLUETOOTHACTIVITY)) {
                if (intent.getStringExtra("stringname").equals("disconnect")) {
                    deviceList.clear();
                    deviceListname.clear();
                    connectname = "";
                    connectadress = "";
                    deviceAdapter.notifyDataSetChanged();
                    scanLeDevice(true);
                } else if (intent.getStringExtra("stringname").equals("connected")) {
                    finish();
                }
            }
        }
    };
    private void showMessage(String mString) {
        Toast.makeText(this, mString, Toast.LENGTH_SHORT).show();
    }
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Puts the text under stringname, the same key the receiver in this class reads.
     */
    private void broadcastUpdate(final String action, String stringdata) {
        final Intent intent = new Intent(action);
        intent.putExtra("stringname", stringdata);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REFESHBLUETOOTHACTIVITY);
        return intentFilter;
    }
    /**
     * Converts pixels to density-independent pixels, rounding positive values to the nearest whole
     * number by adding 0.5 before the cast. For example, 301 px at scale 2.0 gives 150.5 + 0.5,
     * which is 151.
     */
    public static int px2dip(float pxValue, float scale) {
        return (int) ((pxValue / scale) + 0.5f);
    }
    /**
     * Receives the edit dialog's choice: 0 opens a rename box and 1 disconnects. Any other value
     * does nothing.
     */
    @Override
    public void OnSelectBack(int BackInt) {
        if (BackInt == 0) {
            AlertDialog.Builder bulder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            final View myView = inflater.inflate(R.layout.myrenamedialog, null);
            bulder.setView(myView);
            the_etrename = myView.findViewById(R.id.etrename);
            the_tvtittle = myView.findViewById(R.id.tvtittle);
            // This path starts from row 0's edit icon, so index 0 holds the connected device's
            // current name.
            the_etrename.setText("" + deviceListname.get(0));
            the_etrename.addTextChangedListener(new TextWatcher() {
                private CharSequence s_back;
                private int selectionStart;
                private int selectionEnd;
                private boolean isEdit = true;    //是否更改数据标志位
                //变化前的数据
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    s_back = s;
                }
                //文字变化的瞬间
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
                //变化后的数据
                public void afterTextChanged(Editable s) {
                    selectionStart = the_etrename.getSelectionStart();
                    selectionEnd = the_etrename.getSelectionEnd();
                    // Once the text before the change exceeds 15 characters, the character before
                    // the cursor is removed and the title turns red; with the cursor at the start
                    // there is none, so a longer name is left as it is. At exactly 15 the title
                    // colour is left as it was.
                    if (s_back.length() > 15 && selectionStart > 0) {// 大约限制15个中文字符
                        s.delete(selectionStart - 1, selectionEnd);
                        int tempSelection = selectionStart;
                        the_etrename.setText(s);
                        the_etrename.setSelection(tempSelection);
                        the_tvtittle.setTextColor(Color.RED);
                    } else if (s_back.length() < 15) {
                        the_tvtittle.setTextColor(Color.WHITE);
                    }
                }
            });
            bulder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // An empty name only shows a toast, and the dialog still closes because AlertDialog
            // buttons dismiss it. Any other name is broadcast as ACTION_BLUETOOTHACTIVITY2; the
            // list row itself is left unchanged here.
            bulder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (the_etrename.getText().toString().equals("")) {
                        Toast.makeText(BlueToothActivity.this, "Name can not be empty!", Toast.LENGTH_SHORT).show();
                    } else {
                        broadcastUpdate(ACTION_BLUETOOTHACTIVITY2, the_etrename.getText().toString());
                    }
                }
            });
            bulder.show();
        } else if (BackInt == 1) {
            // Announces the disconnect, then clears local state the same way the disconnect notice
            // does. It stops any running scan and starts a fresh 15 s one.
            broadcastUpdate(ACTION_BLUETOOTHACTIVITY, "disconnect");
            deviceList.clear();
            deviceListname.clear();
            connectadress = "";
            connectname = "";
            deviceAdapter.notifyDataSetChanged();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            scanLeDevice(true);
        }
    }
}
