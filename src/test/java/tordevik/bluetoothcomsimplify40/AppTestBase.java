/*
 * Simulates a phone for the app's tests and gives them helpers to drive it. Each test starts with
 * the Bluetooth LE feature and GPS on. launch creates a real BlueToothService, registers its
 * binder so MainActivity's bind receives that same instance, and starts MainActivity. connectLight
 * then plays the picker's result and the light's GATT side, storing gatt and tx, so notifyFrame
 * and written only work after it. Because the app connects from background threads, waits go
 * through await, which idles the main looper in a loop.
 */
package tordevik.bluetoothcomsimplify40;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.play.core.appupdate.AppUpdateManager;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Starts the app as a phone would: Bluetooth LE present, MainActivity launched, BlueToothService
 * bound. The light's part is played by Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The single light address that connectLight uses and savedAddress is compared against.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default adapter whose shadow launch switches on or off and from which the test devices are
     * taken.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BlueToothService service;
    ActivityController<MainActivity> main;
    /**
     * gatt and tx are only set by connectLight, and tx only when uart is true; both stay null
     * before that.
     */
    BluetoothGatt gatt;
    BluetoothGattCharacteristic tx;

    @Before
    public void setUpPhone() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // GPS is on by default; tests that need it off call setGps(false).
        setGps(true);
    }

    @After
    public void shutDown() {
        AppUpdateManager.setStoreAnswerForTest(null);
        // Also runs after tests that never launched, or already destroyed, an activity, hence the
        // guard in destroyMain.
        destroyMain();
    }

    void setGps(boolean on) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    void destroyMain() {
        // Skips destruction when nothing was launched or the activity is already destroyed, so
        // calling this twice is harmless.
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
    }

    MainActivity launch(boolean bluetoothOn) {
        // Only one MainActivity runs at a time; a previous one is torn down before the next
        // launch.
        destroyMain();
        shadowOf(adapter).setEnabled(bluetoothOn);
        // The service is built directly rather than started by bindService, so the test holds the
        // exact instance the activity is given.
        service = Robolectric.buildService(BlueToothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, BlueToothService.class),
                new ComponentName(app, BlueToothService.class),
                service.onBind(null));
        // setup runs the activity through its start-up lifecycle; idle then runs the main-thread
        // work it posted.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /** Bluetooth on, the light picked and connected, and its status reply received (on, constant, red 0x80). */
    MainActivity launchConnected() {
        MainActivity activity = launch(true);
        connectLight("Lamp", true);
        // Mode 2 with red 0x80, which ControlsTest later expects resent as constantFrame(0x80, 0,
        // 0).
        notifyFrame(statusFrame(2, 0x80, 0, 0));
        return activity;
    }

    /** Hands the picker's result for ADDRESS to MainActivity, then plays the light accepting the link. */
    void connectLight(String name, boolean uart) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        // Request code 1 with the address string as EXTRA_DEVICE, the same shape the picker
        // returns.
        main.get().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, ADDRESS));
        // The link is opened off the main thread, so it has to be awaited rather than read at
        // once.
        gatt = awaitGatt(device);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // With uart false no service is offered, so after discovery the service's lookup finds
        // nothing and sends DEVICE_DOES_NOT_SUPPORT_UART.
        if (uart) {
            BluetoothGattService uartService = new BluetoothGattService(BlueToothService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            uartService.addCharacteristic(new BluetoothGattCharacteristic(BlueToothService.RX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            // TX gets a CCCD descriptor because enableTXNotification reads that descriptor and
            // writes to it.
            tx = new BluetoothGattCharacteristic(BlueToothService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tx.addDescriptor(new BluetoothGattDescriptor(BlueToothService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            uartService.addCharacteristic(tx);
            shadowGatt.addDiscoverableService(uartService);
            shadowGatt.allowCharacteristicNotification(tx);
        }
        // Fires the connected state change, which makes the service start discovery.
        shadowGatt.notifyConnection(ADDRESS);
        idle();
    }

    /** Waits for the app's background threads to open a GATT link to this device. */
    BluetoothGatt awaitGatt(BluetoothDevice device) {
        // Live list of the clients opened to this device, checked again on each await round; the
        // last one is the newest.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        await("no GATT connection to " + device.getAddress(), () -> !gatts.isEmpty());
        SystemClock.sleep(100); // lets the connecting thread store the link it opened
        return gatts.get(gatts.size() - 1);
    }

    /** Idles the main looper until the app's background threads have made this come true, 10 s at most. */
    static void await(String failure, BooleanSupplier done) {
        // Example: a condition that becomes true after about 300 ms passes after roughly 15 rounds
        // of idle plus a 20 ms sleep; otherwise the loop stops after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            SystemClock.sleep(20);
        }
        // Checked once more so the assertion reflects the final state, not the state before the
        // last sleep.
        assertTrue(failure, done.getAsBoolean());
    }

    void notifyFrame(byte[] bytes) {
        // The value is stored first because the service forwards the characteristic's stored
        // value, not the array passed in.
        tx.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, bytes);
        idle();
    }

    /** A status reply: mode, then the colour both where constant mode and where the others read it. */
    static byte[] statusFrame(int mode, int red, int green, int blue) {
        // 16 bytes; the fourth, 0x0B, equals the 11 bytes from mode through 30 before the closing
        // 0xEF. The 50 shows up again as the auto frame's byte in ControlsTest, and the 30 as the
        // flash time, which the slider shows as 255 - 30.
        return bytes(0x1A, 0xA5, 0x05, 0x0B, mode, red, green, blue, 0, 50, 0, red, green, blue, 30, 0xEF);
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0x80 becomes -128 and 0xEF becomes -17.
            result[i] = (byte) values[i];
        }
        return result;
    }

    byte[] written() {
        // The latest write of any kind, descriptor writes included, as LinkTest's
        // ENABLE_NOTIFICATION_VALUE check shows.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    static int shownImage(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String savedAddress() {
        // A null default tells "never saved" apart from the "" stored when a light is dropped.
        return DataSaveAndGet.GetStringData(app, MainActivity.appxml, MainActivity.autoconnectdeviceadd, null);
    }

    static void tap(View view) {
        // Real down and up touch events are sent instead of performClick, so controls that react
        // to touch receive them too.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    static void idle() {
        // Runs only work already due on the main looper; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the clock forward, running delayed main-thread tasks that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    BlueToothActivity openPicker(String name, String address) {
        // The picker takes the current light as {name, address}; {"", ""} stands for no connected
        // light.
        Intent intent = new Intent(app, BlueToothActivity.class).putExtra("connectdevice", new String[]{name, address});
        return Robolectric.buildActivity(BlueToothActivity.class, intent).setup().get();
    }
}
