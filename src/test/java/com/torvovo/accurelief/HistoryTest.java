/*
 * Drives the results, history and tab screens under Robolectric, the way a user would. Helpers
 * link through MainActivity, run a treatment to its rating, or save a session straight from values
 * put on the application bean. Main looper time is advanced explicitly with idle. Saved rows are
 * read back from treatinfo, so tests check both what the screens show and what was stored.
 */
package com.torvovo.accurelief;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseHelper;
import databean.BluetoothGattBean;
import standin.DeviceStandIn;

/**
 * Results and history: the results screen, saving a session, the history list, deleting rows and
 * the tab bar.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Device handle from Launch.host, which tests steer with runningSession and dropLink.
     */
    private DeviceStandIn device;

    @Before
    public void setUp() {
        // A static, so no new activity or application resets it; each test starts from 0.
        DeviceControlActivity.deviceStrength = 0;
        device = Launch.host();
    }

    private static void idle(long millis) {
        // Runs the main looper's due tasks while moving its clock on by millis, so posted and
        // delayed work happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int image(View parent, int id) {
        View view = parent.findViewById(id);
        // The resource a view's background was made from, or 0 when it has none.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String next(Activity activity) {
        // Pops the next activity start recorded for the app and gives its class name.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Links through MainActivity as a user does; returns the intent for the screen it goes on to. */
    private Intent connect() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the screen a second so the device list has a first row to click.
        idle(1000);
        ListView devices = main.get().findViewById(android.R.id.list);
        // Picks the first listed device.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        idle(1000);
        main.pause().stop().destroy(); // it has finished, going on
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** Neck at pain level 7, one step of strength for a minute, stopped and rated good. */
    private TrainResultsActivity ratedSession() {
        // Opens the control screen with the intent MainActivity started.
        DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class, connect()).setup().get();
        idle(1000);
        // Tapping a part opens a guide dialog with a pain level bar and a start button.
        control.findViewById(R.id.neck).performClick();
        idle(1000);
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) guide.findViewById(R.id.painlevel)).setProgress(7);
        // Start launches the treatment screen, built next from that started intent.
        guide.findViewById(R.id.startbutton).performClick();
        BleCommunicationActivity treat = Robolectric.buildActivity(BleCommunicationActivity.class,
                shadowOf(control).getNextStartedActivity()).setup().get();
        idle(1000);
        // One step up, which the results then show as strength "1".
        treat.findViewById(R.id.intensity_up).performClick();
        // A minute and a second of treatment pass before stop.
        idle(61_000);
        treat.findViewById(R.id.stop).performClick();
        idle(1000);
        // Stopping asks for a rating; "good" leads on to the results screen.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.feelgood).performClick();
        return Robolectric.buildActivity(TrainResultsActivity.class, shadowOf(treat).getNextStartedActivity()).setup().get();
    }

    /** A rated session put on the application bean, saved with the results screen's new session. */
    private static void save(String part, String feel) {
        // The results screen built here has no intent, so it reads the session only from these
        // bean values.
        BluetoothGattBean bean = (BluetoothGattBean) RuntimeEnvironment.getApplication();
        bean.setTreatMode("EMS");
        bean.setIntensity("12");
        bean.setPainLevel("0");
        bean.setTreatTime("05:00");
        bean.setHumanPart(part);
        bean.setFeeling(feel);
        // New session stores the session and moves on.
        Robolectric.buildActivity(TrainResultsActivity.class).setup().get().findViewById(R.id.newsession).performClick();
    }

    @Test
    public void resultsShowTheRatedSession() {
        View results = ratedSession().getWindow().getDecorView();
        // The end time is hh:mm:ss, AM or PM, two spaces, then the date.
        assertTrue(text(results, R.id.endtime).matches("\\d\\d:\\d\\d:\\d\\d [AP]M  \\d{4}-\\d\\d-\\d\\d"));
        assertEquals("TENS", text(results, R.id.model));
        assertEquals("01:00", text(results, R.id.treattime));
        assertEquals("1", text(results, R.id.intensity));
        // Pain level shows out of ten, so 7 gives "7/10".
        assertEquals("7/10", text(results, R.id.level));
        assertEquals(R.drawable.neck_2x, image(results, R.id.result_part));
        assertEquals(R.drawable.face_good, image(results, R.id.satisfation));
    }

    /** The saved treatinfo rows: part, strength, pain level, mode, time treated and rating. */
    private static List<String> savedRows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("treatinfo", null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                // Columns 1 to 6 in table order: treatpart, avg_intentsity, level, treattype,
                // duration, feel; column 0, the end time, is checked on its own.
                rows.add(String.join(" ", c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6)));
            }
        }
        return rows;
    }

    @Test
    public void newSessionSavesTheSessionAndRetrySavesNothing() throws InterruptedException {
        TrainResultsActivity results = ratedSession();
        // Retry restarts the treatment for the same part without saving.
        results.findViewById(R.id.retry).performClick();
        BleCommunicationActivity retry = Robolectric.buildActivity(BleCommunicationActivity.class,
                shadowOf(results).getNextStartedActivity()).setup().get();
        assertEquals(R.drawable.neck_2x, image(retry.getWindow().getDecorView(), R.id.human_part));
        assertEquals(List.of(), savedRows());
        // Built without an intent, so it shows the session still held on the bean from
        // ratedSession.
        TrainResultsActivity again = Robolectric.setupActivity(TrainResultsActivity.class);
        Thread.sleep(1000); // the end time shown is the one stored, however late the tap
        again.findViewById(R.id.newsession).performClick();
        assertEquals(DeviceControlActivity.class.getName(), next(again));
        // One row, with the values of the rated session.
        assertEquals(List.of("neck 1 7 TENS 01:00 good"), savedRows());
        try (Cursor c = new DatabaseHelper(again).getReadableDatabase().query("treatinfo", null, null, null, null, null, null)) {
            c.moveToNext();
            // The stored end time equals the shown one, despite the second slept before the tap.
            assertEquals(text(again.getWindow().getDecorView(), R.id.endtime), c.getString(0));
        }
    }

    @Test
    public void levelShowsDashForNoneOrZero() {
        BluetoothGattBean bean = (BluetoothGattBean) RuntimeEnvironment.getApplication();
        // Both no level and a level of "0" show a dash.
        for (String level : new String[]{null, "0"}) {
            bean.setPainLevel(level);
            assertEquals("-", text(Robolectric.setupActivity(TrainResultsActivity.class).getWindow().getDecorView(), R.id.level));
        }
    }

    @Test
    public void historyListsSessionsNewestFirst() {
        save("neck", "good");
        save("knee", null);
        ListView list = Robolectric.buildActivity(PlanActivity.class).setup().get().findViewById(R.id.listview);
        idle(100);
        View newest = list.getChildAt(0), oldest = list.getChildAt(1);
        // The newest session is numbered 1, so the later save, knee, comes first.
        assertEquals("1 knee", text(newest, R.id.number) + " " + text(newest, R.id.partname));
        assertEquals("2 neck", text(oldest, R.id.number) + " " + text(oldest, R.id.partname));
        // The history shows the end time split into time of day and date.
        assertTrue(text(newest, R.id.endmoment).matches("\\d\\d:\\d\\d:\\d\\d [AP]M"));
        assertTrue(text(newest, R.id.enddate).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals(R.drawable.knee2x, image(newest, R.id.partimg));
        // A session saved with no feeling shows no feeling image.
        assertEquals(0, image(newest, R.id.feel));
        assertEquals(R.drawable.face_good, image(oldest, R.id.feel));
    }

    private static void swipeLeft(ListView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        // A 200-pixel move left with no vertical change, far past the touch slop, so it reads as a
        // swipe rather than a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, y, 0));
    }

    @Test
    public void deletesOneRowAndClearsAllAfterYes() throws InterruptedException {
        save("neck", "good");
        Thread.sleep(1000); // end times are kept to the second, and a delete matches the row's end time
        save("knee", "bad");
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class).setup().get();
        idle(100);
        ListView list = plan.findViewById(R.id.listview);
        View oldest = list.getChildAt(1);
        swipeLeft(list, oldest);
        // The swiped row has slid left to show its delete control.
        assertTrue(oldest.getScrollX() > 0);
        oldest.findViewById(R.id.delete2).performClick();
        idle(300);
        // After the delete the row view is slid back, and only the newer knee session remains.
        assertEquals(0, oldest.getScrollX());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("knee", text(list.getChildAt(0), R.id.partname));
        plan.findViewById(R.id.clear).performClick();
        // No keeps the history; Yes below clears it all.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertEquals(1, list.getAdapter().getCount());
        plan.findViewById(R.id.clear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void tabsFromHistoryAndSettings() {
        // The tabs below need a linked device.
        connect();
        PlanActivity plan = Robolectric.setupActivity(PlanActivity.class);
        plan.findViewById(R.id.settingsfun).performClick();
        assertEquals(SettingActivity.class.getName(), next(plan));
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        setting.findViewById(R.id.planfun).performClick();
        assertEquals(PlanActivity.class.getName(), next(setting));
        // With a running session the treatment tab goes to the treatment screen with its remaining
        // minutes and state.
        device.runningSession(4);
        for (Activity tab : new Activity[]{Robolectric.setupActivity(PlanActivity.class), Robolectric.setupActivity(SettingActivity.class)}) {
            // Drops earlier recorded starts, so the start read below is the one this tab's tap
            // made.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            tab.findViewById(R.id.treatfun).performClick();
            idle(1000);
            // The tab screen closes itself after handing off.
            assertTrue(tab.isFinishing());
            Intent treat = shadowOf(tab).getNextStartedActivity();
            assertEquals(BleCommunicationActivity.class.getName(), treat.getComponent().getClassName());
            assertEquals("29 treating", treat.getStringExtra("remainMinute") + " " + treat.getStringExtra("state"));
        }
        // After the link drops, the treatment tab only asks for a reconnect instead of opening
        // anything.
        device.dropLink();
        idle(1000);
        for (Activity tab : new Activity[]{Robolectric.setupActivity(PlanActivity.class), Robolectric.setupActivity(SettingActivity.class)}) {
            ShadowToast.reset();
            tab.findViewById(R.id.treatfun).performClick();
            assertEquals("Please reconnect the device !", ShadowToast.getTextOfLatestToast());
        }
    }
}
