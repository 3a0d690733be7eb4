/*
 * Drives MainActivity under Robolectric against the Bluetooth host that Launch.host prepares and
 * the DeviceStandIn it returns, then checks what the device list, bound-device row, status text,
 * dialogs, saved preferences and started intents show. Screens are opened through open, which
 * first tears down the controllers whose activity has finished, and time is moved on with idle so
 * the screen's delayed steps (scan timeouts, connection timeouts, hand-overs to the next screen)
 * land at chosen moments. started pops the application's queue of started intents, so every call
 * consumes one intent and the order of calls decides which screen a test sees.
 */
package com.torvovo.accurelief;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.DeviceStandIn;

/**
 * The launcher screen: finding the device and linking to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every controller built by open, kept so that a later open can pause, stop and destroy the
     * ones whose activity has finished.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Returned by Launch.host; tests use it to start a running session, read the time left and
     * drop the link.
     */
    private DeviceStandIn device;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Runs before any screen opens, so the screen finds Bluetooth LE present and switched on,
        // the permissions granted and BluetoothLeService bindable.
        device = Launch.host();
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // A static field, reset so a strength left by another test does not carry into this one.
        DeviceControlActivity.deviceStrength = 0;
    }

    /**
     * A second scan result, named "Headset", is added next to the device at Launch.ADDRESS; a
     * count of 1 shows the screen lists only the latter.
     */
    @Test
    public void listsOnlyTheDevice() {
        BluetoothDevice other = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(other).setName("Headset");
        // ScanResult(device, no scan record, rssi -60, timestamp 0).
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -60, 0));
        ListView devices = openMain().findViewById(android.R.id.list);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals(Launch.ADDRESS, text(devices.getChildAt(0), R.id.device_address));
    }

    @Test
    public void withoutConnectPermissionTheRowShowsUnknownDeviceAndAddress() {
        // Only the connect permission is taken away; the scan still lists the device, but its row
        // cannot show the name.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        View row = ((ListView) openMain().findViewById(android.R.id.list)).getChildAt(0);
        assertEquals("Unknown device", text(row, R.id.device_name));
        assertEquals(Launch.ADDRESS, text(row, R.id.device_address));
    }

    @Test
    public void pullingTheListDownClearsItAndScansAgain() {
        // Without this the refresh's background step would wait on an executor that idle never
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the refresh's background step runs in place
        MainActivity main = openMain();
        ListView devices = main.findViewById(android.R.id.list);
        pull(devices);
        // 500 ms after the pull the list is empty; 1000 ms later (1500 ms in all) the scan has put
        // the device back.
        idle(500);
        assertEquals(0, devices.getChildCount());
        idle(1000);
        assertEquals(Launch.ADDRESS, text(devices.getChildAt(0), R.id.device_address));
        // The row still shown while a second pull refreshes the list links to its device.
        pull(devices);
        // The click lands on the row still shown while the second refresh runs, and 1000 ms later
        // the link is up.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        idle(1000);
        // Linked, the screen has started no scan; the pull still clears the list.
        open(DeviceControlActivity.class, started()).findViewById(R.id.treat_backbtn).performClick();
        main = open(MainActivity.class, started());
        // This pull comes after the back button returned from DeviceControlActivity, so the bound
        // row must still read Connected 1500 ms later.
        pull(main.findViewById(android.R.id.list));
        idle(1500);
        assertEquals("ACRL-9100---Connected", text(row(main), R.id.bindDeviceName));
    }

    @Test
    public void noDeviceFor8SecondsShowsTheScanFailDialogClosedByOk() {
        // The device at Launch.ADDRESS keeps its scan result but now carries another name, so
        // nothing in the list matches.
        shadowOf(adapter.getRemoteDevice(Launch.ADDRESS)).setName("Headset"); // nothing of ours in range
        openMain();
        // open has already idled 1000 ms, so 6900 ms more reaches 7900 ms with no dialog, and the
        // next 100 ms crosses 8000 ms, when the scan-fail dialog appears.
        idle(6900);
        assertNull(ShadowDialog.getLatestDialog());
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's own OK view closes it.
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * A tap stores the address, shows the connecting dialog, pairs within 200 ms and starts
     * DeviceControlActivity only after 500 ms, once the screen has the device's status.
     */
    @Test
    public void tappingTheDeviceConnectsAndGoesOnToDeviceControl() {
        MainActivity main = openMain();
        tap(main, Launch.ADDRESS);
        // Preference file "DeviceAddress", key "deviceaddress", as read by saved.
        assertEquals(Launch.ADDRESS, saved().getString("deviceaddress", ""));
        assertEquals("connecting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        idle(200);
        assertEquals("Pairing device(1)", text(main, R.id.bind));
        assertEquals("ACRL-9100---Connected", text(row(main), R.id.bindDeviceName));
        // At 200 ms nothing has been started yet; the next intent only appears after 300 ms more.
        assertNull(started());
        idle(300);
        Intent next = started();
        assertEquals(DeviceControlActivity.class.getName(), next.getComponent().getClassName());
        open(DeviceControlActivity.class, next);
        // Once DeviceControlActivity is up, no scan callback remains registered with the scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * The other device has the right name, but its GATT server offers two services with random
     * UUIDs, so the control service is never found.
     */
    @Test
    public void aDeviceWithoutTheControlServiceIsNotPaired() {
        BluetoothDevice other = adapter.getRemoteDevice("C0:FF:EE:00:91:02");
        shadowOf(other).setName(DeviceStandIn.NAME);
        // The interceptor runs when the screen connects; it adds the services and then reports the
        // link.
        shadowOf(other).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
            // Posting defers the connection report to the main looper, so it arrives after the
            // connect call has returned.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(other.getAddress()));
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -60, 0));
        MainActivity main = openMain();
        tap(main, other.getAddress());
        idle(1000);
        // The status text stays empty and no screen is started.
        assertEquals("", text(main, R.id.bind));
        assertNull(started());
    }

    @Test
    public void aSessionRunningOnTheDeviceOpensTheTreatmentScreenWithItsTimeLeft() {
        // With a session already running on the device, connect leads straight to
        // BleCommunicationActivity.
        device.runningSession(5);
        BleCommunicationActivity screen = open(BleCommunicationActivity.class, connect(openMain()));
        long seconds = device.millisLeft() / 1000;
        // The shown time is millisLeft in mm:ss; for example 1,500,000 ms gives 1500 s, printed as
        // "25:00", and after 5 s of idle "24:55".
        assertEquals(String.format("%02d:%02d", seconds / 60, seconds % 60), text(screen, R.id.treattime));
        idle(5000); // treating: the countdown runs
        assertEquals(String.format("%02d:%02d", (seconds - 5) / 60, (seconds - 5) % 60), text(screen, R.id.treattime));
    }

    /**
     * The silent device has the right name but no GATT interceptor, so the connection never
     * completes.
     */
    @Test
    public void noLink10SecondsAfterTheTapShowsTheReconnectDialog() {
        BluetoothDevice silent = adapter.getRemoteDevice("C0:FF:EE:00:91:01");
        shadowOf(silent).setName(DeviceStandIn.NAME);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(silent, null, -60, 0));
        tap(openMain(), silent.getAddress());
        // The connecting dialog is still up at 9900 ms and gone at 10000 ms, when the reconnect
        // dialog with its OK view replaces it.
        idle(9900);
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        idle(100);
        assertFalse(connecting.isShowing());
        Dialog reconnect = ShadowDialog.getLatestDialog();
        assertTrue(reconnect.isShowing());
        assertNotNull(reconnect.findViewById(R.id.ok));
    }

    @Test
    public void aSavedAddressWithoutLinkShowsTheDisconnectedRowWhoseDeleteForgetsIt() {
        // A stored address with no link yet makes the screen show the DisConnected row at open.
        saved().edit().putString("deviceaddress", Launch.ADDRESS).commit();
        MainActivity main = openMain();
        assertEquals("ACRL-9100---DisConnected", text(row(main), R.id.unbindDeviceName));
        assertEquals(Launch.ADDRESS, text(row(main), R.id.deviceaddress));
        // The delete control reacts to a touch-down, so a click would not trigger it.
        row(main).findViewById(R.id.deletebind).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(1000);
        Intent again = started();
        // Deleting restarts MainActivity; the new screen has an empty preference and no bound row.
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName()); // the screen opens anew
        main = open(MainActivity.class, again);
        assertEquals("", saved().getString("deviceaddress", ""));
        assertNull(row(main));
        // The same device is tapped again; one DeviceControlActivity start, and no second one,
        // shows the screen reacts once per link.
        tap(main, Launch.ADDRESS);
        idle(1000);
        assertEquals(DeviceControlActivity.class.getName(), started().getComponent().getClassName());
        assertNull(started()); // once, not once more for a second registration
    }

    @Test
    public void aLostLinkShowsTheDisconnectDialogOrRowAndBluetoothOffAsksToSwitchItOn() {
        // The first link is made and DeviceControlActivity opened before the link drops.
        open(DeviceControlActivity.class, connect(openMain()));
        device.dropLink();
        idle(100);
        Dialog disconnect = ShadowDialog.getLatestDialog();
        assertTrue(disconnect.isShowing());
        disconnect.findViewById(R.id.ok).performClick();
        // The disconnect dialog's OK starts MainActivity, which is opened and linked again.
        Intent back = started();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        MainActivity main = open(MainActivity.class, back);
        open(DeviceControlActivity.class, connect(main)).findViewById(R.id.treat_backbtn).performClick();
        main = open(MainActivity.class, started());
        assertEquals("ACRL-9100---Connected", text(row(main), R.id.bindDeviceName));
        // With Bluetooth off, a dropped link turns the row to DisConnected and starts the request
        // to switch Bluetooth on.
        shadowOf(adapter).setEnabled(false);
        device.dropLink();
        idle(1000);
        assertEquals("ACRL-9100---DisConnected", text(row(main), R.id.unbindDeviceName));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started().getAction());
    }

    @Test
    public void refusingToSwitchBluetoothOnClosesMain() {
        // Bluetooth is off before MainActivity opens, so the screen asks for it with
        // startActivityForResult.
        shadowOf(adapter).setEnabled(false);
        MainActivity main = openMain();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode); // REQUEST_CODE_ENABLE_BT
        // Answering with RESULT_CANCELED makes the screen finish.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    /**
     * Moves the main looper's clock on by millis, running every task that falls due in that time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens a screen as Android does, destroying first the screens that finished. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Mirrors Android: screens that called finish are destroyed before the next one is built,
        // so their receivers and bindings are released.
        for (ActivityController<?> s : screens) {
            if (s.get().isFinishing() && !s.get().isDestroyed()) {
                s.pause().stop().destroy();
            }
        }
        // setup takes the activity through create, start and resume.
        ActivityController<T> s = Robolectric.buildActivity(screen, intent).setup();
        screens.add(s);
        // Every open already spends 1000 ms, which the tests' timings count from.
        idle(1000);
        return s.get();
    }

    /** Pulls the list down, which refreshes it. */
    private static void pull(ListView devices) {
        // Touch-down at y 10, then a move to y 300 50 ms later: a 290-pixel drag down the list.
        devices.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        devices.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
    }

    private MainActivity openMain() {
        // No intent, as when the launcher starts the screen.
        return open(MainActivity.class, null);
    }

    private static void tap(MainActivity main, String address) {
        ListView devices = main.findViewById(android.R.id.list);
        // Searches the adapter's items, then clicks the child at the same index, so the matching
        // row must be one of those laid out.
        for (int i = 0; i < devices.getCount(); i++) {
            if (((BluetoothDevice) devices.getItemAtPosition(i)).getAddress().equals(address)) {
                devices.performItemClick(devices.getChildAt(i), i, i);
            }
        }
    }

    /** Taps the device and returns the screen that the status read goes on to. */
    private static Intent connect(MainActivity main) {
        // The 1000 ms let the link come up and the device's status pick the next screen; started
        // returns its intent.
        tap(main, Launch.ADDRESS);
        idle(1000);
        return started();
    }

    private static Intent started() {
        // Each call removes the next started intent from the queue and returns null when none is
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DeviceAddress", Context.MODE_PRIVATE);
    }

    /** The bound-device row above the list. */
    private static View row(MainActivity main) {
        // Child 0 of the binddevice list, null when no device is bound.
        return ((ListView) main.findViewById(R.id.binddevice)).getChildAt(0);
    }

    private static CharSequence text(Object parent, int id) {
        // Accepts an Activity or a View, looking the id up in whichever it is.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
