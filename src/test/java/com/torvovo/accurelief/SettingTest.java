/*
 * Exercises the settings tab: touching a row with a touch-down finishes SettingActivity and starts
 * the row's page, and the page's back control or back key finishes it and starts SettingActivity
 * again. open builds the page from the intent the settings screen queued; assertImages checks a
 * list adapter row by row by each image's tag and background. Two tests cover the link: a dropped
 * link while a page is showing, and a services-discovered broadcast arriving when
 * BluetoothLeService cannot be bound.
 */
package com.torvovo.accurelief;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.adapters.MuscleImageAdapter;

import databean.BluetoothGattBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import java.util.ArrayList;

import standin.DeviceStandIn;

/**
 * The settings tab and the pages its rows open.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Returned by Launch.host; only the dropped-link test uses it.
     */
    private DeviceStandIn device;

    @Before
    public void setUp() {
        // Prepares the phone and service before any screen is built.
        device = Launch.host();
    }

    @Test
    public void rowsOpenTheirPages() {
        // Each open builds a new settings screen, so one row's touch does not affect the next.
        assertEquals(UserGuideActivity.class, open(R.id.userguide).getClass());
        assertEquals(MuscleActivity.class, open(R.id.guide).getClass());
        assertEquals(FAQGuideActivity.class, open(R.id.faqlayout).getClass());
        assertEquals(ElectrodesPageActivity.class, open(R.id.electrodes).getClass());
        assertEquals(FeedBackActivity.class, open(R.id.feedback).getClass());
        assertEquals(AboutusActivity.class, open(R.id.about_us).getClass());
    }

    @Test
    public void userGuideListsSixImagesAndGoesBack() {
        Activity guide = open(R.id.userguide);
        // Six rows, each tagged with its drawable id in this order.
        assertImages(guide.findViewById(R.id.guidelist), R.id.userguideimg, R.drawable.userguide1,
                R.drawable.userguide2, R.drawable.userguide3, R.drawable.userguide4, R.drawable.userguide5,
                R.drawable.userguide6);
        // The back control reacts to a touch-down, not a click.
        guide.findViewById(R.id.userback).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertBackToSettings(guide);
        // The first page has already finished, so the back key is tried on a freshly opened one.
        backKeyReturns(open(R.id.userguide));
    }

    @Test
    public void muscleGuideListsItsImagesAndGoesBack() {
        Activity muscle = open(R.id.guide);
        ListView list = muscle.findViewById(R.id.musclelist);
        // The list must use MuscleImageAdapter, whose rows carry baikeimg.
        assertTrue(list.getAdapter() instanceof MuscleImageAdapter);
        assertImages(list, R.id.baikeimg, R.drawable.muscle1, R.drawable.muscle2, R.drawable.muscle3,
                R.drawable.muscle4);
        muscle.findViewById(R.id.back).performClick();
        assertBackToSettings(muscle);
        backKeyReturns(open(R.id.guide));
    }

    @Test
    public void pagesShowTitleAndTextAndGoBack() {
        // rows and shown are read in step: shown[i] holds the texts the page opened by rows[i]
        // must show.
        int[] rows = {R.id.faqlayout, R.id.electrodes, R.id.feedback, R.id.about_us};
        String[][] shown = {{"FAQ", "Which mode"}, {"Electrodes", "clean, dry skin"},
                {"Feedback", "how the treatment works"}, {"About us", "over Bluetooth"}};
        for (int i = 0; i < rows.length; i++) {
            Activity page = open(rows[i]);
            for (String text : shown[i]) {
                ArrayList<View> found = new ArrayList<>();
                // Each string only has to appear within some view's text in the page's window.
                page.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
                // The missing text is the failure message.
                assertFalse(text, found.isEmpty());
            }
            page.findViewById(R.id.back).performClick();
            assertBackToSettings(page);
            backKeyReturns(open(rows[i]));
        }
    }

    @Test
    public void aDroppedLinkOnAPageShowsTheDisconnectDialogWhoseOkReturnsToMain() {
        // MainActivity is built directly and the first listed device tapped to make the link.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ListView devices = main.get().findViewById(android.R.id.list);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        idle();
        // Destroying main leaves the page opened next as the only screen to get the dropped link.
        main.pause().stop().destroy(); // it has gone on to the treatment screens
        Activity muscle = open(R.id.guide);
        device.dropLink();
        idle();
        // The application is the BluetoothGattBean that holds the link state.
        assertFalse(((BluetoothGattBean) RuntimeEnvironment.getApplication()).isConnected());
        Dialog disconnect = ShadowDialog.getLatestDialog();
        assertTrue(disconnect.isShowing());
        disconnect.findViewById(R.id.ok).performClick();
        // OK finishes the page and starts MainActivity.
        assertTrue(muscle.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(muscle).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLinkReportedBeforeTheServiceIsBoundMarksTheDeviceConnected() {
        Application app = RuntimeEnvironment.getApplication();
        // Binding BluetoothLeService now fails, so the settings screen gets no service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
        Robolectric.setupActivity(SettingActivity.class);
        // The broadcast alone must mark the application connected.
        app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
        idle();
        assertTrue(((BluetoothGattBean) app).isConnected());
    }

    private static void idle() {
        // One second of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the settings tab, touches one of its rows and builds the screen it starts. */
    private static Activity open(int row) {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(row).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Touching a row finishes the settings screen as it starts the page.
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        try {
            // The page's class is loaded by name from the intent and built with that intent.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so a wrong class name fails the test.
            throw new AssertionError(e);
        }
    }

    /** The list holds exactly these images, each row showing its own. */
    private static void assertImages(ListView list, int imageId, int... images) {
        // The adapter must hold exactly as many rows as images given.
        assertEquals(images.length, list.getAdapter().getCount());
        for (int i = 0; i < images.length; i++) {
            // getView with no view to reuse builds each row anew; the image's tag holds its
            // drawable id.
            View image = list.getAdapter().getView(i, null, list).findViewById(imageId);
            assertEquals(images[i], image.getTag());
            // A row must also have a background set, not only the tag.
            assertTrue(image.getBackground() != null);
        }
    }

    private static void backKeyReturns(Activity page) {
        // A back-key press must finish the page and return to settings as the back control does.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertBackToSettings(page);
    }

    private static void assertBackToSettings(Activity page) {
        assertTrue(page.isFinishing());
        // Reads the next intent the page queued.
        assertEquals(SettingActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
