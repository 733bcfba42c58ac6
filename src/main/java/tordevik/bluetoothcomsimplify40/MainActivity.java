/*
 * Drives a Bluetooth LED light from one Android screen through a bound BlueToothService. Taps and
 * the slider set mode, color and a mode-specific value, which are packed into byte frames and
 * written only while connected and switched on. A background thread posts a tick to myhandler
 * every 1.2 s, and the handler reconnects to the saved address while the link is down. Service
 * broadcasts update mState. After a connect, a second thread polls a read frame every 2 s until
 * the reply is rebuilt in databyte and applied by doit. The screen also sizes its layout by hand
 * and handles permissions, a GPS prompt and Play in-app updates.
 */
package tordevik.bluetoothcomsimplify40;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult. onActivityResult handles only
     * REQUEST_SELECT_DEVICE and REQUEST_ENABLE_BT. Any other code, including REQUEST_ENABLE_GPS
     * and REQUEST_CODE_UPDATE, falls to its logging default.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    public static final int REQUEST_ENABLE_GPS = 11;
    private static final int UART_PROFILE_READY = 10;
    public static final String TAG = "nRFUART";
    /**
     * mState is only ever set to UART_PROFILE_CONNECTED or UART_PROFILE_DISCONNECTED, by the
     * connect and disconnect broadcasts. Each writeRXCharacteristic call in this activity first
     * checks it for CONNECTED.
     */
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private static final int STATE_OFF = 10;

    private int screenwidth=0;
    private int screenheight=0;
    //当前模式：2、恒亮模式，3、闪亮模式，4、自动循环
    private int mode=2;
    //当前颜色：1、红，2、黄，3、白，4、青，5、蓝，6、紫，7、绿
    private int color=1;
    //当前颜色亮度：0-255
    private int brightness=255;
    //闪亮时间
    private int flashtime=30;
    private int flashtime2=0;
    //自动颜色切换速度
    private int autospeed=50;

    /**
     * Channel values for the next constant or flash frame. getcolorvalue recomputes them from
     * color and brightness, and GetByte turns each into a frame byte.
     */
    private int redvalue=0;
    private int greenvalue=0;
    private int bluevalue=0;

    /**
     * Throttle gate for slider writes. It is set only by transmitcount after 50 ms.
     */
    private  Boolean  transmit_time_flag=false;
    private  boolean  btconnect =false;

    /**
     * True while the on image is shown on the off button. Color, mode and slider changes are
     * written only while it is true. The off button toggles it, and doit sets it from the mode
     * byte the light reports.
     */
    private boolean pressivoff=false;


    private LinearLayout the_lla;
    private LinearLayout the_lla1;
    private LinearLayout the_llb;
    private LinearLayout the_llb1;
    private LinearLayout the_llb2;
    private LinearLayout the_llb3;
    private LinearLayout the_llb4;
    private LinearLayout the_llc;
    private LinearLayout the_llc1;
    private LinearLayout the_llc11;
    private LinearLayout the_llc12;
    private LinearLayout the_llc13;
    private LinearLayout the_llc14;
    private LinearLayout the_llc2;
    private LinearLayout the_llc21;
    private LinearLayout the_llc22;
    private LinearLayout the_llc23;
    private LinearLayout the_llc24;
    private LinearLayout the_lld;

    private ImageView the_ivred;
    private ImageView the_ivyellow;
    private ImageView the_ivwhite;
    private ImageView the_ivcyan;
    private ImageView the_ivblue;
    private ImageView the_ivpuple;
    private ImageView the_ivgreen;

    private ImageView the_ivconnect;
    private ImageView the_ivconstant;
    private ImageView the_ivflash;
    private ImageView the_ivauto;
    private ImageView the_ivoff;

    private  SeekBar the_sk1;
    private ImageView the_ivbft;
    private TextView the_version;

    Boolean  BlueToothEnable=true;//如果需要蓝牙请设置为true，如果没有请设置为false

    private int mState = UART_PROFILE_DISCONNECTED;
    private BlueToothService mService = null;
    private BluetoothDevice mDevice = null;
    private BluetoothAdapter mBtAdapter = null;

    /**
     * These frames are sent as they stand, except for a few bytes overwritten in place before each
     * send: constantcommand bytes 4 to 6 take red, green and blue, and autocolorcommand byte 4
     * takes autospeed. The arrays therefore always hold the last values written.
     */
    private byte[] ledoncommand = new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x01, (byte) 0x00, (byte) 0xEF};
    private byte[] ledoffcommand = new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x00, (byte) 0x00, (byte) 0xEF};
    private byte[] constantcommand = new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x02, (byte) 0x04, (byte) 0xFF, (byte) 0x00, (byte) 0x00,(byte)0x00,(byte)0xEF};
    private byte[] autocolorcommand = new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x04, (byte) 0x01, (byte) 0x00, (byte)0xEF};
    /**
     * Sent by the poll thread every 2 s after a connect, until a complete reply has been buffered.
     */
    private byte[] readcommand = new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x05, (byte) 0x00, (byte)0xEF};

    /**
     * Keeps the 2 s read-poll thread running. It is cleared when a complete reply arrives, on
     * disconnect and in onDestroy, and set again on each connect.
     */
    private Boolean readpoll_flag=true;
    /**
     * Only onStopTrackingTouch uses this instance, calling its onFinish directly; start is never
     * called on it.
     */
    private transmitcount  transmittimer;
    String  DirPath = Environment.getExternalStorageDirectory().getPath() + "/BlueTooth";
    String  DeviceDataFilePath = Environment.getExternalStorageDirectory().getPath() + "/BlueTooth/Device.bin";

    public MyTxtFile myTxtFile=new MyTxtFile(this.getParent());
    public String bluetoothdevice="";

    /**
     * Keeps the 1.2 s reconnect thread looping until onDestroy clears it.
     */
    private Boolean  Treadstop=true;
    /**
     * Built with the no-argument Handler constructor while the activity is constructed on the main
     * thread, so handleMessage runs on the main thread and may touch views. The reconnect thread
     * and the data receiver both hand work to it.
     */
    public myhandler handler = new myhandler();
    /**
     * Toggles between 0 and 1 on each reconnect tick, so a connect is attempted on every second
     * tick. Setting it to 1 elsewhere makes the next tick skip its attempt.
     */
    byte connecttime=0;
    myaplication mainapp=myaplication.getInstance();

    /**
     * Name captured at a disconnect that happened with the adapter off. The device picker shows it
     * when mDevice.getName() returns null.
     */
    private  String devicenameback="null";
    /**
     * Holds mode while doit overwrites it, and is restored when the reported mode byte is 0, which
     * doit treats as switched off.
     */
    private int modezerosave=2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws. InitStatus then
        // makes the bars translucent, which is why InitView gets the height minus the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        InitStatus();

        if(BlueToothEnable) {//如果加载BlueTooth功能
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without an adapter the activity finishes before any view lookup, thread or service
            // bind. Clearing BlueToothEnable keeps onDestroy from undoing a bind that never was.
            if (mBtAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                BlueToothEnable=false;
                finish();
                return;
            }
        }
        // Missing permissions are requested before the saved device is read. Any denial later
        // finishes the activity in onRequestPermissionsResult.
        RequestPermissions();

        // The saved address is what the handler's reconnect loop connects to. An empty string, the
        // default when nothing is saved, turns auto-connect off.
        bluetoothdevice=GetAutoConnectDevice();

        if(BlueToothEnable) {
            //创建一个线程每1.2秒检测蓝牙
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (Treadstop) {
                        try {
                            Thread.sleep(1200);
                            Message msg = handler.obtainMessage();
                            msg.arg1 = 2;// 消息
                            handler.sendMessage(msg); // 发送消息
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            // Binding is asynchronous, so mService stays null until onServiceConnected runs later
            // on the main thread. The same call registers the broadcast receiver.
            service_init();
        }

        the_lla=findViewById(R.id.lla);
        the_lla1=findViewById(R.id.lla1);

        the_llb=findViewById(R.id.llb);
        the_llb1=findViewById(R.id.llb1);
        the_llb2=findViewById(R.id.llb2);
        the_llb3=findViewById(R.id.llb3);
        the_llb4=findViewById(R.id.llb4);

        the_llc=findViewById(R.id.llc);
        the_llc1=findViewById(R.id.llc1);
        the_llc11=findViewById(R.id.llc11);
        the_llc12=findViewById(R.id.llc12);
        the_llc13=findViewById(R.id.llc13);
        the_llc14=findViewById(R.id.llc14);

        the_llc2=findViewById(R.id.llc2);
        the_llc21=findViewById(R.id.llc21);
        the_llc22=findViewById(R.id.llc22);
        the_llc23=findViewById(R.id.llc23);
        the_llc24=findViewById(R.id.llc24);

        the_lld=findViewById(R.id.lld);

        the_ivred=findViewById(R.id.ivred);
        the_ivyellow=findViewById(R.id.ivyellow);
        the_ivwhite=findViewById(R.id.ivwhite);
        the_ivcyan=findViewById(R.id.ivcyan);
        the_ivblue=findViewById(R.id.ivblue);
        the_ivpuple=findViewById(R.id.ivpuple);
        the_ivgreen=findViewById(R.id.ivgreen);

        the_ivconnect=findViewById(R.id.ivconnect);
        the_ivconstant=findViewById(R.id.ivconstant);
        the_ivflash=findViewById(R.id.ivflash);
        the_ivauto=findViewById(R.id.ivauto);
        the_ivoff=findViewById(R.id.ivoff);

        the_sk1=findViewById(R.id.sk1);
        the_ivbft=findViewById(R.id.ivbst);
        the_version=findViewById(R.id.version);

        // A single listener serves every button. onTouch switches on the view id, and each view
        // gets both the click and the touch listener.
        ClickListener mclick=new ClickListener();
        the_ivred.setOnClickListener(mclick);
        the_ivred.setOnTouchListener(mclick);
        the_ivyellow.setOnClickListener(mclick);
        the_ivyellow.setOnTouchListener(mclick);
        the_ivwhite.setOnClickListener(mclick);
        the_ivwhite.setOnTouchListener(mclick);
        the_ivcyan.setOnClickListener(mclick);
        the_ivcyan.setOnTouchListener(mclick);
        the_ivblue.setOnClickListener(mclick);
        the_ivblue.setOnTouchListener(mclick);
        the_ivpuple.setOnClickListener(mclick);
        the_ivpuple.setOnTouchListener(mclick);
        the_ivgreen.setOnClickListener(mclick);
        the_ivgreen.setOnTouchListener(mclick);
        the_ivconnect.setOnClickListener(mclick);
        the_ivconnect.setOnTouchListener(mclick);
        the_ivconstant.setOnClickListener(mclick);
        the_ivconstant.setOnTouchListener(mclick);
        the_ivflash.setOnClickListener(mclick);
        the_ivflash.setOnTouchListener(mclick);
        the_ivauto.setOnClickListener(mclick);
        the_ivauto.setOnTouchListener(mclick);
        the_ivoff.setOnClickListener(mclick);
        the_ivoff.setOnTouchListener(mclick);

        // The slider sends at most one write per 50 ms. transmit_time_flag is raised only when a
        // 50 ms transmitcount finishes, and each send lowers it and starts a new timer.
        transmittimer=new transmitcount(50,50);
        // The slider means something different in each mode: brightness in mode 2, inverted flash
        // time in mode 3 and inverted auto speed in mode 4.
        the_sk1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (mState == UART_PROFILE_CONNECTED && pressivoff) {

                    // Calling onFinish directly runs its body at once, with no timer. The write
                    // below does not check transmit_time_flag, so the position where the finger
                    // lifts is always sent once while connected and on.
                    transmittimer.onFinish();

                    transmit_time_flag = false;
                    if(mode==2)
                    {
                        constantcommand[4] = GetByte(redvalue);
                        constantcommand[5] = GetByte(greenvalue);
                        constantcommand[6] = GetByte(bluevalue);
                        mService.writeRXCharacteristic(constantcommand);
                    }else if(mode==3)
                    {
                        // The flash frame is built fresh for each send. Red, green and blue go at
                        // indexes 5 to 7, and flashtime at both 8 and 12.
                        byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};
                        mService.writeRXCharacteristic(command);
                    }else if(mode==4)
                    {
                        autocolorcommand[4] = GetByte(autospeed);
                        mService.writeRXCharacteristic(autocolorcommand);
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touch-down closes the gate, and a fresh 50 ms timer reopens it, so the first
                // drag write comes at least 50 ms into the drag.
                if (mState == UART_PROFILE_CONNECTED && pressivoff) {
                    transmit_time_flag = false;
                    new transmitcount(50,50).start();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Local state follows the slider even when nothing is sent. A later mode, color or
                // on press then writes the latest value.
                switch(mode)
                {
                    case 2://常亮模式
                        brightness=progress;
                        getcolorvalue(color);
                        break;
                    case 3://闪亮模式
                        // Progress 100 gives flashtime 155. Progress 255 gives 0, which is raised
                        // to 1, so flashtime is never 0.
                        flashtime=255-progress;
                        if(flashtime==0)
                            flashtime=1;
                        break;
                    case 4://自动循环
                        // Progress 0 gives autospeed 255 and progress 255 gives 0. Unlike
                        // flashtime, 0 is kept.
                        autospeed=255-progress;
                        break;
                }
                if (mState == UART_PROFILE_CONNECTED && transmit_time_flag && pressivoff) {
                    transmit_time_flag = false;
                    if(mode==2)
                    {
                        constantcommand[4] = GetByte(redvalue);
                        constantcommand[5] = GetByte(greenvalue);
                        constantcommand[6] = GetByte(bluevalue);
                        mService.writeRXCharacteristic(constantcommand);
                    }else if(mode==3)
                    {
                        byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                        GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                        (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};

                        mService.writeRXCharacteristic(command);
                    }else if(mode==4)
                    {
                        autocolorcommand[4] = GetByte(autospeed);
                        mService.writeRXCharacteristic(autocolorcommand);
                    }
                    // Starting a new 50 ms timer re-arms the gate. Without it transmit_time_flag
                    // would stay false, and the drag would write nothing more until the next
                    // touch-down.
                    if(BlueToothEnable) {
                        new transmitcount(50, 50).start();
                    }
                }

            }
        });
        // Full display size in pixels. InitView receives the height with the status bar height
        // taken off.
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenwidth=dm.widthPixels;
        screenheight=dm.heightPixels;
        InitView(screenwidth, screenheight-getStatusHeight(this));
        InAppUpdateCheck();//google应用商店app自动更新检测
        // The prompt is considered only when Tool reports GPS off, and OpenGpsTipDialog can still
        // skip it if the user asked not to be reminded.
        if (!Tool.checkGPSIsOpen(this)) {
            OpenGpsTipDialog();
        }
    }

    /**
     * Reads the status bar height by reflecting on the internal framework dimen class to get the
     * status_bar_height resource id, then converts it to pixels. Any failure is printed and -1 is
     * returned, in which case InitView gets the full screen height plus one.
     */
    public static int getStatusHeight(Context context) {

        int statusHeight = -1;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(object).toString());
            statusHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }
    //初始化沉浸状态栏
    void InitStatus()
    {
        // Translucent status and navigation bars need API 19, so older versions keep the default
        // window.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
    void RequestPermissions()
    {
        // Collects only the permissions not yet granted and asks for them in a single request with
        // code 1. Nothing is requested when all three are granted.
        List<String> permList = new ArrayList<String>();

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            permList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permList.isEmpty())
        {
            //主动获取权限
            ActivityCompat.requestPermissions(this,permList.toArray(new String[permList.size()]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches RequestPermissions. Each denied entry shows a toast and calls finish. An
        // empty result array, as on a cancelled request, is ignored.
        if (requestCode == 1)
        {
            if (grantResults.length > 0)
            {
                for (int i = 0; i < grantResults.length; i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        Toast.makeText(this, "The user refuses permission and the program exits！", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume checks again for an update that finished downloading in the background.
        InAppUpdateInstall();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 1.2 s check loop and the 2 s read poll, which would otherwise write through
        // the released service. Clearing BlueToothEnable also blocks any reconnect that is still
        // queued in the handler.
        Treadstop=false;
        readpoll_flag=false;
        Log.d(TAG, "onDestroy()");
        if(BlueToothEnable) {
            BlueToothEnable=false;
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
            } catch (Exception ignore) {
                Log.e(TAG, ignore.toString());
            }
            unbindService(mServiceConnection);
            mService.stopSelf();
            mService.close();
            mService = null;
            System.out.println("--mService= null");
        }

    }
    /**
     * Sizes the layout bands by hand. The top band is 12% of h, then comes a row of four w/4
     * squares. What is left is split 85% to a middle block, made of a (w - w/4) wide column and a
     * w/4 wide column of four rows each, and 15% to a bottom band. For w = 1080 and h = 1920: top
     * 230, squares 270, remainder 1420, middle 1207 with rows of 301, bottom 213.
     */
    void InitView(int w,int h)
    {
        double tempheight=0;
        // Cast to int first so tempheight is a whole pixel count. Every height below the top band
        // is derived from it.
        tempheight=(int)(h*0.12);
        ViewGroup.LayoutParams lp=the_lla.getLayoutParams();
        lp.width=w;
        lp.height=(int)tempheight;
        lp=the_lla1.getLayoutParams();
        lp.width=(int)(w*0.65);
        lp.height=(int)(tempheight*0.65);

        double temph=0;
        int tempwidth=w/4;
        lp=the_llb.getLayoutParams();
        lp.width=w;
        lp.height=tempwidth;
        lp=the_llb1.getLayoutParams();
        lp.width=tempwidth;
        lp.height=tempwidth;
        lp=the_llb2.getLayoutParams();
        lp.width=tempwidth;
        lp.height=tempwidth;
        lp=the_llb3.getLayoutParams();
        lp.width=tempwidth;
        lp.height=tempwidth;
        lp=the_llb4.getLayoutParams();
        lp.width=tempwidth;
        lp.height=tempwidth;
        temph=h-tempheight-tempwidth;
        temph=temph*0.85;
        lp=the_llc.getLayoutParams();
        lp.width=w;
        lp.height=(int)(temph);
        lp=the_llc1.getLayoutParams();
        lp.width=w-tempwidth;
        lp.height=(int)(temph);
        lp=the_llc11.getLayoutParams();
        lp.width=w - tempwidth;
        lp.height=(int)(temph/4);
        lp=the_llc12.getLayoutParams();
        lp.width=w - tempwidth;
        lp.height=(int)(temph/4);
        lp=the_llc13.getLayoutParams();
        lp.width=w - tempwidth;
        lp.height=(int)(temph/4);
        lp=the_llc14.getLayoutParams();
        lp.width=w - tempwidth;
        lp.height=(int)(temph/4);
        lp=the_llc2.getLayoutParams();
        lp.width=tempwidth;
        lp.height=(int)(temph);
        lp=the_llc21.getLayoutParams();
        lp.width=tempwidth;
        lp.height=(int)(temph/4);
        lp=the_llc22.getLayoutParams();
        lp.width=tempwidth;
        lp.height=(int)(temph/4);
        lp=the_llc22.getLayoutParams();
        lp.width=tempwidth;
        lp.height=(int)(temph/4);
        lp=the_llc23.getLayoutParams();
        lp.width=tempwidth;
        lp.height=(int)(temph/4);
        lp=the_llc24.getLayoutParams();
        lp.width=tempwidth;
        lp.height=(int)(temph/4);
        lp=the_lld.getLayoutParams();
        lp.width=w;
        lp.height=(int)((h-tempheight-tempwidth)*0.15);
        // Applying the current mode and color sets the button images, the slider position and the
        // slider icon from the field defaults.
        ChangeMode(mode);
        ChangeColor(color);

        the_version.setText("V"+getVersionName(this));
        // setTextSize with a bare float uses sp, so the size follows screen width: 1080 px gives
        // 7.56.
        the_version.setTextSize(screenwidth*0.007f);
    }
    /**
     * Returns the package's versionName. The built-in string is returned only when the package
     * lookup throws.
     */
    public static String getVersionName(Context context){
        PackageManager manager = context.getPackageManager();
        String name = "V1.2";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Highlights the chosen mode button and moves the slider to that mode's value by reversing
     * onProgressChanged's mapping: brightness, 255 - flashtime or 255 - autospeed. setProgress
     * calls onProgressChanged when the position changes, so the listener recomputes the same
     * values. Values other than 2 to 4 leave the views untouched.
     */
    void ChangeMode(int c)
    {
        switch(c)
        {
            case 2://常亮模式
                ivcolorchange(true);
                the_ivconstant.setImageResource(R.mipmap.constantcolor);
                the_ivflash.setImageResource(R.mipmap.flashcolorselect);
                the_ivauto.setImageResource(R.mipmap.autocolorselect);
                the_sk1.setProgress(brightness);
                the_ivbft.setImageResource(R.mipmap.brightness);
                break;
            case 3://闪亮模式
                ivcolorchange(true);
                the_ivconstant.setImageResource(R.mipmap.constantcolorcelect);
                the_ivflash.setImageResource(R.mipmap.flashcolor);
                the_ivauto.setImageResource(R.mipmap.autocolorselect);
                the_sk1.setProgress(255-flashtime);
                the_ivbft.setImageResource(R.mipmap.time);
                break;
            case 4://自动循环
                // Auto mode disables the seven color buttons. A disabled view does not pass
                // touches to its OnTouchListener, so color taps do nothing until another mode is
                // chosen.
                ivcolorchange(false);
                the_ivconstant.setImageResource(R.mipmap.constantcolorcelect);
                the_ivflash.setImageResource(R.mipmap.flashcolorselect);
                the_ivauto.setImageResource(R.mipmap.autocolor);
                the_sk1.setProgress(255-autospeed);
                the_ivbft.setImageResource(R.mipmap.time);
                break;
        }
    }
    void ivcolorchange(Boolean b)
    {
        if(b)
        {
            the_ivred.setEnabled(true);
            the_ivyellow.setEnabled(true);
            the_ivwhite.setEnabled(true);
            the_ivcyan.setEnabled(true);
            the_ivblue.setEnabled(true);
            the_ivpuple.setEnabled(true);
            the_ivgreen.setEnabled(true);
        }
        else
        {
            the_ivred.setEnabled(false);
            the_ivyellow.setEnabled(false);
            the_ivwhite.setEnabled(false);
            the_ivcyan.setEnabled(false);
            the_ivblue.setEnabled(false);
            the_ivpuple.setEnabled(false);
            the_ivgreen.setEnabled(false);
        }
    }
    /**
     * Shows the bright image on the button for color c and the plain image on the other six. Any
     * value outside 1 to 7 changes nothing.
     */
    void ChangeColor(int c)
    {
        switch(c)
        {
            case 1://红
                the_ivred.setImageResource(R.mipmap.redbright);
                the_ivyellow.setImageResource(R.mipmap.yellow);
                the_ivwhite.setImageResource(R.mipmap.white);
                the_ivcyan.setImageResource(R.mipmap.cyan);
                the_ivblue.setImageResource(R.mipmap.blue);
                the_ivpuple.setImageResource(R.mipmap.purple);
                the_ivgreen.setImageResource(R.mipmap.green);
                break;
            case 2://黄
                the_ivred.setImageResource(R.mipmap.red);
                the_ivyellow.setImageResource(R.mipmap.yellowbright);
                the_ivwhite.setImageResource(R.mipmap.white);
                the_ivcyan.setImageResource(R.mipmap.cyan);
                the_ivblue.setImageResource(R.mipmap.blue);
                the_ivpuple.setImageResource(R.mipmap.purple);
                the_ivgreen.setImageResource(R.mipmap.green);
                break;
            case 3://白
                the_ivred.setImageResource(R.mipmap.red);
                the_ivyellow.setImageResource(R.mipmap.yellow);
                the_ivwhite.setImageResource(R.mipmap.whitebright);
                the_ivcyan.setImageResource(R.mipmap.cyan);
                the_ivblue.setImageResource(R.mipmap.blue);
                the_ivpuple.setImageResource(R.mipmap.purple);
                the_ivgreen.setImageResource(R.mipmap.green);
                break;
            case 4://青
                the_ivred.setImageResource(R.mipmap.red);
                the_ivyellow.setImageResource(R.mipmap.yellow);
                the_ivwhite.setImageResource(R.mipmap.white);
                the_ivcyan.setImageResource(R.mipmap.cyanbright);
                the_ivblue.setImageResource(R.mipmap.blue);
                the_ivpuple.setImageResource(R.mipmap.purple);
                the_ivgreen.setImageResource(R.mipmap.green);
                break;
            case 5://蓝
                the_ivred.setImageResource(R.mipmap.red);
                the_ivyellow.setImageResource(R.mipmap.yellow);
                the_ivwhite.setImageResource(R.mipmap.white);
                the_ivcyan.setImageResource(R.mipmap.cyan);
                the_ivblue.setImageResource(R.mipmap.bluebright);
                the_ivpuple.setImageResource(R.mipmap.purple);
                the_ivgreen.setImageResource(R.mipmap.green);
                break;
            case 6://紫
                the_ivred.setImageResource(R.mipmap.red);
                the_ivyellow.setImageResource(R.mipmap.yellow);
                the_ivwhite.setImageResource(R.mipmap.white);
                the_ivcyan.setImageResource(R.mipmap.cyan);
                the_ivblue.setImageResource(R.mipmap.blue);
                the_ivpuple.setImageResource(R.mipmap.purplebright);
                the_ivgreen.setImageResource(R.mipmap.green);
                break;
            case 7://绿
                the_ivred.setImageResource(R.mipmap.red);
                the_ivyellow.setImageResource(R.mipmap.yellow);
                the_ivwhite.setImageResource(R.mipmap.white);
                the_ivcyan.setImageResource(R.mipmap.cyan);
                the_ivblue.setImageResource(R.mipmap.blue);
                the_ivpuple.setImageResource(R.mipmap.purple);
                the_ivgreen.setImageResource(R.mipmap.greenbright);
                break;
        }
    }

    /**
     * While connected, Back goes to the home screen instead of finishing, so the activity, the
     * bound service and the link stay alive. Otherwise a dialog asks before finishing.
     */
    @Override
    public void onBackPressed() {

        if(mState==UART_PROFILE_CONNECTED)
        {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.popup_title)
                    .setMessage(R.string.popup_message)
                    .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }

                    })
                    .setNegativeButton(R.string.popup_no, null)
                    .show();
        }
    }
    @SuppressLint("MissingPermission")
    private void broadcastUpdate(final String action,String name) {
        final Intent intent = new Intent(action);
        intent.putExtra("stringname", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void service_init() {
        Intent bindIntent = new Intent(this, BlueToothService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Registered through LocalBroadcastManager, so only broadcasts sent through it in this app
        // reach the receiver. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }
    /**
     * Covers five service events and two requests sent from BlueToothActivity. onReceive tests the
     * action against each one in turn.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BlueToothService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BlueToothService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BlueToothService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BlueToothService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BlueToothService.DEVICE_DOES_NOT_SUPPORT_UART);
        intentFilter.addAction(BlueToothActivity.ACTION_BLUETOOTHACTIVITY);
        intentFilter.addAction(BlueToothActivity.ACTION_BLUETOOTHACTIVITY2);
        return intentFilter;
    }
    //蓝牙服务连接监听回调
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // The binder is cast to the service's local binder to reach the service object directly.
        // If initialize returns false, the activity finishes.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BlueToothService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }
        // Called when the service connection is lost unexpectedly, not on unbindService. mService
        // is cleared so no stale instance is used.
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //连接成功
            if (action.equals(BlueToothService.ACTION_GATT_CONNECTED))
            {
                the_ivconnect.setImageResource(R.mipmap.disconnect);
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "UART_CONNECT_MSG");
                        mState = UART_PROFILE_CONNECTED;
                        System.out.println("--coneect ok");
                        // The connected address becomes bluetoothdevice and is saved a few lines
                        // on, so the reconnect loop targets this device next time.
                        bluetoothdevice=mDevice.getAddress();
                        broadcastUpdate(BlueToothActivity.ACTION_REFESHBLUETOOTHACTIVITY,"connected");
                        // A device that reports no name is disconnected, and the picker opens with
                        // an empty pair. connecttime = 1 makes the next reconnect tick skip its
                        // attempt. The address is still saved below.
                        if(null==mDevice.getName()&&mState == UART_PROFILE_CONNECTED&&mDevice!=null)
                        {
                            connecttime=1;
                            mService.disconnect();
                            //用户选择蓝牙设备
                            Intent newIntent = new Intent(MainActivity.this, BlueToothActivity.class);
                            String[] autodevice=new String[]{"",""};
                            newIntent.putExtra("connectdevice",autodevice);
                            startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                        }
                        SaveAutoConnectDevice(bluetoothdevice);
                        //定时查询灯的参数
                        readpoll_flag=true;
                        // The parameters are polled every 2 s until a full reply arrives
                        // (readpoll_flag goes false in the data handler) or the link drops.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (readpoll_flag) {
                                    try {
                                        Thread.sleep(2000);
                                        // mState and the flag are checked again after each sleep,
                                        // so no read is written after a disconnect that happened
                                        // during the sleep.
                                        if(mState == UART_PROFILE_CONNECTED&& readpoll_flag)
                                            mService.writeRXCharacteristic(readcommand);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                    }
                });
            }
            //Disconnected
            if (action.equals(BlueToothService.ACTION_GATT_DISCONNECTED))
            {
                the_ivconnect.setImageResource(R.mipmap.connect);
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        System.out.println("--UART_DISCONNECT_MSG");
                        mState = UART_PROFILE_DISCONNECTED;
                        if(!mBtAdapter.isEnabled())
                        {
                            devicenameback=mDevice.getName();
                        }
                        System.out.println("--" +mDevice.getName()+"|"+mDevice.getAddress());
                        // Every disconnect stops and closes the service's connection. Reconnecting
                        // goes through the handler loop, which calls connect with the saved
                        // address.
                        mService.stopSelf();
                        mService.close();
                        broadcastUpdate(BlueToothActivity.ACTION_REFESHBLUETOOTHACTIVITY,"disconnect");
                        // Clearing readpoll_flag ends the poll thread when its current 2 s sleep
                        // ends.
                        readpoll_flag=false;
                    }
                });
            }
            //Service Discovery
            if (action.equals(BlueToothService.ACTION_GATT_SERVICES_DISCOVERED)) {
                // Notifications are enabled only once discovery is reported, not at connect time.
                mService.enableTXNotification();
            }
            //Data Notification
            if (action.equals(BlueToothService.ACTION_DATA_AVAILABLE))
            {
                final byte[] txValue = intent.getByteArrayExtra(BlueToothService.EXTRA_DATA);
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Bytes are appended to databyte across broadcasts, so a reply split
                            // over several notifications is rebuilt; datalength is the fill count.
                            // Any exception in this block is logged, not rethrown.
                            for(int i=0;i<txValue.length;i++)
                            {
                                databyte[datalength++]=txValue[i];
                            }
                            if(GetInt(databyte[0])==0x1a)
                            {
                                if(GetInt(databyte[1])==0xA5){
                                    // A frame counts as complete once more than length+4 bytes are
                                    // buffered, where the length comes from byte 3: header,
                                    // command, length, payload and end byte. For a length byte of
                                    // 11, that happens at the 16th byte, and doit reads up to
                                    // index 14.
                                    if(datalength>4&&(datalength>(databyte[3]+4)))
                                    {
                                        // Resetting datalength leaves the bytes in databyte, which
                                        // is what doit reads when the handler takes the arg1 = 3
                                        // message. readpoll_flag = false stops further read
                                        // requests.
                                        datalength=0;
                                        readpoll_flag=false;
                                        Message msge = handler.obtainMessage();
                                        msge.arg1 = 3;
                                        handler.sendMessage(msge);

                                    }
                                }else if(datalength!=1)
                                {
                                    datalength=0;
                                }

                            }
                            else
                            {
                                datalength=0;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });
            }
            //设备不支持UART
            if (action.equals(BlueToothService.DEVICE_DOES_NOT_SUPPORT_UART)){
                showMessage("Device doesn't support UART. Disconnecting");
                mService.disconnect();
                // connecttime = 1 makes the next reconnect tick skip its attempt after this
                // disconnect.
                connecttime=1;
            }

            //接收广播断开蓝牙
            if (action.equals(BlueToothActivity.ACTION_BLUETOOTHACTIVITY))
            {
                String stringname = intent.getStringExtra("stringname");
                // Clearing the saved address stops the reconnect loop, whose connect needs a
                // non-empty bluetoothdevice, so a disconnect asked for by the user stays in
                // effect.
                if(stringname.equals("disconnect")&&mState ==UART_PROFILE_CONNECTED&&mDevice!=null)
                {
                    mService.disconnect();
                    bluetoothdevice="";
                    SaveAutoConnectDevice(bluetoothdevice);
                }
            }
            //接收广播修改蓝牙名，并断开蓝牙
            if (action.equals(BlueToothActivity.ACTION_BLUETOOTHACTIVITY2))
            {
                String stringname = intent.getStringExtra("stringname");
                if(mState ==UART_PROFILE_CONNECTED)
                {
                    // The rename frame is the header, 0x07, a length byte, the name bytes and an
                    // end byte. For a 3-byte name it is 8 bytes long: the name sits at 4 to 6
                    // and the end byte at 7.
                    byte [] p1 =stringname.getBytes();
                    byte[]  com=new byte[5+p1.length];
                    com[0]=(byte)0x1a;
                    com[1]=(byte)0xA5;
                    com[2]=(byte)0x07;
                    // The length and the loop count are the byte count of the encoded name, which
                    // is more than the character count for characters outside ASCII.
                    com[3]=GetByte(p1.length);
                    com[4+p1.length]=(byte)0xEF;
                    for(int i=4;i<4+p1.length;i++)
                    {
                        com[i]=p1[i-4];
                    }
                    mService.writeRXCharacteristic(com);
                    // The disconnect is deferred 300 ms by renamecount, giving the rename write
                    // that long before the link drops. The saved address is cleared so the loop
                    // does not reconnect on its own.
                    new renamecount(300,300).start();
                    bluetoothdevice="";
                    SaveAutoConnectDevice(bluetoothdevice);
                }

            }

        }
    };
    /**
     * One-shot 300 ms timer started by the rename branch. onFinish disconnects only if still
     * connected, and onTick does nothing.
     */
    class renamecount  extends CountDownTimer
    {

        public renamecount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if(mState ==UART_PROFILE_CONNECTED&&mDevice!=null) {
                mService.disconnect();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

    }
    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // A result for REQUEST_ENABLE_BT is only logged. Once the adapter is on, the
                // reconnect loop acts on its next tick.
                if (resultCode != Activity.RESULT_OK) {
                    Log.d(TAG, "BT not enabled");
                }
                break;
            case REQUEST_SELECT_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    //连接选中的蓝牙设备
                    mService.disconnect();
                    // bluetoothdevice is cleared first so the reconnect loop does not start its
                    // own connect during the wait. The connected branch of the receiver sets it
                    // again from mDevice.
                    bluetoothdevice="";
                    the_ivconnect.setImageResource(R.mipmap.connect);
                    // The 1 s wait runs on a worker thread, not the main thread. The chosen
                    // address becomes mDevice before connect, so the connected branch can read its
                    // name and address.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                if (mDevice != null) {
                                    mDevice = null;
                                }
                                mService.close();
                                String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                                mDevice =BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                                mService.connect(deviceAddress);
                                System.out.println("--mDevice mService");
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
            default:
                Log.e(TAG, "wrong request code");
                break;
        }
    }

    /**
     * onClick is empty and all behaviour is in onTouch. ACTION_DOWN dims the button to half alpha,
     * and ACTION_UP restores it and acts. Returning false leaves the event unconsumed, so the
     * view's own handling still runs.
     */
    class ClickListener implements View.OnClickListener,View.OnTouchListener
    {
        @Override
        public void onClick(View view)
        {
        }

        @SuppressLint("MissingPermission")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (view.getId())
            {
                case R.id.ivconnect:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivconnect.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivconnect.setAlpha(1.0f);
                        // On release the image is set again from mState, so it matches the link as
                        // it is now.
                        if (mState == UART_PROFILE_CONNECTED)
                            the_ivconnect.setImageResource(R.mipmap.disconnect);
                        else if (mState == UART_PROFILE_DISCONNECTED)
                            the_ivconnect.setImageResource(R.mipmap.connect);

                        //连接蓝牙设备或者断开设备事件
                        if (BlueToothEnable && !mBtAdapter.isEnabled()) {
                            Log.i(TAG, "onClick - BT not enabled yet");
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                        }
                        else {
                            //用户选择蓝牙设备
                            Intent newIntent = new Intent(MainActivity.this, BlueToothActivity.class);
                            String[] autodevice=new String[]{"",""};
                            // When connected, the picker gets the current name, or devicenameback
                            // if the name is null, plus the address. Otherwise it gets an empty
                            // pair.
                            if (mState == UART_PROFILE_CONNECTED)
                            {
                                 if(mDevice.getName()!=null)
                                     autodevice[0]=(mDevice.getName());
                                 else
                                     autodevice[0]=(devicenameback);
                                 if(mDevice.getAddress()!=null)
                                    autodevice[1]=(mDevice.getAddress());
                                newIntent.putExtra("connectdevice",autodevice);
                            }
                            else
                            {
                                newIntent.putExtra("connectdevice",new String[]{"",""});
                            }
                            startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);

                        }
                    }
                    break;
                case R.id.ivred:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivred.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivred.setAlpha(1.0f);
                        color=1;
                        ChangeColor(color);
                        getcolorvalue(color);
                        // Color taps write only in modes 2 and 3, since the auto frame carries no
                        // color, and only while connected and on. The same pattern repeats for
                        // each color button below.
                        if (mState == UART_PROFILE_CONNECTED&&pressivoff) {

                            if(mode==2)
                            {
                                constantcommand[4] = GetByte(redvalue);
                                constantcommand[5] = GetByte(greenvalue);
                                constantcommand[6] = GetByte(bluevalue);
                                mService.writeRXCharacteristic(constantcommand);
                            }else if(mode==3)
                            {
                                byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                        GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                        (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};
                                mService.writeRXCharacteristic(command);
                            }
                        }
                    }
                    break;
                case R.id.ivyellow:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivyellow.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivyellow.setAlpha(1.0f);
                        color=2;
                        ChangeColor(color);
                        getcolorvalue(color);
                        if (mState == UART_PROFILE_CONNECTED&&pressivoff) {

                            if(mode==2)
                            {
                                constantcommand[4] = GetByte(redvalue);
                                constantcommand[5] = GetByte(greenvalue);
                                constantcommand[6] = GetByte(bluevalue);
                                mService.writeRXCharacteristic(constantcommand);
                            }else if(mode==3)
                            {
                                byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                        GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                        (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};
                                mService.writeRXCharacteristic(command);
                            }
                        }
                    }
                    break;
                case R.id.ivwhite:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivwhite.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivwhite.setAlpha(1.0f);
                        color=3;
                        ChangeColor(color);
                        getcolorvalue(color);
                        if (mState == UART_PROFILE_CONNECTED&&pressivoff) {

                            if(mode==2)
                            {
                                constantcommand[4] = GetByte(redvalue);
                                constantcommand[5] = GetByte(greenvalue);
                                constantcommand[6] = GetByte(bluevalue);
                                mService.writeRXCharacteristic(constantcommand);
                            }else if(mode==3)
                            {
                                byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                        GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                        (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};
                                mService.writeRXCharacteristic(command);
                            }
                        }
                    }
                    break;
                case R.id.ivcyan:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivcyan.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivcyan.setAlpha(1.0f);
                        color=4;
                        ChangeColor(color);
                        getcolorvalue(color);
                        if (mState == UART_PROFILE_CONNECTED&&pressivoff) {

                            if(mode==2)
                            {
                                constantcommand[4] = GetByte(redvalue);
                                constantcommand[5] = GetByte(greenvalue);
                                constantcommand[6] = GetByte(bluevalue);
                                mService.writeRXCharacteristic(constantcommand);
                            }else if(mode==3)
                            {
                                byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                        GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                        (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};
                                mService.writeRXCharacteristic(command);
                            }
                        }
                    }
                    break;
                case R.id.ivblue:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivblue.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivblue.setAlpha(1.0f);
                        color=5;
                        ChangeColor(color);
                        getcolorvalue(color);
                        if (mState == UART_PROFILE_CONNECTED&&pressivoff) {

                            if(mode==2)
                            {
                                constantcommand[4] = GetByte(redvalue);
                                constantcommand[5] = GetByte(greenvalue);
                                constantcommand[6] = GetByte(bluevalue);
                                mService.writeRXCharacteristic(constantcommand);
                            }else if(mode==3)
                            {
                                byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                        GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                        (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};
                                mService.writeRXCharacteristic(command);
                            }
                        }
                    }
                    break;
                case R.id.ivpuple:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivpuple.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivpuple.setAlpha(1.0f);
                        color=6;
                        ChangeColor(color);
                        getcolorvalue(color);
                        if (mState == UART_PROFILE_CONNECTED&&pressivoff) {

                            if(mode==2)
                            {
                                constantcommand[4] = GetByte(redvalue);
                                constantcommand[5] = GetByte(greenvalue);
                                constantcommand[6] = GetByte(bluevalue);
                                mService.writeRXCharacteristic(constantcommand);
                            }else if(mode==3)
                            {
                                byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                        GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                        (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};
                                mService.writeRXCharacteristic(command);
                            }
                        }
                    }
                    break;
                case R.id.ivgreen:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivgreen.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivgreen.setAlpha(1.0f);
                        color=7;
                        ChangeColor(color);
                        getcolorvalue(color);
                        if (mState == UART_PROFILE_CONNECTED&&pressivoff) {

                            if(mode==2)
                            {
                                constantcommand[4] = GetByte(redvalue);
                                constantcommand[5] = GetByte(greenvalue);
                                constantcommand[6] = GetByte(bluevalue);
                                mService.writeRXCharacteristic(constantcommand);
                            }else if(mode==3)
                            {
                                byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                        GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                        (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};
                                mService.writeRXCharacteristic(command);
                            }
                        }
                    }
                    break;
                case R.id.ivconstant:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivconstant.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivconstant.setAlpha(1.0f);
                        // A mode press writes the new mode's frame at once when connected and on.
                        // ChangeMode has already moved the slider to that mode's stored value.
                        mode=2;
                        ChangeMode(mode);
                        if (mState == UART_PROFILE_CONNECTED&&pressivoff) {
                            constantcommand[4] = GetByte(redvalue);
                            constantcommand[5] = GetByte(greenvalue);
                            constantcommand[6] = GetByte(bluevalue);
                            mService.writeRXCharacteristic(constantcommand);
                        }
                    }
                    break;
                case R.id.ivflash:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivflash.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivflash.setAlpha(1.0f);
                        mode=3;
                        ChangeMode(mode);
                        if (mState == UART_PROFILE_CONNECTED&&pressivoff) {
                            byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                    GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                    (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};
                            mService.writeRXCharacteristic(command);
                        }
                    }
                    break;
                case R.id.ivauto:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivauto.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivauto.setAlpha(1.0f);
                        mode=4;
                        ChangeMode(mode);
                        if (mState == UART_PROFILE_CONNECTED&&pressivoff) {
                            autocolorcommand[4] = GetByte(autospeed);
                            mService.writeRXCharacteristic(autocolorcommand);
                        }
                    }
                    break;
                case R.id.ivoff:
                    if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        the_ivoff.setAlpha(0.5f);
                    }else if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        the_ivoff.setAlpha(1.0f);
                        // The button toggles pressivoff. Turning on resends the current mode's
                        // frame, and turning off sends ledoffcommand. The image follows the new
                        // state even when not connected, and doit may overwrite it later.
                        if(!pressivoff)
                        {
                            pressivoff=true;
                            the_ivoff.setImageResource(R.mipmap.on);
                            if (mState == UART_PROFILE_CONNECTED)
                            {
                                if(mode==2)
                                {
                                    constantcommand[4] = GetByte(redvalue);
                                    constantcommand[5] = GetByte(greenvalue);
                                    constantcommand[6] = GetByte(bluevalue);
                                    mService.writeRXCharacteristic(constantcommand);
                                }else if(mode==3)
                                {
                                    byte [] command=new byte[]{(byte) 0x1A, (byte) 0xA5, (byte) 0x03, (byte) 0x09, (byte) 0x02,
                                            GetByte(redvalue), GetByte(greenvalue),GetByte(bluevalue), GetByte(flashtime),
                                            (byte)0x00,(byte)0x00,(byte)0x00,GetByte(flashtime),(byte)0xEF};
                                    mService.writeRXCharacteristic(command);
                                }else if(mode==4)
                                {
                                    autocolorcommand[4] = GetByte(autospeed);
                                    mService.writeRXCharacteristic(autocolorcommand);
                                }
                            }
                        }
                        else
                        {
                            pressivoff=false;
                            the_ivoff.setImageResource(R.mipmap.off);
                            if (mState == UART_PROFILE_CONNECTED) {
                                mService.writeRXCharacteristic(ledoffcommand);
                            }
                        }
                    }
                    break;
            }
            return false;
        }
    }
    /**
     * Each instance opens the slider write gate once, when its single 50 ms interval ends. onTick
     * does nothing.
     */
    class transmitcount  extends CountDownTimer
    {

        public transmitcount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            transmit_time_flag=true;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

    }


    /**
     * Turns color and brightness into channel values. Active channels get brightness + 10, clamped
     * to 255, and the rest get 0. Yellow at brightness 100 gives red = green = 110 and blue = 0;
     * at 250 the channels become 255. Colors outside 1 to 7 keep the previous values. doit
     * reverses the +10.
     */
    void getcolorvalue(int c)
    {
        switch(c)
        {
            case 1://红
                redvalue=brightness+10;
                if(redvalue>255)
                    redvalue=255;
                greenvalue=0;
                bluevalue=0;
                break;
            case 2://黄
                redvalue=brightness+10;
                if( redvalue>255)
                    redvalue=255;
                greenvalue= redvalue;
                bluevalue=0;
                break;
            case 3://白
                redvalue=brightness+10;
                if(redvalue>255)
                    redvalue=255;
                bluevalue=greenvalue=redvalue;
                break;
            case 4://青
                greenvalue=brightness+10;
                if(greenvalue>255)
                    greenvalue=255;
                redvalue=0;
                bluevalue=greenvalue;
                break;
            case 5://蓝
                bluevalue=brightness+10;
                if(bluevalue>255)
                    bluevalue=255;
                redvalue=0;
                greenvalue=0;
                break;
            case 6://紫
                redvalue=brightness+10;
                if(redvalue>255)
                    redvalue=255;
                bluevalue=redvalue;
                greenvalue=0;
                break;
            case 7://绿
                greenvalue=brightness+10;
                if(greenvalue>255)
                    greenvalue=255;
                redvalue=0;
                bluevalue=0;
                break;
        }
    }

    /**
     * Maps 0 to 255 onto Java's signed byte with the same bit pattern: 200 becomes -56, which is
     * 0xC8. Values above 255 keep only their low 8 bits through the cast.
     */
    byte GetByte(int data)
    {
        if(data>=128)
            data=data-256;
        return (byte)data;
    }
    /**
     * Inverse of GetByte, reading a byte as unsigned: -56 gives 200, and 0x1A gives 26.
     */
    int GetInt(byte data)
    {
        int a = data;
        if (a < 0)
            a = a + 256;
        return a;
    }

    /**
     * Preference file name and key under which the auto-connect address is stored through
     * DataSaveAndGet.
     */
    public  static  final  String  appxml="bluetoothcomsimplify40";
    public static final String autoconnectdeviceadd="autoconnectdeviceadd";
    void SaveAutoConnectDevice(String add)
    {
        DataSaveAndGet.SaveStringData(this, appxml, autoconnectdeviceadd,add);
    }

    String GetAutoConnectDevice()
    {
        return DataSaveAndGet.GetStringData(this, appxml, autoconnectdeviceadd,"");
    }
    /**
     * arg1 = 2 is the reconnect tick, acted on only while the adapter is on and mState is
     * disconnected. arg1 = 3 applies a buffered reply through doit in any state. connecttime
     * trace: 0 -> 1 attempts, and the next tick 1 -> 2 -> 0 skips, so attempts come about every
     * 2.4 s.
     */
    class myhandler extends Handler {

        @SuppressLint("MissingPermission")
        public void handleMessage(Message msg) {
            if (mBtAdapter.isEnabled() && mState == UART_PROFILE_DISCONNECTED) {
                if (msg.arg1 == 2) {//检测是否连接
                    connecttime++;
                    if(connecttime>1)
                        connecttime=0;
                    if(BlueToothEnable && connecttime==1&& !bluetoothdevice.equals("")) {
                        // Any earlier device is dropped and the service connection closed before
                        // connecting again to the saved address.
                        if (mDevice != null) {
                            mDevice = null;
                            mService.close();
                        }
                        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothdevice);
                        mService.connect(bluetoothdevice);
                        System.out.println("--连接蓝牙:" + bluetoothdevice);
                    }
                } else if (msg.arg1 == 3)//读取蓝牙数据
                {
                    doit(databyte);
                }
            }
            else
            {
                if (msg.arg1 == 3)//读取蓝牙数据
                {
                    doit(databyte);
                }
            }
        }
    }

    /**
     * Receive buffer filled by the data receiver and read by doit, both on the main thread.
     */
    byte[] databyte=new byte[100];
    private int datalength=0;
    /**
     * Applies the light's reply to UI state. Byte 4 is the mode; 0 means off, and mode then keeps
     * its earlier value. RGB comes from bytes 5 to 7 in mode 2, else from 11 to 13. The color is
     * the pattern of non-zero channels, and brightness is the active channel minus 10, so red 255
     * gives 245. All three zero matches no branch and keeps color and brightness. Bytes 9 and 14
     * give autospeed and flashtime.
     */
    void doit(byte [] bt)
    {
        modezerosave=mode;
        // mode takes the signed byte as it is. ChangeMode reacts only to 2, 3 and 4.
        mode=bt[4];
        if(mode!=0)
        {
            pressivoff=true;
            the_ivoff.setImageResource(R.mipmap.on);
        }else
        {
            pressivoff=false;
            the_ivoff.setImageResource(R.mipmap.off);
            mode=modezerosave;
        }
        int redval=0;
        int greenval=0;
        int blueval=0;
        if(mode==2) {
            redval = GetInt(bt[5]);
            greenval = GetInt(bt[6]);
            blueval = GetInt(bt[7]);
        }else
        {
            redval = GetInt(bt[11]);
            greenval = GetInt(bt[12]);
            blueval = GetInt(bt[13]);
        }
        if(redval!=0&&greenval==0&&blueval==0)
        {
            color=1;
            // The reported channel is brightness+10 (see getcolorvalue), so the 10 is taken off
            // again.
            brightness=redval-10;
        } else if(redval!=0&&greenval!=0&&blueval==0){
            color=2;
            brightness=redval-10;
        }else if(redval!=0&&greenval!=0&&blueval!=0)
        {
            color=3;
            brightness=redval-10;
        }else if(redval==0&&greenval!=0&&blueval!=0)
        {
            color=4;
            brightness=greenval-10;
        }else if(redval==0&&greenval==0&&blueval!=0)
        {
            color=5;
            brightness = blueval-10;
        }else if(redval!=0&&greenval==0&&blueval!=0) {
            color=6;
            brightness = redval-10;
        }else if(redval==0&&greenval!=0&&blueval==0)
        {
                color=7;
                brightness=greenval-10;
        }
        System.out.println("--"+color);
        autospeed=GetInt(bt[9]);
        flashtime=GetInt(bt[14]);
        // Recomputing the channels, then calling ChangeMode and ChangeColor, brings the slider and
        // images in line with the reported state.
        getcolorvalue(color);
        ChangeMode(mode);
        ChangeColor(color);
    }

    /**
     * Request code for the Play update flow. onActivityResult only logs it.
     */
    final int REQUEST_CODE_UPDATE = 9001;
    //google 应用商店 检测更新模块
    AppUpdateManager m_appUpdateManager=null;
    /**
     * Asks Play Core for update info. When an update is available and the immediate type is
     * allowed, it starts the immediate flow. The manager is kept in m_appUpdateManager so onResume
     * can resume an install. A failed query or an exception from starting the flow is only logged.
     */
    void InAppUpdateCheck()
    {
        AppUpdateManager appUpdateManager=AppUpdateManagerFactory.create(this);
        m_appUpdateManager=appUpdateManager;
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(Task<AppUpdateInfo> task) {
                if (task.isSuccessful()) {
                    AppUpdateInfo appUpdateInfo = task.getResult();
                    Log.d("alex", "availableVersionCode=" + appUpdateInfo.availableVersionCode());
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        Log.d("alex", "检测到更新可用!");
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    MainActivity.this,
                                    REQUEST_CODE_UPDATE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("alexmorgan", "监听失败!");
                }
            }
        });
    }
    /**
     * Does nothing until the check has created the manager. After that, each resume restarts the
     * immediate flow if an update has finished downloading.
     */
    void InAppUpdateInstall()
    {
        if(m_appUpdateManager==null)
            return;
        m_appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                try {
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        Log.w("alexmorgan", "下载完毕，开始执行安装");
                        m_appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                MainActivity.this,
                                REQUEST_CODE_UPDATE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public static final String isnomoreremind="isnomoreremind";
    /**
     * Shows a fixed-size, dimmed, non-cancelable GPS dialog unless the user earlier asked not to
     * be reminded. The callback saves that choice every time and, if the user agreed, opens the
     * location settings screen. The GPS request code result is only logged.
     */
    void OpenGpsTipDialog() {
        if(DataSaveAndGet.GetbooleanData(this,appxml,isnomoreremind,false))
        {
            return;
        }
        final GpsTipDialog gpstipdialog=new GpsTipDialog(MainActivity.this);
        gpstipdialog.SetOngpsdialogBackListenter(new GpsTipDialog.OngpsdialogBackListenter() {
            @Override
            public void OngpsdialogBack(Boolean isune, Boolean isnomore) {
                DataSaveAndGet.SavebooleanData(MainActivity.this, appxml, isnomoreremind, isnomore);
                if(isune)
                {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    MainActivity.this.startActivityForResult(intent, REQUEST_ENABLE_GPS);
                }
            }
        });
        WindowManager.LayoutParams params =
                gpstipdialog.getWindow().getAttributes();
        params.width =(int)getResources().getDimension(R.dimen.h300dp);
        params.height=(int)getResources().getDimension(R.dimen.h280dp);
        params.dimAmount = 0.3f;
        gpstipdialog.getWindow().setAttributes(params);
        gpstipdialog.setCancelable(false);
        gpstipdialog.show();
    }
}
