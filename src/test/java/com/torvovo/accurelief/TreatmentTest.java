/*
 * Walks the treatment flow: connect builds MainActivity, taps the first listed device and follows
 * the device's status to the next screen, and open moves the current screen controller along each
 * intent it queued. Checks read what the DeviceStandIn received through writes, with entries as
 * "characteristic:value", the images shown by resource entry name, the body-part views left
 * enabled, and the first line of the top dialog. Every click and touch idles one second so the
 * device's answers and delayed posts land before the next assertion.
 * DeviceControlActivity.deviceStrength is static and is reset before each test.
 */
package com.torvovo.accurelief;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import databean.BluetoothGattBean;
import standin.DeviceStandIn;
import utils.TimeFormatter;

/**
 * The treatment screens: DeviceControlActivity and BleCommunicationActivity with its
 * GattEventReceiver, reached through MainActivity's link to the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TreatmentTest {
    /**
     * Thirteen part ids; their order sets the order of names in enabledParts.
     */
    private static final int[] PARTS = {R.id.neck, R.id.left_shoulder, R.id.right_shoulder, R.id.left_arm,
            R.id.left_elbow, R.id.lumbar, R.id.elbow, R.id.left_leg, R.id.left_knee, R.id.right_leg, R.id.right_wrist,
            R.id.right_foot, R.id.crus};
    /**
     * Returned by Launch.host; tests make it drop the link, report low battery or a load fault,
     * and read its writes.
     */
    private DeviceStandIn device;
    /**
     * The controller of the screen in front, replaced by each open.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void hostAndDevice() {
        // Reset before Launch.host so no strength from another test is left.
        DeviceControlActivity.deviceStrength = 0;
        device = Launch.host();
    }

    /** TENS, MASS, EMS write 1, 3, 2 to [3][3]; the mode comes back on the next open. */
    @Test
    public void waveformsWriteTheModeAreSavedAndSetTheParts() {
        // writes(3) lists all five mode writes in order of arrival: MASS gives 3:3, EMS 3:2 and
        // the last TENS 3:1, so any extra write on open or recreate changes the string.
        DeviceControlActivity control = connect(DeviceControlActivity.class);
        click(control, R.id.MASS);
        click(control, R.id.EMS);
        assertEquals("left_shoulder left_arm right_leg right_wrist", enabledParts(control));
        // recreate destroys and rebuilds the activity through the controller; the saved mode must
        // show again.
        control = (DeviceControlActivity) screen.recreate().get();
        idle(1000);
        assertEquals("ems_select", image(control, R.id.EMS));
        assertEquals("left_shoulder left_arm right_leg right_wrist", enabledParts(control));
        click(control, R.id.TENS);
        assertEquals("left_shoulder left_arm elbow left_knee right_leg right_wrist", enabledParts(control));
        assertEquals("3:1 3:3 3:2 3:2 3:1", writes(3));
    }

    /** Front and back swap the body image and the parts; the side comes back on the next open. */
    @Test
    public void bodySidesSwapTheImageAndPartsAndAreSaved() {
        DeviceControlActivity control = connect(DeviceControlActivity.class);
        // The side controls react to a touch-down.
        touch(control, R.id.human_back);
        assertEquals("human_img_back", image(control, R.id.treatment));
        assertEquals("neck right_shoulder left_elbow lumbar left_leg right_foot crus", enabledParts(control));
        // After recreate the back side is still chosen.
        control = (DeviceControlActivity) screen.recreate().get();
        idle(1000);
        assertEquals("human_img_back", image(control, R.id.treatment));
        touch(control, R.id.human_before);
        assertEquals("human_img_before", image(control, R.id.treatment));
        assertEquals("left_shoulder left_arm elbow left_knee right_leg right_wrist", enabledParts(control));
    }

    /** A part writes its code, its guide (pain bar in TENS) and info dialogs, start opens the treatment. */
    @Test
    public void partWritesItsCodeGuidesAndStartsTheTreatment() {
        DeviceControlActivity control = connect(DeviceControlActivity.class);
        click(control, R.id.left_shoulder);
        // left_shoulder writes 4 to characteristic 2.
        assertEquals("2:4", writes(2));
        Dialog guide = ShadowDialog.getLatestDialog();
        // In the default TENS the guide shows its pain bar.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.seekbarlayout).getVisibility());
        SeekBar painLevel = guide.findViewById(R.id.painlevel);
        assertEquals(10, painLevel.getMax());
        // Progress 7 on a bar of 0 to 10 is stored in the application as the string "7".
        painLevel.setProgress(7);
        assertEquals("7", ((BluetoothGattBean) control.getApplication()).getLevel());
        guide.findViewById(R.id.partinfo).performClick();
        assertEquals("Place the electrode pads on the treatment area.", dialog());
        // The info dialog's OK closes only that dialog; the guide stays up.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.startbutton).performClick();
        // Start opens BleCommunicationActivity, which shows the part's image and stores "shoulder"
        // under humanPart.
        BleCommunicationActivity treat = open(BleCommunicationActivity.class);
        assertEquals("shoulder2x", image(treat, R.id.human_part));
        assertEquals("shoulder", treat.getSharedPreferences("humanPart", 0).getString("humanpart", ""));
    }

    /** The link drops while a guide is open; start only closes it. */
    @Test
    public void startWithTheLinkDownOnlyClosesTheGuide() {
        DeviceControlActivity control = connect(DeviceControlActivity.class);
        click(control, R.id.left_arm);
        Dialog guide = ShadowDialog.getLatestDialog();
        device.dropLink();
        // The 1000 ms let the dropped link reach the screen before start is pressed.
        idle(1000);
        guide.findViewById(R.id.startbutton).performClick();
        assertFalse(guide.isShowing());
        // Start only closes the guide and starts no screen.
        assertNull(shadowOf(control).getNextStartedActivity());
    }

    /** Mode, part and 30:00; after a relink, the device's paused session with its time left. */
    @Test
    public void treatmentScreenShowsModePartAndTimeOrTheDevicesPausedSession() {
        BleCommunicationActivity treat = treatment(R.id.TENS, R.id.left_knee);
        assertEquals("TENS 30:00", text(treat, R.id.mode) + " " + text(treat, R.id.treattime));
        assertEquals("knee2x", image(treat, R.id.human_part));
        // One raise starts the session; 60 s later it is paused on the device.
        click(treat, R.id.intensity_up);
        idle(60000);
        click(treat, R.id.pause);
        // The link drops; the disconnect dialog's OK returns to MainActivity, which links again.
        device.dropLink();
        idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Opens the MainActivity that the disconnect dialog's OK queued.
        open(MainActivity.class);
        // This time the device reports a paused session, so the tap leads straight to
        // BleCommunicationActivity.
        treat = tapDevice(BleCommunicationActivity.class);
        // The time is the device's millisLeft formatted by TimeFormatter, and the pause control
        // shows "begin".
        assertEquals(TimeFormatter.format(device.millisLeft()), text(treat, R.id.treattime));
        assertEquals("TENS 1", text(treat, R.id.mode) + " " + text(treat, R.id.intensity_value));
        assertEquals("knee2x", image(treat, R.id.human_part));
        assertEquals("begin", image(treat, R.id.pause));
    }

    /** Up and down, the countdown from the first raise, 30:00 again at 0, the lock. */
    @Test
    public void strengthUpAndDownMoveTheShownStrengthAndTheCountdown() {
        BleCommunicationActivity treat = treatment(R.id.TENS, R.id.left_shoulder);
        click(treat, R.id.intensity_up);
        click(treat, R.id.intensity_up);
        // Two raises show strength 2.
        assertEquals("2", text(treat, R.id.intensity_value));
        idle(60000);
        // After the raises and 60 s the countdown has left 30:00.
        assertEquals("28:59", text(treat, R.id.treattime));
        treat.findViewById(R.id.intensity_up).performClick(); // two commands within 350 ms
        click(treat, R.id.intensity_down);
        click(treat, R.id.intensity_down);
        click(treat, R.id.intensity_down);
        // All three raises reach characteristic 7 and all three lowerings characteristic 8; 3 up
        // minus 3 down leaves 0.
        assertEquals("7:1 7:1 7:1 8:1 8:1 8:1", writes(7) + " " + writes(8));
        // At strength 0 the time shows 30:00 again.
        assertEquals("0 30:00", text(treat, R.id.intensity_value) + " " + text(treat, R.id.treattime));
        click(treat, R.id.unlock);
        // Lock disables both strength controls.
        assertFalse(treat.findViewById(R.id.intensity_up).isEnabled());
        assertFalse(treat.findViewById(R.id.intensity_down).isEnabled());
    }

    /** Pause, resume and off on [3][10]; the answers stop and restart the countdown. */
    @Test
    public void pauseResumeAndOffStopAndRestartTheCountdown() {
        BleCommunicationActivity treat = treatment(R.id.TENS, R.id.left_shoulder);
        click(treat, R.id.intensity_up);
        click(treat, R.id.pause);
        idle(10000);
        // While paused the time stays at 29:59 through 10 s.
        assertEquals("29:59", text(treat, R.id.treattime));
        click(treat, R.id.pause);
        idle(10000);
        // Resumed, the next 10 s bring it to 29:49.
        assertEquals("29:49", text(treat, R.id.treattime));
        click(treat, R.id.onoff);
        // Pause, resume and off write 1, 2 and 3 to characteristic 10; off leaves the device at
        // strength 0.
        assertEquals("10:1 10:2 10:3", writes(10));
        assertEquals(0, device.strength);
    }

    /** In MASS the knock, knead and rub controls write 1, 2, 3 to [3][2] and swap images. */
    @Test
    public void massageStylesShowWriteTheStyleAndSwapImages() {
        BleCommunicationActivity treat = treatment(R.id.MASS, R.id.left_shoulder);
        assertEquals("MASSAGE", text(treat, R.id.mode));
        // Only in MASS are the style controls shown.
        assertEquals(View.VISIBLE, treat.findViewById(R.id.mode_knock).getVisibility());
        touch(treat, R.id.mode_knock);
        touch(treat, R.id.mode_knead);
        assertEquals("mode_knock_select mode_knead mode_rub_select",
                image(treat, R.id.mode_knock) + " " + image(treat, R.id.mode_knead) + " " + image(treat, R.id.mode_rub));
        touch(treat, R.id.mode_rub);
        // Four writes to characteristic 2 in order of arrival.
        assertEquals("2:1 2:1 2:2 2:3", writes(2));
        // The device's answer to a style resets the session; the next one counts from 30:00.
        click(treat, R.id.intensity_up);
        idle(60000);
        // Two presses pause and resume before the style is changed.
        click(treat, R.id.pause);
        click(treat, R.id.pause);
        touch(treat, R.id.mode_knock);
        assertEquals("0 30:00", text(treat, R.id.intensity_value) + " " + text(treat, R.id.treattime));
        click(treat, R.id.intensity_up);
        // After the reset one raise shows 1 while the time still reads 30:00.
        assertEquals("1 30:00", text(treat, R.id.intensity_value) + " " + text(treat, R.id.treattime));
    }

    /** Low battery (notifications of [3][6] off), a load fault at its second report. */
    @Test
    public void lowBatteryAndLoadFaultShowTheirDialogs() {
        BleCommunicationActivity treat = treatment(R.id.TENS, R.id.left_shoulder);
        device.lowBattery();
        // The 1000 ms let the low-battery report and its dialog arrive.
        idle(1000);
        assertEquals("Low battery. Please charge the device.", dialog());
        // Showing the dialog turns off the device's notifications on characteristic 6.
        assertFalse(device.isNotifying(6));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        click(treat, R.id.intensity_up);
        idle(60000);
        click(treat, R.id.pause);
        click(treat, R.id.pause); // resumes on a countdown of the time left
        device.loadFault();
        idle(1000);
        // A single load fault shows no dialog; the second report does.
        assertEquals("", dialog());
        device.loadFault();
        idle(1000);
        assertEquals("Load fault: check the electrode pads.", dialog());
        // The fault sets strength and time back to 0 and 30:00.
        assertEquals("0 30:00", text(treat, R.id.intensity_value) + " " + text(treat, R.id.treattime));
        click(treat, R.id.intensity_up);
        assertEquals("1 30:00", text(treat, R.id.intensity_value) + " " + text(treat, R.id.treattime));
    }

    /** On DeviceControlActivity, the low-battery OK turns notifications of [3][6] on again. */
    @Test
    public void lowBatteryOkOnTheControlScreenTurnsNotificationsBackOn() {
        // The treatment screen's back control returns to DeviceControlActivity.
        touch(treatment(R.id.TENS, R.id.left_shoulder), R.id.backbtn);
        open(DeviceControlActivity.class);
        device.lowBattery();
        idle(1000);
        assertEquals("Low battery. Please charge the device.", dialog());
        assertFalse(device.isNotifying(6));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle(1000);
        // Here OK turns notifications on characteristic 6 back on within 1000 ms.
        assertTrue(device.isNotifying(6));
    }

    /** Stop, the rating dialog, and the face storing rating, time treated and part. */
    @Test
    public void stopAsksForARatingThatIsStoredWithTheSession() {
        BleCommunicationActivity treat = treatment(R.id.TENS, R.id.left_knee);
        click(treat, R.id.intensity_up);
        idle(60000);
        // Stop writes 1 to characteristic 9 and shows the rating dialog.
        click(treat, R.id.stop);
        assertEquals("9:1", writes(9));
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        rating.findViewById(R.id.feelgood).performClick();
        BluetoothGattBean bean = (BluetoothGattBean) treat.getApplication();
        // The 60 s idled after the raise are stored as "01:00" with the rating and the part.
        assertEquals("good 01:00 knee", bean.getFeel() + " " + bean.getDuration() + " " + bean.getPart());
        assertEquals(TrainResultsActivity.class.getName(),
                shadowOf(treat).getNextStartedActivity().getComponent().getClassName());
    }

    /** The back key's prompt, the wake lock while paused, the back button. */
    @Test
    public void backKeyPromptWakeLockAndBackButton() {
        BleCommunicationActivity treat = treatment(R.id.TENS, R.id.left_shoulder);
        treat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The software will run in the background.", shadowOf(prompt).getMessage().toString());
        // The prompt's positive button moves the task to the back.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(shadowOf(treat).isTaskMovedToBack());
        screen.pause().stop();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Stopped while paused, the screen holds a wake lock.
        assertTrue(wakeLock.isHeld());
        screen.restart().start().resume();
        // Coming back to the front releases it.
        assertFalse(wakeLock.isHeld());
        screen.pause();
        // A pause alone takes a new wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        screen.resume();
        touch(treat, R.id.backbtn);
        open(DeviceControlActivity.class);
        // Returning to DeviceControlActivity sets the static strength back to 0 and releases the
        // lock.
        assertEquals(0, DeviceControlActivity.deviceStrength);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static void idle(long millis) {
        // Moves the main looper's clock on by millis, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app, taps the listed device and opens the screen that the device's status leads to. */
    private <T extends Activity> T connect(Class<T> next) {
        // Builds MainActivity as the current screen; the 1000 ms let the scan list the device.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        return tapDevice(next);
    }

    private <T extends Activity> T tapDevice(Class<T> next) {
        ListView devices = screen.get().findViewById(android.R.id.list);
        // Taps the first row of the current screen, which must be MainActivity.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        idle(1000);
        return open(next);
    }

    /** Opens the screen the current one started; the current one goes when it finished, as on Android. */
    private <T extends Activity> T open(Class<T> next) {
        // The queued intent must name next, or the test fails here.
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // Every screen left is paused and stopped, but only a finished one is destroyed, as
        // Android keeps unfinished screens in the back stack.
        screen.pause().stop();
        if (screen.get().isFinishing()) {
            screen.destroy();
        }
        ActivityController<T> opened = Robolectric.buildActivity(next, intent).setup();
        screen = opened;
        // The opened screen gets 1000 ms to start up and exchange with the device.
        idle(1000);
        return opened.get();
    }

    /** Connects, picks a waveform and a part on DeviceControlActivity and starts from the part's guide dialog. */
    private BleCommunicationActivity treatment(int waveform, int part) {
        DeviceControlActivity control = connect(DeviceControlActivity.class);
        click(control, waveform);
        click(control, part);
        // The latest dialog is the part's guide, opened by the click on the part.
        ShadowDialog.getLatestDialog().findViewById(R.id.startbutton).performClick();
        return open(BleCommunicationActivity.class);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Every click waits 1000 ms for the device's answer.
        idle(1000);
    }

    private static void touch(Activity activity, int id) {
        // For views that react on touch-down rather than click.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(1000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The resource name of the image a view shows as its background, or as its bitmap. */
    private static String image(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A BitmapDrawable background gives its resource id; otherwise the view must be an
        // ImageView showing a bitmap.
        int resId = view.getBackground() instanceof BitmapDrawable
                ? shadowOf(view.getBackground()).getCreatedFromResId()
                : shadowOf(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap()).getCreatedFromResId();
        // Turns the id into its entry name, e.g. "shoulder2x".
        return activity.getResources().getResourceEntryName(resId);
    }

    /** The names of the parts that can be tapped. */
    private static String enabledParts(Activity activity) {
        StringBuilder names = new StringBuilder();
        for (int id : PARTS) {
            if (activity.findViewById(id).isEnabled()) {
                // Names are joined with single spaces in PARTS order, e.g. "neck lumbar".
                names.append(names.length() == 0 ? "" : " ").append(activity.getResources().getResourceEntryName(id));
            }
        }
        return names.toString();
    }

    /** What the device received on one characteristic, e.g. "3:1 3:2". */
    private String writes(int characteristic) {
        StringBuilder received = new StringBuilder();
        for (String write : device.writes) {
            // The colon keeps characteristic 1 from matching "10:1".
            if (write.startsWith(characteristic + ":")) {
                received.append(received.length() == 0 ? "" : " ").append(write);
            }
        }
        return received.toString();
    }

    /** The first line of the dialog on top, "" when none is showing. */
    private static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog exists or the latest is hidden.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        // The first child of the layout that holds the OK view carries the message.
        return ((TextView) ((ViewGroup) dialog.findViewById(R.id.ok).getParent()).getChildAt(0)).getText().toString();
    }
}
