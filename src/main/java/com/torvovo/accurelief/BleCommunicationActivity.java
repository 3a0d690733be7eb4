/*
 * Runs the treatment-control screen for a connected device. It binds BluetoothLeService and
 * registers GattEventReceiver for the GATT broadcasts. Button presses become one-byte writes
 * through sendCommand to characteristics in the list at index 3 of serviceList. The countdown in
 * timeText is a TreatmentCountdown that posts ticks to timerHandler, and the receiver replaces
 * that timer and resets remainMillis as device notifications arrive. Intensity lives in the static
 * DeviceControlActivity.deviceStrength, which this screen and the receiver both read and change.
 * The lock flag and the GATT service list live in the application object, cast to
 * BluetoothGattBean.
 */
package com.torvovo.accurelief;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import configration.NavigationBarManager;

import databean.BluetoothGattBean;

import utils.BitmapUtils;
import utils.ReceiverHelper;
import utils.TimeFormatter;
import utils.TreatmentCountdown;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：连接设备后的治疗控制界面。
 */
public class BleCommunicationActivity extends BaseActivity {
    /**
     * Used as the tag for the wake lock taken in acquireWakeLock.
     */
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Characteristic 6 of the index-3 list; onResume enables notifications on it and the receiver
     * disables them when the low-battery code arrives.
     */
    BluetoothGattCharacteristic currentCharacteristic;
    /**
     * Null until onServiceConnected delivers the service and again after onServiceDisconnected;
     * sendCommand and onResume call it from delayed runnables.
     */
    BluetoothLeService bleService;
    /**
     * Kept in a field so it is built once and so the receiver can dismiss it when services are
     * discovered again.
     */
    AlertDialog disconnectDialog;
    TextView timeText;
    /**
     * A list of lists: the outer index picks a service (this screen always uses 3) and the inner
     * index picks a characteristic, as in sendCommand's characteristicIndex.
     */
    ArrayList serviceList = new ArrayList();
    /**
     * Counts arrivals of one load-test code; the receiver shows the load-test dialog when the size
     * reaches 2 and clears the list 300 ms later.
     */
    List receivedCodes = new ArrayList();
    TreatmentCountdown timer;
    /**
     * 200 ms above 30 minutes (30 × 60000 = 1800000). Each tick overwrites it with the remaining
     * time, and the receiver reads it to work out elapsed treatment time.
     */
    long remainMillis = 1800200;
    BluetoothGattBean gattBean;
    ImageView backButton;
    /**
     * Last string taken from a data broadcast; written only by GattEventReceiver.
     */
    String receivedData = null;
    private String timeString;
    private ImageView unlockButton, pauseButton, intensityUpButton, intensityDownButton, stopButton, onOffButton, humanPartView;
    TextView intensityValue;
    private ImageView kneadModeView, rubModeView, knockModeView;
    private TextView modeText, knockText, kneadText, rubText;
    private ImageView feelGoodView, feelCommonView, feelBadView;
    private TextView okView;
    private ImageButton planButton, settingsButton;
    private PowerManager.WakeLock wakeLock;
    private NavigationBarManager navigationBar;// 屏蔽导航栏
    private String deviceAddress;
    // 给服务绑定一个连接获取bluetooth实体控制。
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The local binder hands over the service object in the same process; if initialize
            // reports failure the screen finishes.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                finish();
            }
            bleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so later code sees that the service is gone.
            bleService = null;
        }
    };
    /**
     * Shared between the two delayed runnables of sendCommand: the 50 ms one stores the properties
     * and the 350 ms one tests the write bit.
     */
    private int gattProperties;
    /**
     * Tick interval passed to every TreatmentCountdown built here and in the receiver.
     */
    long intervalMillis = 1000;
    /**
     * Two-digit strings from the launching intent, parsed in refreshTreatState.
     */
    private String remainMinute, remainSecond;
    private String humanPart = null;
    /**
     * Treatment state from the launching intent: null, "waiting", "treating" and "pause" keep this
     * screen, and any other value returns to DeviceControlActivity.
     */
    private String state = null;
    BluetoothGattBean bean = new BluetoothGattBean();
    /**
     * running means not paused. It gates the intensity buttons and picks which command the pause
     * button sends.
     */
    private boolean running, active;
    /**
     * Holds this activity and writes its package-private fields directly.
     */
    private final BroadcastReceiver gattReceiver = new GattEventReceiver(this);
    /**
     * Copied from humanPart in onCreate; the receiver stores it in the application bean when a
     * treatment ends.
     */
    public String treatHumanPart = "HUMAN_PART";
    /**
     * Replaced in onCreate by the mode saved in the application bean.
     */
    public String treatMode = "TENS";
    {
        // The instance initializer runs before onCreate, so a new screen starts in the unpaused
        // state.
        running = true;
        active = true;
    }
    private PowerManager powerManager = null;

    /**
     * Maps the body-part key to its drawable. A null or unknown key leaves the current background
     * as it is.
     */
    private void updateHumanPartBackground() {
        if (humanPart != null) {
            switch (humanPart) {
                case "leg":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.thigh2x));
                    break;
                case "arm":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.forearm2x));
                    break;
                case "foot":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.foot2x));
                    break;
                case "ankle":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.ankle2x));
                    break;
                case "neck":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.neck_2x));
                    break;
                case "knee":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.knee2x));
                    break;
                case "lumbar":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.lumbar2x));
                    break;
                case "crus":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.lower2x));
                    break;
                case "wrist":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.wrist2x));
                    break;
                // No break, so "elbow" falls through and shows the same image as "left_elbow".
                case "elbow":

                case "left_elbow":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.elbow2x));
                    break;
                case "shoulder":
                    humanPartView.setBackground(BitmapUtils.getDrawable(this, R.drawable.shoulder2x));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the massage mode shows the three sub-mode pickers (see updateModeLabel). hideModeViews
     * uses INVISIBLE rather than GONE, so the layout keeps their space.
     */
    private void showModeViews() {
        knockModeView.setVisibility(View.VISIBLE);
        kneadModeView.setVisibility(View.VISIBLE);
        rubModeView.setVisibility(View.VISIBLE);
        knockText.setVisibility(View.VISIBLE);
        kneadText.setVisibility(View.VISIBLE);
        rubText.setVisibility(View.VISIBLE);
    }

    private void hideModeViews() {
        knockModeView.setVisibility(View.INVISIBLE);
        kneadModeView.setVisibility(View.INVISIBLE);
        rubModeView.setVisibility(View.INVISIBLE);
        knockText.setVisibility(View.INVISIBLE);
        kneadText.setVisibility(View.INVISIBLE);
        rubText.setVisibility(View.INVISIBLE);
    }

    /**
     * Lists the same five action strings that GattEventReceiver compares against; an action left
     * out here never reaches onReceive.
     */
    private IntentFilter createGattFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_CHANGE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private void releaseWakeLock() {

        // Null-safe. Clearing the field lets acquireWakeLock take a fresh lock at the next pause.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        Log.e("开启屏幕:", "jsdl");
    }

    public void showDisconnectDialog() {//蓝牙断开弹出框
        // Skipped while the activity is finishing, so no dialog window is opened for a closing
        // screen.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(getApplicationContext(), R.layout.disconnect, null);
            // Not cancelable, so only the OK view closes it; OK returns to MainActivity and closes
            // this screen.
            builder.setCancelable(false);
            builder.setView(view);
            okView = view.findViewById(R.id.ok);
            // The dialog is created once and reused on later disconnects.
            if (disconnectDialog == null) {
                disconnectDialog = builder.create();
            }

            okView.setOnClickListener(v -> {
                disconnectDialog.dismiss();
                Intent intent = new Intent(BleCommunicationActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            });

            disconnectDialog.show();
        }
    }

    /**
     * Each of the three faces stores its feeling in the application bean, then opens
     * TrainResultsActivity and closes this screen.
     */
    public void showTreatEvaluateDialog() {//评价弹出框
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(getApplicationContext(), R.layout.treat_evaluate, null);
            builder.setCancelable(false);
            builder.setView(view);
            feelGoodView = view.findViewById(R.id.feelgood);
            feelCommonView = view.findViewById(R.id.feelcommon);
            feelBadView = view.findViewById(R.id.feelbad);
            // The application context is the BluetoothGattBean instance, the same object onCreate
            // gets through getApplication.
            BluetoothGattBean gattBean = (BluetoothGattBean) getApplicationContext();
            AlertDialog alertDialog = builder.create();
            feelGoodView.setOnClickListener(v -> {
                gattBean.setFeeling("good");
                alertDialog.dismiss();
                Intent intent = new Intent(BleCommunicationActivity.this, TrainResultsActivity.class);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                startActivity(intent);
                finish();
            });
            feelCommonView.setOnClickListener(v -> {
                gattBean.setFeeling("common");
                alertDialog.dismiss();
                Intent intent = new Intent(BleCommunicationActivity.this, TrainResultsActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            });
            feelBadView.setOnClickListener(v -> {
                gattBean.setFeeling("bad");
                alertDialog.dismiss();
                Intent intent = new Intent(BleCommunicationActivity.this, TrainResultsActivity.class);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                startActivity(intent);
                finish();
            });
            alertDialog.show();
        }
    }

    /**
     * Informational only: OK just dismisses, and the reset happens in the receiver.
     */
    public void showLoadTestDialog() { //负载平衡测试弹出框
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(getApplicationContext(), R.layout.load_test, null);
            builder.setCancelable(false);
            builder.setView(view);
            AlertDialog alertDialog = builder.create();
            okView = view.findViewById(R.id.ok);
            okView.setOnClickListener(v -> {
                alertDialog.dismiss();
            });
            alertDialog.show();
        }
    }

    /**
     * Informational only; the receiver has already turned off notifications before showing it.
     */
    public void showLowBatteryDialog() {//低电量弹出框
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(getApplicationContext(), R.layout.lowbatterydialog, null);
            builder.setCancelable(false);
            builder.setView(view);
            AlertDialog alertDialog = builder.create();
            okView = view.findViewById(R.id.ok);
            okView.setOnClickListener(v -> alertDialog.dismiss());

            alertDialog.show();
        }
    }

    /**
     * The chosen mode gets its plain drawable and the other two their "_select" variants, each
     * decoded through BitmapUtils at a 200 × 200 request size.
     */
    public void setModeImages(int knockMode, int kneadMode, int rubMode) {
        knockModeView.setImageBitmap(BitmapUtils.decodeSampledBitmap(this.getResources(), knockMode, 200, 200));
        kneadModeView.setImageBitmap(BitmapUtils.decodeSampledBitmap(this.getResources(), kneadMode, 200, 200));
        rubModeView.setImageBitmap(BitmapUtils.decodeSampledBitmap(this.getResources(), rubMode, 200, 200));
    }


    //刷新治疗状态
    public synchronized void refreshTreatState() {
        // Both strings are needed to rebuild the timer from the intent. For example, "12" and "05"
        // give 12 × 60000 + 5 × 1000 = 725000 ms.
        if (remainMinute != null && remainSecond != null) {
            if (Integer.parseInt(remainMinute) != 0 && Integer.parseInt(remainSecond) >= 0) {
                remainMillis = 60000 * Integer.parseInt(remainMinute) + 1000 * Integer.parseInt(remainSecond);
                timer = new TreatmentCountdown(remainMillis, intervalMillis, timerHandler);
            } else {
                // A zero minute value such as "0" and "45" shows 30:00 and keeps the default
                // 30-minute timer built in onCreate.
                timeText.setText("30:00");
            }
        }
        if (state == null) {
            timeText.setText("30:00");
        } else if (state.equals("waiting")) {
            // Shows the time from the intent but keeps the countdown stopped.
            timeText.setText(remainMinute + ":" + remainSecond);
            timer.stopCountdown();
        } else if (state.equals("treating")) {
            timeText.setText(remainMinute + ":" + remainSecond);
            timer.startCountdown();
        } else if (state.equals("pause")) {
            timeText.setText(remainMinute + ":" + remainSecond);
            pauseButton.setImageResource(R.drawable.begin);
            // Only the icon and the flag change; no command is written here.
            running = false;
        } else {
            // Any unrecognised state hands control back to DeviceControlActivity and closes this
            // screen.
            Intent intent = new Intent(BleCommunicationActivity.this, DeviceControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    @Override
    protected void initLayout() {

        setContentView(R.layout.activity_blecommunication);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //绑定BluetoothLeService蓝牙服务
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. onServiceConnected arrives
        // later, so bleService is still null for the rest of onCreate.
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        //注册接收蓝牙传来的服务信息 Registers to receiving information from BLE service
        ReceiverHelper.register(this, gattReceiver, createGattFilter());

        backButton = findViewById(R.id.backbtn);
        modeText = findViewById(R.id.mode);
        unlockButton = findViewById(R.id.unlock);
        pauseButton = findViewById(R.id.pause);
        intensityUpButton = findViewById(R.id.intensity_up);
        intensityDownButton = findViewById(R.id.intensity_down);
        intensityValue = findViewById(R.id.intensity_value);
        stopButton = findViewById(R.id.stop);
        onOffButton = findViewById(R.id.onoff);
        humanPartView = findViewById(R.id.human_part);
        knockModeView = findViewById(R.id.mode_knock);
        kneadModeView = findViewById(R.id.mode_knead);
        rubModeView = findViewById(R.id.mode_rub);
        knockText = findViewById(R.id.textknock);
        kneadText = findViewById(R.id.textknead);
        rubText = findViewById(R.id.textrub);
        planButton = findViewById(R.id.planfun);
        settingsButton = findViewById(R.id.settingsfun);
        timeText = findViewById(R.id.treattime);
        // The application object carries the shared GATT service list, the treatment mode and the
        // lock flag.
        gattBean = (BluetoothGattBean) getApplication();
        serviceList = gattBean.gattServices;
        treatMode = gattBean.getTreatMode();
        updateModeLabel();
        // 屏蔽导航栏
         navigationBar = new NavigationBarManager(BleCommunicationActivity.this);

        // Built before refreshTreatState, which calls stopCountdown or startCountdown on it and
        // may replace it with one built from the intent's time.
        timer = new TreatmentCountdown(remainMillis, intervalMillis, timerHandler);
        Intent intent = this.getIntent();
        // The intent's body part wins; otherwise the value saved in SharedPreferences is used.
        if (intent.getStringExtra("HUMAN_PART") != null) {
            humanPart = intent.getStringExtra("HUMAN_PART");
        } else {
            humanPart = getSavedHumanPart();
        }
        treatHumanPart = humanPart;
        remainMinute = intent.getStringExtra("remainMinute");
        remainSecond = intent.getStringExtra("remainSecond");
        Log.e("时间", remainMinute + ":" + remainSecond);
        state = intent.getStringExtra("state");
        refreshTreatState();

        // The back button is hidden while intensity is above zero, so the user leaves a running
        // treatment only through stop or on/off.
        if (DeviceControlActivity.deviceStrength > 0) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
        // A touch listener runs on the first touch event rather than on a click. It stops the
        // countdown and zeroes the shared intensity before returning to DeviceControlActivity.
        backButton.setOnTouchListener((v, event) -> {
            timer.stopCountdown();
            DeviceControlActivity.deviceStrength = 0;
            Intent intent1 = new Intent(BleCommunicationActivity.this, DeviceControlActivity.class);
            startActivity(intent1);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
            return false;
        });


        intensityValue.setText(String.valueOf(DeviceControlActivity.deviceStrength));
        // show the image of the treated body part

        updateHumanPartBackground();

        // 设置当前按摩模式
        knockModeView.setOnTouchListener((v, event) -> {
            // Writes mode 1, 2 or 3 to characteristic 2. A touch listener runs for each down, move
            // and up event of a gesture, so each of those events calls sendCommand.
            setModeImages(R.drawable.mode_knock, R.drawable.mode_knead_select, R.drawable.mode_rub_select);
            sendCommand(2, (byte) 1);
            // Re-enables the intensity buttons unless the shared lock flag is set.
            if (!(gattBean.isLocked())) {
                unlockButton.setImageResource(R.drawable.unlock);
                intensityDownButton.setEnabled(true);
                intensityUpButton.setEnabled(true);
                intensityUpButton.setAlpha(255);
                intensityDownButton.setAlpha(255);
            }
            return false;
        });


        kneadModeView.setOnTouchListener((v, event) -> {
            setModeImages(R.drawable.mode_knock_select, R.drawable.mode_knead, R.drawable.mode_rub_select);
            sendCommand(2, (byte) 2);
            if (!(gattBean.isLocked())) {
                unlockButton.setImageResource(R.drawable.unlock);
                intensityDownButton.setEnabled(true);
                intensityUpButton.setEnabled(true);
                intensityUpButton.setAlpha(255);
                intensityDownButton.setAlpha(255);
            }
            return false;
        });

        rubModeView.setOnTouchListener((v, event) -> {
            setModeImages(R.drawable.mode_knock_select, R.drawable.mode_knead_select, R.drawable.mode_rub);
            sendCommand(2, (byte) 3);
            if (!(gattBean.isLocked())) {
                unlockButton.setImageResource(R.drawable.unlock);
                intensityDownButton.setEnabled(true);
                intensityUpButton.setEnabled(true);
                intensityUpButton.setAlpha(255);
                intensityDownButton.setAlpha(255);
            }
            return false;
        });

        // Set the buttons' functions
        unlockButton.setOnClickListener(v -> {
            // Toggles the lock in the application bean. Locked dims both intensity buttons to
            // alpha 100 and disables them; unlocked restores 255.
            gattBean.setLocked(!(gattBean.isLocked()));
            if (gattBean.isLocked()) {
                unlockButton.setImageResource(R.drawable.lock);
                intensityUpButton.setAlpha(100);
                intensityDownButton.setAlpha(100);
                intensityDownButton.setEnabled(false);
                intensityUpButton.setEnabled(false);
            } else {
                unlockButton.setImageResource(R.drawable.unlock);
                intensityDownButton.setEnabled(true);
                intensityUpButton.setEnabled(true);
                intensityUpButton.setAlpha(255);
                intensityDownButton.setAlpha(255);
            }
        });
        unlockButton.setOnTouchListener((v, event) -> {
            // Press feedback only: returning false lets the click listener above still receive the
            // click.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    unlockButton.setAlpha(80);
                    break;
                case MotionEvent.ACTION_UP:
                    unlockButton.setAlpha(255);
                    break;
                case MotionEvent.ACTION_MOVE:
                    unlockButton.setAlpha(155);
                    break;
            }
            return false;
        });


        pauseButton.setOnClickListener(v -> {
            // Ignored at zero intensity. On characteristic 10, value 1 pauses and value 2 resumes,
            // and running tracks which one was sent last.
            if (DeviceControlActivity.deviceStrength != 0) {
                if (running) {
                    pauseButton.setImageResource(R.drawable.begin);
                    running = false;
                    sendCommand(10, (byte) 1);
                } else {
                    pauseButton.setImageResource(R.drawable.pause);
                    sendCommand(10, (byte) 2);
                    running = true;
                }
            }
        });
        pauseButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pauseButton.setAlpha(80);
                    break;
                case MotionEvent.ACTION_UP:
                    pauseButton.setAlpha(255);
                    break;
                case MotionEvent.ACTION_MOVE:
                    pauseButton.setAlpha(155);
                    break;
            }
            return false;
        });


        intensityUpButton.setOnClickListener(v -> {
            // Writes 1 to characteristic 7 only while not paused. The shown number changes only
            // when the device's notification reaches the receiver.
            if (running) {
                sendCommand(7, (byte) 1);
            }

        });
        intensityUpButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    intensityUpButton.setAlpha(70);
                    break;
                case MotionEvent.ACTION_UP:
                    intensityUpButton.setAlpha(255);
                    break;
                case MotionEvent.ACTION_MOVE:
                    intensityUpButton.setAlpha(155);
                    break;
            }
            return false;
        });


        intensityDownButton.setOnClickListener(v -> {
            // Same as the up button, but on characteristic 8.
            if (running) {
                sendCommand(8, (byte) 1);
            }

        });
        intensityDownButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    intensityDownButton.setAlpha(80);
                    break;
                case MotionEvent.ACTION_UP:
                    intensityDownButton.setAlpha(255);
                    break;
                case MotionEvent.ACTION_MOVE:

                    intensityDownButton.setAlpha(155);
                    break;
            }
            return false;
        });


        stopButton.setOnClickListener(v -> {
            // Saves body part and intensity for the results screen, writes 1 to characteristic 9
            // and resets the pause and lock controls. The intensity shown is cleared later by the
            // receiver.
            gattBean.setHumanPart(humanPart);
            gattBean.setIntensity(String.valueOf(DeviceControlActivity.deviceStrength));
            timer.stopCountdown();
            sendCommand(9, (byte) 1);
            pauseButton.setImageResource(R.drawable.pause);
            running = true;
            unlockButton.setImageResource(R.drawable.unlock);
            intensityDownButton.setEnabled(true);
            intensityUpButton.setEnabled(true);
            intensityUpButton.setAlpha(255);
            intensityDownButton.setAlpha(255);
            gattBean.setLocked(false);
        });
        stopButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stopButton.setAlpha(80);
                    break;
                case MotionEvent.ACTION_UP:
                    stopButton.setAlpha(255);
                    break;
                case MotionEvent.ACTION_MOVE:
                    stopButton.setAlpha(155);
                    break;
            }
            return false;
        });


        onOffButton.setOnClickListener(v -> {
            // Zeroes the shared intensity locally and writes 3 to characteristic 10, the same
            // characteristic that pause and resume use.
            DeviceControlActivity.deviceStrength = 0;
            pauseButton.setImageResource(R.drawable.pause);
            running = true;
            sendCommand(10, (byte) 3);
        });
        onOffButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onOffButton.setAlpha(80);
                    break;
                case MotionEvent.ACTION_UP:
                    onOffButton.setAlpha(255);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onOffButton.setAlpha(155);
                    break;
            }
            return false;
        });


        planButton.setOnClickListener(v -> {
            Intent intent1 = new Intent(BleCommunicationActivity.this, PlanActivity.class);
            // The transition is set both before and after startActivity.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            startActivity(intent1);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        });

        settingsButton.setOnClickListener(v -> {
            Intent setting = new Intent(BleCommunicationActivity.this, SettingActivity.class);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            startActivity(setting);
            finish();
        });

    }


    @Override
    protected void onDestroy() {
        // This undoes the registration and binding done in onCreate, and releases the wake lock
        // that the pause before finishing took.
        super.onDestroy();
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
        releaseWakeLock();
    }

    /**
     * YES moves the task to the background without finishing, and NO only closes the dialog.
     */
    DialogInterface.OnClickListener backDialogListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                moveTaskToBack(true);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                break;
        }
    };

    // Handler variables
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // what 1 carries the remaining milliseconds as obj; storing them keeps remainMillis
            // current for the receiver's elapsed-time sum. what 2 writes the same stop command as
            // the stop button.
            switch (message.what) {
                case 1:
                    remainMillis = Long.parseLong(message.obj.toString());
                    timeString = TimeFormatter.format(Long.parseLong(message.obj.toString()));
                    timeText.setText(timeString);
                    break;
                case 2:
                    sendCommand(9, (byte) 1);
                    break;
                default:
                    break;
            }
        }
    };
    //触发返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回事件
            AlertDialog exitDialog = new AlertDialog.Builder(this).create();
            exitDialog.setTitle("System Prompt");
            exitDialog.setMessage("The software will run in the background.");
            // setButton and setButton2 attach the positive and negative buttons, which
            // backDialogListener tells apart by which.
            exitDialog.setButton("YES", backDialogListener);
            exitDialog.setButton2("NO", backDialogListener);
            exitDialog.show();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the CPU awake while this screen is in the background.
        acquireWakeLock();

    }


    @Override
    protected void onResume() {
        super.onResume();
        releaseWakeLock();
        // After a 500 ms delay, re-enables notifications on characteristic 6 of the index-3 list,
        // the one the receiver turns off on low battery.
        new Handler().postDelayed(() -> {
            if (serviceList != null) {

                currentCharacteristic = (BluetoothGattCharacteristic) ((ArrayList) serviceList.get(3)).get(6);
                bleService.setCharacteristicNotification(currentCharacteristic, true);
            }
        }, 500);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Returns the body part saved under "humanpart", or the empty default when none was saved.
     */
    public String getSavedHumanPart() {
        SharedPreferences sharedPreferences = getSharedPreferences("humanPart", MODE_PRIVATE);
        return sharedPreferences.getString("humanpart", "");
    }

    public void acquireWakeLock() {

        // A new lock is taken at each pause; releaseWakeLock clears it on resume.
        if (wakeLock == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off; ON_AFTER_RELEASE
            // affects only the screen timeout once the lock is released.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            wakeLock.acquire();
        }
    }

    /**
     * Writes one byte to characteristic characteristicIndex of the service at index 3.
     * Notification is enabled at 50 ms and the write happens at 350 ms, so notification is set
     * before the value goes out.
     */
    public void sendCommand(int characteristicIndex, byte command) {
        // The lookup happens at call time, so the characteristic used later by both runnables is
        // fixed even if the receiver replaces serviceList meanwhile.
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) ((ArrayList) serviceList.get(3)).get(characteristicIndex);
        new Handler().postDelayed(() -> {
            if (characteristic != null) {
                gattProperties = characteristic.getProperties();
                bleService.setCharacteristicNotification(characteristic, true);
            }
        }, 50);
        new Handler().postDelayed(() -> {
            // The payload is always one byte; the meaning comes from which characteristic receives
            // it.
            byte[] bytes = new byte[]{command};
            // The write happens only if the properties stored 300 ms earlier include
            // PROPERTY_WRITE.
            if ((gattProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                if (characteristic != null) {

                    characteristic.setValue(bytes);
                    bleService.writeCharacteristic(characteristic);

                }
            }
        }, 350);

    }

    public void updateModeLabel() {
        // Empty and "TENS" both show TENS. An unknown value leaves both the label and the mode
        // pickers unchanged.
        if ("".equals(treatMode)) {
            hideModeViews();
            modeText.setText("TENS");
        } else if ("TENS".equals(treatMode)) {
            hideModeViews();
            modeText.setText("TENS");
        } else if ("EMS".equals(treatMode)) {
            hideModeViews();
            modeText.setText("EMS");
        } else if ("MASS".equals(treatMode)) {
            showModeViews();
            modeText.setText("MASSAGE");
        }
    }
}
