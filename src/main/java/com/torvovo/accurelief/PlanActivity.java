/*
 * Shows the treatment history stored in the local treatinfo table as a sliding list, and sends the
 * user to another screen once the Bluetooth device reports its state. On creation it binds
 * BluetoothLeService, registers gattReceiver and loads the records. Pressing the treat button
 * schedules a characteristic read; the reply comes back as a DATA_AVAILABLE broadcast, and that
 * broadcast decides which activity opens next. The connection flag and the service list are shared
 * with other screens through the application object cast to BluetoothGattBean. Rows are removed
 * one at a time through the slide menu's delete button, or all at once through the clear button,
 * and each removal is followed by a delayed reload.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import configration.NavigationBarManager;

import databean.BluetoothGattBean;

import utils.BitmapUtils;
import utils.ReceiverHelper;

import database.DatabaseHelper;

import model.TreatRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.SlideListView;

public class PlanActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageButton planButton, treatButton, settingsButton;
    public RelativeLayout deleteButton;
    private SlideListView listView;
    private TextView numberView, clearButton, okButton;
    private DatabaseHelper databaseHelper;
    private List<TreatRecord> records;
    private AlertDialog disconnectDialog;
    private BluetoothGattCharacteristic targetCharacteristic;
    String deviceAddress;
    private BluetoothGattBean gattBean;
    private BluetoothLeService bluetoothService;
    /**
     * readData holds the last status string received; the other three are derived from it and
     * passed to BleCommunicationActivity. treatState keeps its previous value, which may be null,
     * when the state byte is neither 2 nor 3.
     */
    private String readData, remainMinutes, remainSeconds, treatState;
    private NavigationBarManager navigationBarManager;
    /**
     * Raw list of per-service lists of characteristics, indexed by readDeviceStatus; it starts
     * empty and onCreate replaces it with the application's shared list.
     */
    private ArrayList gattServices = new ArrayList();
    private Handler handler = new Handler();

    //connect service
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a local one, so the cast gives direct access to the running service
            // instance; if initialize fails the activity is finished.
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                finish();
            }
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }
    };

    //connect filter
    private IntentFilter buildGattIntentFilter() {
        // Five actions are registered, but onReceive has branches only for DISCONNECTED,
        // SERVICES_DISCOVERED and DATA_AVAILABLE, so the other two are received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_CHANGE");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return filter;
    }

    //call_back of connect state
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Clearing the shared flag makes the treat button show the reconnect toast instead
                // of reading from the device.
                gattBean.setConnected(false);
                showDisconnectDialog();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                gattBean.setConnected(true);

                // The previous list is kept when the service is not bound yet or the rebuilt service
                // data is null. The data is built a second time for the assignment.
                if (bluetoothService != null && bluetoothService.buildGattServiceData(bluetoothService.getSupportedGattServices()) != null) {
                    gattServices = bluetoothService.buildGattServiceData(bluetoothService.getSupportedGattServices());
                }

                // The list is written back even when it was not rebuilt, so other activities
                // reading the application object see the same services.
                gattBean.setGattServices(gattServices);

                // The dialog exists only if a disconnect was seen earlier; a rediscovery after a
                // reconnect closes it.
                if (disconnectDialog != null)
                    disconnectDialog.dismiss();

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                readData = intent.getStringExtra("com.example.bluetooth.le.READ_DATA");
                Log.e("设备状态", readData);
                // The status string is read as two-character hex bytes and must be at least 16
                // characters long. Example: characters 8 to 10 "05" give 5, so remainMinutes is
                // "4", while "00" stays "0".
                if (Integer.parseInt(readData.substring(8, 10), 16) >= 1) {
                    remainMinutes = String.valueOf(Integer.parseInt(readData.substring(8, 10), 16) - 1);
                } else {
                    remainMinutes = String.valueOf(Integer.parseInt(readData.substring(8, 10), 16));
                }
                // The seconds byte is subtracted from 60; for example, "14" is 20, so
                // remainSeconds is "40", and "00" gives "60".
                remainSeconds = String.valueOf(60 - Integer.parseInt(readData.substring(14, 16), 16));

                if (Integer.parseInt(readData.substring(12, 14), 16) == 2) {
                    treatState = "pause";
                } else if (Integer.parseInt(readData.substring(12, 14), 16) == 3) {
                    treatState = "treating";
                }

                Log.e("状态读取", readData);

                // A zero byte at characters 6 to 8 opens DeviceControlActivity. Any other value is
                // stored in the static DeviceControlActivity.deviceStrength and
                // BleCommunicationActivity is opened with the remaining time and state; both paths
                // finish this screen.
                if (Integer.parseInt(readData.substring(6, 8), 16) == 0) {
                    Intent intent1 = new Intent(getApplicationContext(), DeviceControlActivity.class);
                    startActivity(intent1);
                    finish();
                } else {
                    DeviceControlActivity.deviceStrength = Integer.parseInt(readData.substring(6, 8), 16);
                    Intent intent1 = new Intent(getApplicationContext(), BleCommunicationActivity.class);
                    intent1.putExtra("remainMinute", remainMinutes);
                    intent1.putExtra("remainSecond", remainSeconds);
                    intent1.putExtra("state", treatState);
                    startActivity(intent1);
                    finish();
                }
            }
        }
    };

    //Click_button
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.treatfun) {
            if (gattBean.isConnected()) {
                // The read is delayed by 250 ms. Its result does not return here but arrives later
                // through gattReceiver as DATA_AVAILABLE.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        readDeviceStatus();
                    }
                }, 250);
            } else {
                Toast.makeText(getApplicationContext(), "Please reconnect the device !", Toast.LENGTH_SHORT).show();
            }

        } else if (v.getId() == R.id.settingsfun) {
            // Settings replaces this screen: it fades over and finishes, so Back does not return
            // here.
            Intent i = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(i);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }


    // Initialize
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding completes asynchronously in onServiceConnected; until then bluetoothService is
        // null, and readDeviceStatus would throw if called.
        Intent gattServiceIntent = new Intent(PlanActivity.this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        ReceiverHelper.register(this, gattReceiver, buildGattIntentFilter());

        planButton = findViewById(R.id.planfun);
        treatButton = findViewById(R.id.treatfun);
        settingsButton = findViewById(R.id.settingsfun);

        planButton.setOnClickListener(this);
        treatButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        clearButton = findViewById(R.id.clear);
        listView = findViewById(R.id.listview);
        listView.setSlideMode(SlideListView.SLIDE_MODE);

        planButton.setBackground(BitmapUtils.getDrawable(this, R.drawable.planfun_sel));
        treatButton.setBackground(BitmapUtils.getDrawable(this, R.drawable.treatfun));
        settingsButton.setBackground(BitmapUtils.getDrawable(this, R.drawable.settingsfun));

        // The application object itself carries the connection state, so the app's manifest must
        // declare BluetoothGattBean as its application class, or this cast throws
        // ClassCastException.
        gattBean = (BluetoothGattBean) getApplication();

        gattServices = gattBean.gattServices;

        navigationBarManager = new NavigationBarManager(PlanActivity.this);

        // After confirmation, every treatinfo row is deleted and the list is reloaded 200 ms
        // later; BACK only closes the dialog.
        clearButton.setOnClickListener(v -> {
            new AlertDialog.Builder(PlanActivity.this)
                    .setMessage("Warning! Are you sure you want to clear the history information?")
                    .setPositiveButton("YES", (dialog, which) -> {
                        SQLiteDatabase database = databaseHelper.getWritableDatabase();
                        database.execSQL("delete from treatinfo");
                        database.close();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadRecords();
                            }
                        }, 200);
                    }).setNegativeButton("BACK", (dialog, which) -> dialog.dismiss())
                    .show();
        });

        // databaseHelper and records must be set before loadRecords runs, and listView must
        // already be found, because loadRecords uses all three.
        databaseHelper = new DatabaseHelper(getApplicationContext());
        records = new ArrayList<TreatRecord>();
        loadRecords();

    }

    //    delete control
    private class RecordAdapter extends BaseAdapter {
        /**
         * End time of the row last touched; the delete button of any row uses this value as its
         * delete key.
         */
        String endTime;

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position rather than a record, and getItemId returns 1 for every
            // row.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // Recycled rows are reused as they are, so any background not set below keeps the
            // image from the row shown there before.
            if (convertView == null) {
                view = View.inflate(getApplicationContext(), R.layout.record_item, null);
            } else {
                view = convertView;
            }

            ImageView bodyImage = view.findViewById(R.id.partimg);
            TextView enddate = view.findViewById(R.id.enddate);
            TextView endmoment = view.findViewById(R.id.endmoment);
            TextView modelName = view.findViewById(R.id.models);
            TextView partName = view.findViewById(R.id.partname);
            TextView intensityText = view.findViewById(R.id.intensity);
            TextView levelText = view.findViewById(R.id.level);
            TextView treatWay = view.findViewById(R.id.treattype);
            TextView timer = view.findViewById(R.id.duration);
            ImageView feelFace = view.findViewById(R.id.feel);
            // These fields are overwritten for each row bound, so they end up referring to the
            // views of the most recently bound row.
            numberView = view.findViewById(R.id.number);
            deleteButton = view.findViewById(R.id.delete2);

            final TreatRecord record = records.get(position);
            // End times must be at least 23 characters long: characters 13 to 23 fill the date
            // text and 0 to 11 the moment text, otherwise substring throws.
            enddate.setText(record.getEndTime().substring(13, 23));
            endmoment.setText(record.getEndTime().substring(0, 11));
            Log.e("数组长度", String.valueOf(record.getEndTime().length()));
            modelName.setText("ACRL-9100");
            partName.setText(record.getPart());
            intensityText.setText(record.getIntensity());
            levelText.setText(record.getLevel());
            treatWay.setText(record.getTreatType());
            timer.setText(record.getDuration());

            Log.e("feelface-------", record.getFeel());
            // Feel values of "-", which loadRecords uses for null or "0", match no branch, so no
            // face image is set for them.
            if (record.getFeel().equals("good")) {
                feelFace.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.face_good));
            } else if (record.getFeel().equals("common")) {
                feelFace.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.face_common));
            } else if (record.getFeel().equals("bad")) {
                feelFace.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.face_bad));
            }

            // Row numbers are 1-based positions in the reversed list, not database ids.
            numberView.setText(String.valueOf(position + 1));

            // Unmatched part names leave the image unchanged; "elbow" and "left_elbow" share one
            // drawable.
            if (record.getPart().equals("neck")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.neck_2x));
            } else if (record.getPart().equals("shoulder")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.shoulder2x));
            } else if (record.getPart().equals("arm")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.forearm2x));
            } else if (record.getPart().equals("wrist")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.wrist2x));
            } else if (record.getPart().equals("elbow")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.elbow2x));
            } else if (record.getPart().equals("left_elbow")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.elbow2x));
            } else if (record.getPart().equals("lumbar")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.lumbar2x));
            } else if (record.getPart().equals("leg")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.thigh2x));
            } else if (record.getPart().equals("knee")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.knee2x));
            } else if (record.getPart().equals("crus")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.lower2x));
            } else if (record.getPart().equals("ankle")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.ankle2x));
            } else if (record.getPart().equals("foot")) {
                bodyImage.setBackground(BitmapUtils.getDrawable(PlanActivity.this, R.drawable.foot2x));
            }

            // remember which record was touched so the delete button removes it
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    endTime = record.getEndTime();
                    return false;
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SQLiteDatabase database = databaseHelper.getWritableDatabase();
                    // Rows are matched by their endtime text, so every row sharing that end time
                    // is deleted together.
                    database.delete("treatinfo", "endtime=?", new String[]{endTime});
                    database.close();
                    // The open slide menu is closed before the list is rebuilt 200 ms later.
                    listView.dismissMenu();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            loadRecords();
                        }
                    }, 200);
                }
            });

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Rebuilds the whole list from the table, and a new adapter is installed each time, both on
     * first load and after every delete.
     */
    private void loadRecords() {
        if (records == null)
            records = new ArrayList();
        records.clear();

        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        // No ORDER BY is given, so the order of rows is whatever the query returns; columns are
        // then read by position.
        Cursor cursor = database.query("treatinfo", null, null, null, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Column 0 is stored as the end time that getView slices and the delete uses
                    // as its key; column 7 goes into moment.
                    String date = cursor.getString(0);
                    String partName = cursor.getString(1);
                    String intensity = cursor.getString(2);
                    String level = cursor.getString(3);
                    String treatWay = cursor.getString(4);
                    String duration = cursor.getString(5);
                    String feel = cursor.getString(6);
                    String endMoment = cursor.getString(7);

                    TreatRecord record = new TreatRecord();
                    record.setEndTime(date);
                    record.setPart(partName);
                    record.setIntensity(intensity);
                    record.setLevel(level);
                    record.setTreatType(treatWay);
                    record.setDuration(duration);

                    // A missing or "0" feel is stored as "-" so getView never calls equals on
                    // null.
                    if (feel == null || feel.equals("0")) {
                        feel = "-";
                        record.setFeel(feel);
                    } else {
                        record.setFeel(feel);
                    }

                    record.setMoment(endMoment);
                    records.add(record);
                }

                // The list is reversed, so the rows read last from the query are shown first.
                Collections.reverse(records);
            }

            listView.setAdapter(new RecordAdapter());
        } catch (Exception e) {
            // Any failure while reading is rethrown as an Error, which ordinary Exception handlers
            // do not catch; the cursor is still closed in finally.
            throw new Error(e);
        } finally {
            cursor.close();
        }
    }

    //    command
    public void readDeviceStatus() {
        // Takes characteristic 4 of service 3 from the shared list; IndexOutOfBoundsException
        // follows if discovery produced fewer entries.
        targetCharacteristic = (BluetoothGattCharacteristic) ((ArrayList) gattServices.get(3)).get(4);
        bluetoothService.readCharacteristic(targetCharacteristic);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_plan);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back shows a prompt instead of leaving directly; YES keeps the activity alive by
            // moving the task to the background.
            AlertDialog dlg = new AlertDialog.Builder(PlanActivity.this).create();
            dlg.setTitle("System Prompt");
            dlg.setMessage("The software will run in the background.");
            dlg.setButton("YES", dialogClickListener);
            dlg.setButton2("NO", dialogClickListener);
            dlg.show();
        }
        // Returning false for every key reports no key as consumed by this method.
        return false;
    }

    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // moveTaskToBack(true) sends the whole task to the background without finishing
                // this activity, so the service binding and the receiver stay in place.
                moveTaskToBack(true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    };

    //    connect state
    public void showDisconnectDialog() {
        // No dialog is built once the activity is finishing, since it would have no window to
        // attach to.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(getApplicationContext(), R.layout.disconnect, null);

            builder.setCancelable(false);
            builder.setView(view);

            okButton = view.findViewById(R.id.ok);

            // The dialog is created once and kept in the field, so later disconnects reuse it and
            // SERVICES_DISCOVERED can dismiss it.
            if (disconnectDialog == null)
                disconnectDialog = builder.create();

            // The dialog cannot be cancelled, so OK is the way out; it returns to MainActivity and
            // finishes this screen.
            okButton.setOnClickListener(v -> {
                disconnectDialog.dismiss();
                startActivity(new Intent(PlanActivity.this, MainActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            });
            disconnectDialog.show();
        }
    }

}
