/*
 * Drives MainActivity's controls, the picker and its edit dialogs against a simulated light,
 * checking the exact frames written and the icons shown. Every frame built here starts 0x1A 0xA5,
 * then has a kind byte and a byte counting the payload bytes that follow before the final 0xEF.
 * Most tests begin with launchConnected, so the light starts on, in constant mode, with red at
 * 0x80.
 */
package tordevik.bluetoothcomsimplify40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ControlsTest extends AppTestBase {
    /**
     * Kind 0x00 with a count of 0 and no payload.
     */
    static final byte[] OFF = bytes(0x1A, 0xA5, 0x00, 0x00, 0xEF);

    /**
     * Example: constantFrame(0x80, 0, 0) is 1A A5 02 04 80 00 00 00 EF, with 4 payload bytes.
     */
    static byte[] constantFrame(int red, int green, int blue) {
        return bytes(0x1A, 0xA5, 0x02, 0x04, red, green, blue, 0x00, 0xEF);
    }

    /**
     * The time value appears twice among the 9 payload bytes.
     */
    static byte[] flashFrame(int red, int green, int blue, int time) {
        return bytes(0x1A, 0xA5, 0x03, 0x09, 0x02, red, green, blue, time, 0, 0, 0, time, 0xEF);
    }

    void tapId(MainActivity activity, int id) {
        tap(activity.findViewById(id));
    }

    @Test
    public void connectButtonAsksForBluetoothThenOpensPicker() {
        MainActivity activity = launch(false);
        shadowOf(activity).getNextStartedActivity(); // the permission request
        tapId(activity, R.id.ivconnect);
        // With Bluetooth off, tapping connect asks for Bluetooth to be enabled instead of opening
        // the picker.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        tapId(activity, R.id.ivconnect);
        // With no light connected, the picker is sent an empty name and address.
        assertArrayEquals(new String[]{"", ""}, shadowOf(activity).getNextStartedActivity().getStringArrayExtra("connectdevice"));

        connectLight("Lamp", true);
        tapId(activity, R.id.ivconnect);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlueToothActivity.class.getName(), picker.getComponent().getClassName());
        // Once connected, the picker is told which light is current.
        assertArrayEquals(new String[]{"Lamp", ADDRESS}, picker.getStringArrayExtra("connectdevice"));
    }

    @Test
    public void pickerListsNamedLightsOnceWithConnectedFirst() {
        BlueToothActivity picker = openPicker("Lamp", ADDRESS);
        // The picker's only scan callback, fed results by hand below.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(other).setName("Other");
        scan.onLeScan(other, -50, null);
        // A second report of the same device must not add another row.
        scan.onLeScan(other, -48, null);
        // A device without a name is not listed.
        scan.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), -60, null);

        ListView list = picker.findViewById(R.id.new_devices);
        // Two rows: the connected Lamp and Other.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Lamp", ((TextView) first.findViewById(R.id.name)).getText().toString());
        // The connected row is green, and only it shows the edit icon.
        assertEquals(Color.GREEN, ((TextView) first.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivedit).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.ivedit).getVisibility());

        list.performItemClick(null, 1, 1);
        assertEquals("AA:BB:CC:DD:EE:02", shadowOf(picker).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
    }

    @Test
    public void pickerButtonRescansWhenIdleAndClosesWhileScanning() {
        BlueToothActivity picker = openPicker("Lamp", ADDRESS);
        Button button = picker.findViewById(R.id.btn_cancel);
        assertEquals("Scanning", button.getText().toString());
        // After 15 s the scan stops, the button reads "Scan" and the scan callback is removed.
        idleFor(15000);
        assertEquals("Scan", button.getText().toString());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // When idle, a click starts a new scan, and the connected light remains as the only row.
        button.performClick();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals(1, ((ListView) picker.findViewById(R.id.new_devices)).getAdapter().getCount());
        assertFalse(picker.isFinishing());
        // While a scan is running, a click closes the picker.
        button.performClick();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void onOffSendsTheModeFrameOrTheOffFrame() {
        MainActivity activity = launchConnected();
        tapId(activity, R.id.ivoff);
        assertArrayEquals(OFF, written());
        assertEquals(R.mipmap.off, shownImage(activity, R.id.ivoff));
        tapId(activity, R.id.ivoff);
        // Turning back on resends the current mode's frame with the colour kept from the status
        // reply.
        assertArrayEquals(constantFrame(0x80, 0, 0), written());
        assertEquals(R.mipmap.on, shownImage(activity, R.id.ivoff));
    }

    @Test
    public void colourTapSendsTheFrameOfTheMode() {
        MainActivity activity = launchConnected();
        tapId(activity, R.id.ivblue);
        // The level 0x80 from the status reply moves into the blue slot.
        assertArrayEquals(constantFrame(0, 0, 0x80), written());
        assertEquals(R.mipmap.bluebright, shownImage(activity, R.id.ivblue));

        tapId(activity, R.id.ivflash);
        tapId(activity, R.id.ivyellow);
        // Yellow is red plus green at 0x80, with the flash time 30.
        assertArrayEquals(flashFrame(0x80, 0x80, 0, 30), written());

        tapId(activity, R.id.ivauto);
        byte[] auto = written();
        tapId(activity, R.id.ivgreen);
        // In auto mode a colour tap writes nothing new and leaves the yellow icon lit.
        assertArrayEquals(auto, written());
        assertEquals(R.mipmap.yellowbright, shownImage(activity, R.id.ivyellow));

        tapId(activity, R.id.ivflash);
        tapId(activity, R.id.ivoff);
        tapId(activity, R.id.ivgreen);
        // While the light is off, a colour tap sends no frame, but its icon still lights.
        assertArrayEquals(OFF, written());
        assertEquals(R.mipmap.greenbright, shownImage(activity, R.id.ivgreen));
    }

    @Test
    public void modeTapsSendTheirFramesAndSwitchTheSlider() {
        MainActivity activity = launchConnected();
        tapId(activity, R.id.ivflash);
        // Flash mode uses the current red 0x80 and the time 30 from the status reply, and the
        // slider's icon switches to time.
        assertArrayEquals(flashFrame(0x80, 0, 0, 30), written());
        assertEquals(R.mipmap.flashcolor, shownImage(activity, R.id.ivflash));
        assertEquals(R.mipmap.constantcolorcelect, shownImage(activity, R.id.ivconstant));
        assertEquals(R.mipmap.time, shownImage(activity, R.id.ivbst));

        tapId(activity, R.id.ivauto);
        // Auto is kind 4 with the one byte 50; the slider shows 255 - 50 = 205, and the colour
        // buttons are disabled.
        assertArrayEquals(bytes(0x1A, 0xA5, 0x04, 0x01, 50, 0xEF), written());
        assertEquals(255 - 50, ((SeekBar) activity.findViewById(R.id.sk1)).getProgress());
        assertFalse(activity.findViewById(R.id.ivred).isEnabled());

        tapId(activity, R.id.ivconstant);
        // Going back to constant resends the colour, restores the brightness icon and re-enables
        // the colours.
        assertArrayEquals(constantFrame(0x80, 0, 0), written());
        assertEquals(R.mipmap.brightness, shownImage(activity, R.id.ivbst));
        assertTrue(activity.findViewById(R.id.ivred).isEnabled());
    }

    @Test
    public void sliderWritesAtMostEvery50msAndSendsTheFinalValue() {
        MainActivity activity = launchConnected();
        SeekBar slider = activity.findViewById(R.id.sk1);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        byte[] before = written();

        drag.onStartTrackingTouch(slider);
        slider.setProgress(100);
        // The first change of the drag is not written at once.
        assertArrayEquals(before, written());
        idleFor(60);
        slider.setProgress(101);
        // After 60 ms, 101 goes out as 111, since the channel carries the slider value plus 10.
        assertArrayEquals(constantFrame(111, 0, 0), written());
        slider.setProgress(90);
        // A change within 50 ms of the last write is held back.
        assertArrayEquals(constantFrame(111, 0, 0), written());
        drag.onStopTrackingTouch(slider);
        // Letting go sends the last value, 90, as 100.
        assertArrayEquals(constantFrame(100, 0, 0), written());
    }

    /** Opens the picker for the connected light and its edit menu, and taps the given row. */
    BlueToothActivity editMenu(int row) {
        // Row 0 of the edit menu is rename and row 1 is disconnect.
        BlueToothActivity picker = openPicker("Lamp", ADDRESS);
        ListView list = picker.findViewById(R.id.new_devices);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivedit).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof MyEditDiolag);
        ((ListView) menu.findViewById(R.id.lvmyeditdiolag)).performItemClick(null, row, row);
        assertFalse(menu.isShowing());
        return picker;
    }

    @Test
    public void renameWritesTheNameFrameThenDisconnects() {
        launchConnected();
        editMenu(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = rename.findViewById(R.id.etrename);
        TextView title = rename.findViewById(R.id.tvtittle);
        assertEquals("Lamp", name.getText().toString());

        name.setText("ABCDEFGHIJKLMNO");
        name.setSelection(15);
        name.getText().append("P");
        // Names are capped at 15 characters: the extra P is dropped, and the title turns red at
        // the cap.
        assertEquals("ABCDEFGHIJKLMNO", name.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        name.setText("ABCDEFGHIJKLMNOPQRST"); // a name over the limit, cursor at the start
        name.getText().insert(0, "X");
        // Text over the cap set directly is left as it is, but a further insert is rejected.
        assertEquals("ABCDEFGHIJKLMNOPQRST", name.getText().toString());

        name.setText("");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An empty name only shows a toast.
        assertEquals("Name can not be empty!", ShadowToast.getTextOfLatestToast());

        editMenu(0);
        rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.etrename)).setText("Desk");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Kind 7 with count 4, followed by the ASCII bytes of "Desk".
        assertArrayEquals(bytes(0x1A, 0xA5, 0x07, 4, 'D', 'e', 's', 'k', 0xEF), written());
        assertTrue(shadowOf(gatt).isConnected());
        // The saved address is cleared at once so the light is not reconnected automatically; the
        // link stays up to send the frame and is dropped within 300 ms.
        assertEquals("", savedAddress());
        idleFor(300);
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void disconnectFromPickerDropsTheLightAndRescans() {
        launchConnected();
        BlueToothActivity picker = editMenu(1);
        idle();
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals("", savedAddress());
        // The list empties and a new scan starts.
        assertEquals(0, ((ListView) picker.findViewById(R.id.new_devices)).getAdapter().getCount());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals("Scanning", ((Button) picker.findViewById(R.id.btn_cancel)).getText().toString());
    }

    @Test
    public void longPressMenuReportsTheTappedRowAndCloses() {
        MainActivity activity = launch(true);
        Bluetoothlongpressdialog dialog = new Bluetoothlongpressdialog(activity);
        int[] picked = {-1};
        // The listener receives the index of the tapped row.
        dialog.SetOnSelectItemBackListenter(position -> picked[0] = position);
        dialog.show();
        ListView rows = dialog.findViewById(R.id.lvmypop);
        assertEquals("ReName", rows.getAdapter().getItem(0));
        assertEquals("Disconnect", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.textname)).getText().toString());

        rows.performItemClick(null, 1, 1);
        assertEquals(1, picked[0]);
        // Picking row 1 reports 1 and closes the dialog.
        assertFalse(dialog.isShowing());
    }
}
