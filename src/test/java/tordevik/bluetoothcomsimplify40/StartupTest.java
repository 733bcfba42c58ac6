/*
 * Drives MainActivity through launch, dialogs, back presses, update checks and teardown under
 * Robolectric, checking what each step leaves behind: requested permissions, the bound service,
 * shown dialogs, started activities and toasts. Two kinds of state outlive a single launch within
 * a test: the no-remind flag stored through DataSaveAndGet, and the static store answer of the
 * stubbed AppUpdateManager. The update tests set that answer either before launching or between
 * launch and a pause/resume, depending on which check they exercise.
 */
package tordevik.bluetoothcomsimplify40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartupTest extends AppTestBase {

    @Test
    public void launchLaysOutScreenAsksPermissionsAndBindsService() {
        MainActivity activity = launch(true);

        assertSame(app, myaplication.getInstance());
        assertEquals("V1.4", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // assertArrayEquals compares in order, so reordering the permissions in the activity's
        // request breaks this check even when the same three are asked for.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Exactly one binding is expected; a second bind on startup would fail here.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void locationTipOpensSettingsAndRemembersNoRemind() {
        // With location off and all three permissions granted beforehand, the launch is expected
        // to open a GpsTipDialog rather than ask for permissions.
        setGps(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch(true);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof GpsTipDialog && tip.isShowing());
        // Cancel only dismisses the tip: it starts no activity and stores no no-remind flag, which
        // is why the next launch shows the tip again.
        tip.findViewById(R.id.btgpsdialogcancel).performClick();
        assertFalse(tip.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity = launch(true);
        tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        ((CheckBox) tip.findViewById(R.id.cb_gpsnoremind)).setChecked(true);
        tip.findViewById(R.id.btgpsdialogok).performClick();
        assertFalse(tip.isShowing());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(MainActivity.REQUEST_ENABLE_GPS, settings.requestCode);

        // A third launch shows no extra dialog, so the stored flag suppresses the tip; it is read
        // from appxml under isnomoreremind with false as default.
        int shown = ShadowDialog.getShownDialogs().size();
        launch(true);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(DataSaveAndGet.GetbooleanData(app, MainActivity.appxml, MainActivity.isnomoreremind, false));
    }

    @Test
    public void refusedPermissionEndsTheApp() {
        MainActivity activity = launch(true);
        // A single denied entry is enough to end the app, even when the other permission is
        // granted.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals("The user refuses permission and the program exits！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesHomeWhileConnectedElseAsksToExit() {
        MainActivity activity = launch(true);
        // While a light is connected, back sends a HOME intent and leaves the activity running.
        connectLight("Lamp", true);
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());

        // After the shadow disconnection is processed, back asks to exit instead of going home.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noUpdateStartsNoFlowButADownloadedOneResumesIt() {
        MainActivity activity = launch(true);
        // The stub's default answer is no update, so no flow is started and the recorded type
        // stays at -1.
        assertEquals(-1, activity.m_appUpdateManager.startedUpdateType);

        // The status is DOWNLOADED although availability is UPDATE_NOT_AVAILABLE, yet resume still
        // starts an IMMEDIATE flow. The answer is set after launch, so only the resume check sees
        // it.
        AppUpdateManager.setStoreAnswerForTest(new AppUpdateInfo(6, UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.DOWNLOADED));
        main.pause().resume();
        assertEquals(AppUpdateType.IMMEDIATE, activity.m_appUpdateManager.startedUpdateType);
    }

    @Test
    public void availableUpdateStartsImmediateFlow() {
        // Set before launch, so the check made during startup already sees an available update.
        AppUpdateManager.setStoreAnswerForTest(new AppUpdateInfo(6, UpdateAvailability.UPDATE_AVAILABLE, InstallStatus.UNKNOWN));
        MainActivity activity = launch(true);
        assertEquals(AppUpdateType.IMMEDIATE, activity.m_appUpdateManager.startedUpdateType);
    }

    @Test
    public void destroyUnbindsAndClosesTheLink() {
        launch(true);
        connectLight("Lamp", true);
        main.pause().stop().destroy();

        // Destroy is expected to undo the single binding made at launch and to close the GATT
        // link.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(gatt).isClosed());
        // The receiver is gone: a late GATT event reaches no one (it would throw on the released service).
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BlueToothService.ACTION_GATT_DISCONNECTED));
        idle();
    }
}
