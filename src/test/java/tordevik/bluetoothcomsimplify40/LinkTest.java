/*
 * Follows the link from picking a light to connecting it, then through connection events,
 * automatic reconnection, status-reply parsing, and the dropping of lights that have no name or no
 * UART service.
 */
package tordevik.bluetoothcomsimplify40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LinkTest extends AppTestBase {

    @Test
    public void pickedLightIsConnectedThroughTheService() {
        MainActivity activity = launch(true);
        // Opened with no current light, so the scanned light becomes the only row, row 0.
        BlueToothActivity picker = openPicker("", "");
        BluetoothDevice light = adapter.getRemoteDevice("AA:BB:CC:DD:EE:07");
        shadowOf(light).setName("Desk");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(light, -40, null);
        ListView list = picker.findViewById(R.id.new_devices);
        list.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The picker's result is handed over with request code 1, as connectLight does; awaitGatt
        // proves a link was opened.
        activity.onActivityResult(1, shadowOf(picker).getResultCode(), result);
        awaitGatt(light);
    }

    @Test
    public void connectionEventsDriveStateAndPicker() {
        MainActivity activity = launch(true);
        BlueToothActivity picker = openPicker("", "");
        connectLight("Lamp", true);

        // When connected, the button shows the disconnect icon, the address is saved for
        // auto-connect and an open picker closes.
        assertEquals(R.mipmap.disconnect, shownImage(activity, R.id.ivconnect));
        assertEquals(ADDRESS, savedAddress());
        assertTrue(picker.isFinishing());
        // The first write after discovery enables TX notifications; a read poll (kind 5, no
        // payload) follows later from a background thread.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());
        byte[] read = bytes(0x1A, 0xA5, 0x05, 0x00, 0xEF);
        await("no read poll", () -> Arrays.equals(read, written()));

        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        assertEquals(R.mipmap.connect, shownImage(activity, R.id.ivconnect));
    }

    @Test
    public void namelessLightIsDroppedAndPickerOpens() {
        MainActivity activity = launch(true);
        connectLight(null, true);

        // A light with no name is disconnected, and the picker reopens with an empty current
        // light.
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(R.mipmap.connect, shownImage(activity, R.id.ivconnect));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BlueToothActivity.class.getName(), picker.getComponent().getClassName());
        assertArrayEquals(new String[]{"", ""}, picker.getStringArrayExtra("connectdevice"));
    }

    @Test
    public void savedLightIsReconnectedOnTheCheckTick() {
        DataSaveAndGet.SaveStringData(app, MainActivity.appxml, MainActivity.autoconnectdeviceadd, ADDRESS);
        launch(true);
        // With an address already saved, launch connects to it without the picker.
        awaitGatt(adapter.getRemoteDevice(ADDRESS));
    }

    @Test
    public void statusReplyIsAssembledAndShown() {
        MainActivity activity = launch(true);
        connectLight("Lamp", true);
        SeekBar slider = activity.findViewById(R.id.sk1);

        notifyFrame(statusFrame(2, 0, 0, 0x64));
        assertEquals(R.mipmap.on, shownImage(activity, R.id.ivoff));
        assertEquals(R.mipmap.bluebright, shownImage(activity, R.id.ivblue));
        assertEquals(R.mipmap.constantcolor, shownImage(activity, R.id.ivconstant));
        // Example: mode 2 with blue 0x64 shows constant, on and blue, with the slider at 0x64 - 10
        // = 90.
        assertEquals(0x64 - 10, slider.getProgress()); // the channel carries brightness+10

        byte[] frame = statusFrame(3, 0, 0x50, 0);
        notifyFrame(Arrays.copyOfRange(frame, 0, 7));
        // The first 7 bytes on their own change nothing; the frame is only applied once the
        // remaining bytes arrive.
        assertEquals(R.mipmap.bluebright, shownImage(activity, R.id.ivblue));
        notifyFrame(Arrays.copyOfRange(frame, 7, frame.length));
        assertEquals(R.mipmap.greenbright, shownImage(activity, R.id.ivgreen));
        assertEquals(R.mipmap.flashcolor, shownImage(activity, R.id.ivflash));
        // In flash mode the slider shows 255 - 30 = 225 from the time byte.
        assertEquals(255 - 30, slider.getProgress());

        frame = statusFrame(0, 0x50, 0, 0);
        frame[0] = 0x1B;
        // A frame with a different first byte is ignored, so green stays lit.
        notifyFrame(frame);
        assertEquals(R.mipmap.greenbright, shownImage(activity, R.id.ivgreen));
        notifyFrame(statusFrame(0, 0x50, 0, 0));
        assertEquals(R.mipmap.off, shownImage(activity, R.id.ivoff));
        assertEquals(R.mipmap.redbright, shownImage(activity, R.id.ivred));
        // Mode 0 shows the light as off with red lit, while the flash icon from the earlier frame
        // stays.
        assertEquals(R.mipmap.flashcolor, shownImage(activity, R.id.ivflash));
    }

    @Test
    public void lightWithoutUartIsDropped() {
        MainActivity activity = launch(true);
        connectLight("Lamp", false);
        // Tapping off causes a write, whose lookup finds no UART service; that leads to the toast
        // and the disconnect.
        tap(activity.findViewById(R.id.ivoff));

        assertEquals("Device doesn't support UART. Disconnecting", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(R.mipmap.connect, shownImage(activity, R.id.ivconnect));
    }
}
