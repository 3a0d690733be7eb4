/*
 * Runs the settings screen and keeps the Bluetooth LE link to the device alive while it is shown.
 * onCreate binds BluetoothLeService and registers gattReceiver, then copies the service list from
 * the Application-wide BluetoothGattBean. The receiver keeps the bean's connection flag and
 * service list current and raises a disconnect dialog when the link drops. The treat button reads
 * one characteristic. Status data arriving through the receiver then chooses between
 * DeviceControlActivity and BleCommunicationActivity. Each menu row opens another screen and
 * finishes this one, and onDestroy undoes the binding and the receiver registration in reverse.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import configration.NavigationBarManager;

import databean.BluetoothGattBean;

import java.util.ArrayList;

import utils.BitmapUtils;
import utils.ReceiverHelper;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton planButton,treatButton,settingsButton;
    private BluetoothLeService bluetoothLeService ;
    /**
     * Nested list of GATT services, each holding characteristics; startTreatment indexes it as
     * group then item, so its shape must match what buildGattServiceData produces.
     */
    private ArrayList gattServices = new ArrayList<>();
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattBean gattBean;
    private Handler handler = new Handler();
    private String readData,treatState,remainMinute,remainSecond;
    private LinearLayout userGuideLayout,guideLayout,faqLayout,electrodesLayout,feedbackLayout,aboutUsLayout;
    private TextView okText;
    private AlertDialog disconnectDialog;
    private NavigationBarManager navigationManager;
    String deviceAddress;

    /**
     * Once bound, takes the service instance from the local binder, initializes it and connects to
     * deviceAddress; on disconnect the reference is cleared so other code must check it for null.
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
     * Handles three of the five actions in the filter: disconnect, services discovered and data
     * available; ACTION_GATT_CONNECTED and ACTION_DATA_CHANGE match no branch and are ignored.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The bean's flag is what onClick checks, so after a drop the treat button shows the
            // reconnect toast instead of reading.
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                gattBean.setConnected(false);
                showDisconnectDialog();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                gattBean.setConnected(true);
                // If the service is not bound yet or the built list is null, gattServices keeps its
                // previous value, which comes from the application bean in onCreate.
                if( bluetoothLeService != null && bluetoothLeService.buildGattServiceData(bluetoothLeService.getSupportedGattServices())!=null){
                    gattServices = bluetoothLeService.buildGattServiceData(bluetoothLeService.getSupportedGattServices());
                }

                // Publishes the list to the Application bean so other screens reading gattBean see
                // the same services.
                gattBean.setGattServices(gattServices);

                // A reconnect that rediscovers services closes any disconnect dialog still on
                // screen.
                if(disconnectDialog!=null){
                    disconnectDialog.dismiss();
                }

            } else if("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)){

                readData = intent.getStringExtra("com.example.bluetooth.le.READ_DATA");
                Log.e("设备状态",readData);
                // The device status reply is a hex string; fields are read by character position
                int remain =  Integer.parseInt(readData.substring(8,10),16);
                if(remain>=1){
                    remainMinute = String.valueOf(Integer.parseInt(readData.substring(8,10),16)-1);
                }else{
                    remainMinute = String.valueOf(Integer.parseInt(readData.substring(8,10),16));
                }
                // Characters 14–16 are subtracted from 60, e.g. "14" hex is 20, giving
                // remainSecond "40".
                remainSecond =  String.valueOf(60-Integer.parseInt(readData.substring(14,16),16));
                // Only values 2 and 3 set treatState; any other value leaves the previous value,
                // which is null until one of them is seen.
                if(Integer.parseInt(readData.substring(12,14),16)==2){
                    treatState = "pause";
                }else if(Integer.parseInt(readData.substring(12,14),16)==3){
                    treatState = "treating";
                }
                Log.e("状态读取",readData);
                // Characters 6–8 decide the next screen: zero goes to DeviceControlActivity, any
                // other value is stored as the device strength and passed on to
                // BleCommunicationActivity with the remaining time and state.
                if (Integer.parseInt(readData.substring(6,8),16)==0){
                    Intent intent1 = new Intent(getApplicationContext(),DeviceControlActivity.class);
                    startActivity(intent1);
                    finish();
                }else{
                    DeviceControlActivity.deviceStrength=Integer.parseInt(readData.substring(6,8),16);
                    Intent intent1 = new Intent(getApplicationContext(),BleCommunicationActivity.class);
                    intent1.putExtra("remainMinute",remainMinute);
                    intent1.putExtra("remainSecond",remainSecond);
                    intent1.putExtra("state",treatState);
                    startActivity(intent1);
                    finish();
                }
            }
        }
    };

    /**
     * The ACTION_DATA_AVAILABLE entry is what lets status replies reach gattReceiver; without it
     * the treat button would read but never navigate.
     */
    private IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_CHANGE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Requires a bound service and at least four groups, the fourth with five or more entries;
     * otherwise the get calls throw. The read result is handled in gattReceiver's data-available
     * branch.
     */
    public void startTreatment(){
        characteristic = (BluetoothGattCharacteristic) ((ArrayList) gattServices.get(3)).get(4);
        bluetoothLeService.readCharacteristic(characteristic);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_setting);
    }


    @Override
    public void onClick(View view){
        // settingsButton also uses this listener, but its id matches neither branch, so tapping it
        // does nothing.
        if(view.getId()==R.id.treatfun){
            if(gattBean.isConnected()){
                // The read is deferred by 250 ms on a new main-thread Handler rather than issued
                // directly from the click.
                new Handler().postDelayed(() -> {
                    startTreatment();
                },250);
            }else{
                Toast.makeText(getApplicationContext(),"Please reconnect the device !",Toast.LENGTH_SHORT).show();
            }

        }else if(view.getId()==R.id.planfun){
            Intent intent = new Intent(getApplicationContext(),PlanActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent gattServiceIntent = new Intent(SettingActivity.this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        ReceiverHelper.register(this,gattReceiver,createIntentFilter());

        planButton = findViewById(R.id.planfun);
        treatButton = findViewById(R.id.treatfun);
        settingsButton = findViewById(R.id.settingsfun);
        userGuideLayout = findViewById(R.id.userguide);
        guideLayout = findViewById(R.id.guide);
        faqLayout = findViewById(R.id.faqlayout);
        electrodesLayout = findViewById(R.id.electrodes);
        feedbackLayout = findViewById(R.id.feedback);
        aboutUsLayout = findViewById(R.id.about_us);

        planButton.setOnClickListener(this);
        treatButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        planButton.setBackground(BitmapUtils.getDrawable(this,R.drawable.planfun));
        treatButton.setBackground(BitmapUtils.getDrawable(this,R.drawable.treatfun));
        settingsButton.setBackground(BitmapUtils.getDrawable(this,R.drawable.settingsfun_sel));
        // The Application object doubles as shared state, so the list starts from what earlier
        // screens stored and is replaced only when services are rediscovered.
        gattBean = (BluetoothGattBean) getApplication();
        gattServices = gattBean.gattServices;
        navigationManager = new NavigationBarManager(this);
        // Runs on any touch event reaching the row rather than a completed click; returning false
        // leaves the event unconsumed. The five listeners below follow the same pattern with other
        // targets.
        userGuideLayout.setOnTouchListener((v,event)->{
            Intent intent = new Intent(SettingActivity.this, UserGuideActivity.class);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            startActivity(intent);
            SettingActivity.this.finish();
            return false;
        });
        guideLayout.setOnTouchListener((v,event)->{
            Intent intent = new Intent(SettingActivity.this, MuscleActivity.class);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            startActivity(intent);
            SettingActivity.this.finish();
            return false;
        });
        faqLayout.setOnTouchListener((v,event)->{
            Intent intent = new Intent(SettingActivity.this, FAQGuideActivity.class);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            startActivity(intent);
            SettingActivity.this.finish();
            return false;
        });
        electrodesLayout.setOnTouchListener((v,event)->{
            Intent intent = new Intent(SettingActivity.this, ElectrodesPageActivity.class);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            startActivity(intent);
            SettingActivity.this.finish();
            return false;
        });
        feedbackLayout.setOnTouchListener((v,event)->{
            Intent intent = new Intent(SettingActivity.this, FeedBackActivity.class);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            startActivity(intent);
            SettingActivity.this.finish();
            return false;
        });
        aboutUsLayout.setOnTouchListener((v,event)->{
            Intent intent = new Intent(SettingActivity.this, AboutusActivity.class);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            startActivity(intent);
            SettingActivity.this.finish();
            return false;
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration and binding in onCreate; the activity must not be destroyed
        // without them having run.
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the back key shows the prompt; every key returns false, and the NO button just
        // closes the dialog.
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
     * setButton and setButton2 map to BUTTON_POSITIVE and BUTTON_NEGATIVE, so only YES sends the
     * task to the background; the other cases do nothing.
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

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void showDisconnectDialog(){
        // Skipped while finishing, since showing a dialog on a finishing activity can fail on its
        // window token.
        if(!SettingActivity.this.isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(getApplicationContext(),R.layout.disconnect, null);
            builder.setCancelable(false);
            builder.setView(view);
            okText = view.findViewById(R.id.ok);
            // The dialog is created once and reused on later disconnects; setCancelable(false)
            // keeps back presses from closing it.
            if(disconnectDialog==null){
                disconnectDialog = builder.create();
            }
            // Confirming returns to MainActivity and finishes this screen, since the session
            // cannot continue without the link.
            okText.setOnClickListener((v)->{
                disconnectDialog.dismiss();
                Intent intent = new Intent(SettingActivity.this,MainActivity.class);
                SettingActivity.this.startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                finish();
            });
            disconnectDialog.show();
        }

    }
}
