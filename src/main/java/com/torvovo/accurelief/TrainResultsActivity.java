/*
 * Shows the summary of a finished treatment session and lets the user retry it or save it and
 * start a new one. All values come from the Application-wide BluetoothGattBean and a SessionTimer,
 * and are read once in onCreate. The activity binds BluetoothLeService and registers a receiver
 * only to track the connection: a drop sets the bean flag and opens a disconnect dialog, and
 * rediscovered services clear it. Saving writes one row to the treatinfo table through
 * DatabaseHelper and moves to DeviceControlActivity only if the insert succeeds. onDestroy
 * unregisters the receiver and unbinds the service that onCreate set up.
 */
package com.torvovo.accurelief;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import configration.NavigationBarManager;

import database.DatabaseHelper;

import databean.BluetoothGattBean;

import utils.BitmapUtils;
import utils.ReceiverHelper;
import utils.SessionTimer;

import java.util.ArrayList;

public class TrainResultsActivity extends BaseActivity {

    private BluetoothLeService bluetoothLeService ;
    private ArrayList gattServices = new ArrayList<>();
    private BluetoothGattBean gattBean;
    private ImageView retryImage,newSessionImage,resultPartImage,satisfactionImage;
    private TextView endTimeText,modelText,treatTimeText,intensityText,levelText;
    private LinearLayout recordLayout;
    private DatabaseHelper dbHelper;
    private AlertDialog disconnectDialog;
    private TextView okText;
    /**
     * Supplies the end time both for the on-screen label and for the saved row, so the two reads
     * can differ if the timer value changes between them.
     */
    SessionTimer sessionTimer = new SessionTimer();
    private NavigationBarManager navigationManager;

    String deviceAddress;


    /**
     * Same binding flow as the other session screens: take the service from the binder, initialize
     * it and connect to deviceAddress; the reference is cleared when the service goes away.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothLeService.initialize()) {
                finish();
            }
            bluetoothLeService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLeService = null;
        }
    };

    /**
     * Only disconnect and services-discovered change anything; ACTION_GATT_CONNECTED and
     * ACTION_DATA_CHANGE from the filter reach no branch.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                TrainResultsActivity.this.gattBean.setConnected(false);
                showDisconnectDialog();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Rediscovered services mark the link as up again and close any open disconnect
                // dialog.
                TrainResultsActivity.this.gattBean.setConnected(true);
                if(TrainResultsActivity.this.disconnectDialog!=null){
                    TrainResultsActivity.this.disconnectDialog.dismiss();
                }
            }
        }
    };

    /**
     * Unlike the settings screen this filter has no data-available action, since this screen reads
     * no device data.
     */
    private IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_CHANGE");
        return intentFilter;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Binding and receiver registration happen before any view work and are undone in
        // onDestroy.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        ReceiverHelper.register(this,gattReceiver,createIntentFilter());
        // gattBean is the Application instance. Every getter below reads state left there by the
        // session screens.
        gattBean = (BluetoothGattBean) getApplication();
        retryImage = findViewById(R.id.retry);
        newSessionImage = findViewById(R.id.newsession);
        resultPartImage = findViewById(R.id.result_part);
        endTimeText = findViewById(R.id.endtime);
        modelText = findViewById(R.id.model);
        treatTimeText = findViewById(R.id.treattime);
        intensityText = findViewById(R.id.intensity);
        levelText = findViewById(R.id.level);
        satisfactionImage = findViewById(R.id.satisfation);
        recordLayout = findViewById(R.id.recordbg);
        recordLayout.setBackground(BitmapUtils.getDrawable(this,R.drawable.recordbg));
        navigationManager = new NavigationBarManager(this);
        endTimeText.setText(sessionTimer.getEndTime());
        modelText.setText(gattBean.getTreatMode());
        treatTimeText.setText(gattBean.getDuration());
        intensityText.setText(gattBean.getIntensity());
        // A null level or "0" shows "-"; any other value is shown out of ten, e.g. "7" becomes
        // "7/10".
        if(gattBean.getLevel()!=null){
            if(gattBean.getLevel().equals("0")){
                levelText.setText("-");
            }else{
                levelText.setText(gattBean.getLevel()+"/10");
            }
        }else{
            levelText.setText("-");
        }

        // Maps the stored body part to an image; "elbow" and "left_elbow" share one drawable, and
        // an unknown or null part leaves the view's default background.
        if(gattBean.getPart()!=null){
            if(gattBean.getPart().equals("neck")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.neck_2x));
            }else if(gattBean.getPart().equals("shoulder")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.shoulder2x));
            }else if(gattBean.getPart().equals("arm")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.forearm2x));
            }else if(gattBean.getPart().equals("wrist")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.wrist2x));
            }else if(gattBean.getPart().equals("elbow")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.elbow2x));
            }else if(gattBean.getPart().equals("left_elbow")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.elbow2x));
            }else if(gattBean.getPart().equals("lumbar")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.lumbar2x));
            }else if(gattBean.getPart().equals("leg")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.thigh2x));
            }else if(gattBean.getPart().equals("knee")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.knee2x));
            }else if(gattBean.getPart().equals("crus")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.lower2x));
            }else if(gattBean.getPart().equals("ankle")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.ankle2x));
            }else if(gattBean.getPart().equals("foot")){
                resultPartImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.foot2x));
            }
        }

        // Only "good", "common" and "bad" pick a face image; other or null values leave it unset.
        if(gattBean.getFeel()!=null){
            if(gattBean.getFeel().equals("good")){
                satisfactionImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.face_good));
            }else if(gattBean.getFeel().equals("common")){
                satisfactionImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.face_common));
            }else if(gattBean.getFeel().equals("bad")){
                satisfactionImage.setBackground(BitmapUtils.getDrawable(this,R.drawable.face_bad));
            }
        }

        dbHelper = new DatabaseHelper(getApplicationContext());

        // Restarts the session for the same body part, passed under HUMAN_PART, in
        // BleCommunicationActivity with request code 2.
        retryImage.setOnClickListener((v)->{
            Intent intent = new Intent(TrainResultsActivity.this,BleCommunicationActivity.class);
            intent.putExtra("HUMAN_PART",gattBean.getPart());
            finish();
            startActivityForResult(intent,2);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        });

        // Saves the session from the bean's current values, then moves on to the device control
        // screen.
        newSessionImage.setOnClickListener((v)->{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("treatpart",gattBean.getPart());
            values.put("endtime",sessionTimer.getEndTime());
            values.put("treattype",gattBean.getTreatMode());
            values.put("duration",gattBean.getDuration());
            values.put("models",gattBean.getModels());
            values.put("avg_intentsity",gattBean.getIntensity());
            values.put("level",gattBean.getLevel());
            values.put("feel",gattBean.getFeel());
            // insert returns the new row id or -1 on failure; the database is closed either way.
            long result = db.insert("treatinfo",null,values);
            db.close();
            // On failure the user stays on this screen with no message and can tap again, which
            // retries the insert.
            if(result>0){
                Intent intent = new Intent(TrainResultsActivity.this,DeviceControlActivity.class);
                finish();
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration and service binding made in onCreate.
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the back key shows the prompt; every key returns false, and only YES sends the task
        // to the background.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog exitDialog = new AlertDialog.Builder(this).create();
            exitDialog.setTitle("System Prompt");
            exitDialog.setMessage("The software will run in the background.");
            exitDialog.setButton("YES", dialogListener);
            exitDialog.setButton2("NO", dialogListener);
            exitDialog.show();//显示对话框
        }
        return false;
    }

    /**
     * setButton and setButton2 map to BUTTON_POSITIVE and BUTTON_NEGATIVE, so the negative and
     * other cases just let the dialog close.
     */
    DialogInterface.OnClickListener dialogListener = (dialog, which) -> {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                moveTaskToBack(true);
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                break;
            default:
                break;
        }
    };

    public void showDisconnectDialog(){
        // Skipped while finishing so no dialog is attached to a closing window.
        if(!this.isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(getApplicationContext(),R.layout.disconnect, null);
            builder.setView(view);
            okText = view.findViewById(R.id.ok);
            // A new dialog replaces the field on every disconnect, so the receiver's dismiss only
            // closes the most recent one.
            disconnectDialog = builder.create();
            okText.setOnClickListener((v)->{
                disconnectDialog.dismiss();
                Intent intent = new Intent(TrainResultsActivity.this,MainActivity.class);
                TrainResultsActivity.this.startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                TrainResultsActivity.this.finish();
            });
            // Touches outside are ignored, but the builder is not set non-cancelable, so the back
            // key can still close the dialog without navigating.
            disconnectDialog.setCanceledOnTouchOutside(false);
            disconnectDialog.show();
        }

    }
}
