/*
 * Wraps one GATT client link to a light that exposes a UART-style service. initialize must return
 * true before connect, because connect uses the adapter without a null check. connect stores the
 * link in mBluetoothGatt, and mGattCallback turns connection, discovery and TX notification events
 * into local broadcasts, starting service discovery as soon as the link is up.
 * writeRXCharacteristic and enableTXNotification find their characteristic through
 * uartCharacteristic, which only succeeds once discovery has filled the link's service list.
 * close, which onUnbind also calls, drops the link and makes later writes do nothing.
 */
package tordevik.bluetoothcomsimplify40;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * The link to the light over its UART-style GATT service. MainActivity binds it, writes command
 * frames to the RX characteristic, and hears every GATT event as one of the
 * com.nordicsemi.nrfUART.* actions sent through LocalBroadcastManager.
 */
@SuppressLint("MissingPermission")
public class BlueToothService extends Service {
    /**
     * These action strings and EXTRA_DATA are the whole contract with receivers, which match on
     * the exact text, so renaming one silently cuts off its listeners.
     */
    public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
    public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";

    /**
     * RX is the characteristic the phone writes to and TX the one the light notifies on; both are
     * looked up under RX_SERVICE_UUID.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor on the TX characteristic that enableTXNotification writes
     * ENABLE_NOTIFICATION_VALUE into.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A single binder per service instance, so every in-process client that binds gets this same
     * service through getService.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null before connect and again after close; every method that uses it checks for null first,
     * except connect, which assigns it.
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        BlueToothService getService() {
            return BlueToothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT client when the activity unbinds, so a rebind has to call connect
        // again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Takes the adapter from the BluetoothManager; false when the phone has none.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager is treated like a phone without an adapter.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Returns true once the connect request is made, not once the link is up; the actual
     * connection is reported later as ACTION_GATT_CONNECTED. autoConnect false asks for a direct
     * attempt.
     */
    public boolean connect(String address) {
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps the client object, so close is still needed to release it; the outcome arrives
            // as ACTION_GATT_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Nulling the field makes later writes and lookups return quietly instead of using a
            // released client.
            mBluetoothGatt = null;
        }
    }

    public void writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rxChar = uartCharacteristic(RX_CHAR_UUID);
        if (rxChar != null) {
            // The whole array goes out as one write, and the write call's result is not checked.
            rxChar.setValue(value);
            mBluetoothGatt.writeCharacteristic(rxChar);
        }
    }

    public void enableTXNotification() {
        BluetoothGattCharacteristic txChar = uartCharacteristic(TX_CHAR_UUID);
        if (txChar != null) {
            // Both steps are needed: the local flag lets notifications reach the callback, and the
            // descriptor write asks the light to start sending them.
            mBluetoothGatt.setCharacteristicNotification(txChar, true);
            BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The UART characteristic with this UUID, or null with DEVICE_DOES_NOT_SUPPORT_UART sent when
     * the light lacks the service or the characteristic. Null without a word when no link is open.
     */
    private BluetoothGattCharacteristic uartCharacteristic(UUID uuid) {
        if (mBluetoothGatt == null) {
            // No open link gives null without a broadcast, so a write after close produces no
            // unsupported-device message.
            return null;
        }
        BluetoothGattService uartService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        // A missing service and a missing characteristic both end in the same broadcast.
        BluetoothGattCharacteristic characteristic = uartService == null ? null : uartService.getCharacteristic(uuid);
        if (characteristic == null) {
            broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
        }
        return characteristic;
    }

    private void broadcastUpdate(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Passes connection, discovery and TX events on as broadcasts; the status argument of a
     * connection change is ignored.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts immediately, so uartCharacteristic only works after
                // ACTION_GATT_SERVICES_DISCOVERED has been sent.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so listeners keep waiting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                // Only TX notifications are forwarded, with the characteristic's stored bytes as
                // EXTRA_DATA. One reply may arrive over several notifications, and LinkTest shows
                // the receiver joining the pieces.
                broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
            }
        }
    };
}
