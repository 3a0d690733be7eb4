/*
 * Shows the user guide as a scrollable list of six images while keeping watch over the Bluetooth
 * LE link. onCreate binds BluetoothLeService and registers gattReceiver. The service callback
 * stores the service and asks it to connect. The receiver updates the shared connected flag on the
 * Application object, raising a modal dialog on disconnect and dismissing it once services are
 * discovered. The back arrow and the hardware back key both lead to SettingActivity, while the
 * dialog's OK button leads to MainActivity, and onDestroy releases the receiver and the binding.
 */
package com.torvovo.accurelief;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.UserGuideImageAdapter;

import utils.ReceiverHelper;

import configration.NavigationBarManager;

import databean.BluetoothGattBean;

import java.util.ArrayList;

public class UserGuideActivity extends BaseActivity
{
    /**
     * Set once the service binds; cleared to null in onServiceDisconnected.
     */
    private BluetoothLeService bluetoothService;
    String deviceAddress;
    private  TextView okButton;
    private  ImageView backButton;
    private  ListView guideList;
    private UserGuideImageAdapter guideAdapter;
    private AlertDialog disconnectDialog;
    /**
     * The Application instance, cast in onCreate, so the connected flag written by the receiver is
     * shared across the app.
     */
    private BluetoothGattBean gattBean;
    private ArrayList guideItems = new ArrayList<>();
    /**
     * Guide pages in display order; the adapter receives this array as is.
     */
    int[] guideImages={R.drawable.userguide1,R.drawable.userguide2,
            R.drawable.userguide3,R.drawable.userguide4,R.drawable.userguide5,R.drawable.userguide6};

    /**
     * Not read after construction; building it is what hides the navigation bar.
     */
    private NavigationBarManager navigationBar ;

    @Override
    protected void initLayout()
    {
        setContentView(R.layout.activity_user);
    }

    /**
     * Shows the non-cancelable disconnect notice, skipping it when the activity is already
     * finishing. The dialog object is created on the first call and reused on later disconnects,
     * so repeated broadcasts don't stack new dialogs.
     */
    public void showDisconnectDialog(){
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = View.inflate(getApplicationContext(), R.layout.disconnect, null);
            builder.setCancelable(false);
            builder.setView(dialogView);
            okButton = dialogView.findViewById(R.id.ok);
            if (disconnectDialog == null) {
                disconnectDialog = builder.create();
            }
            // Since the dialog can't be cancelled, OK is its only way out: it returns to
            // MainActivity with a fade and finishes this screen.
            okButton.setOnClickListener(view -> {
                disconnectDialog.dismiss();
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            });
            disconnectDialog.show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // BIND_AUTO_CREATE starts the service if it isn't running; the binder arrives later,
        // asynchronously, in serviceConnection.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        // Listens for the five GATT actions from createIntentFilter; it stays registered until the
        // unregisterReceiver call in onDestroy.
        ReceiverHelper.register(this,gattReceiver, createIntentFilter());
        gattBean = (BluetoothGattBean)getApplication();
        backButton = findViewById(R.id.userback);
        guideList = findViewById(R.id.guidelist);
        navigationBar = new NavigationBarManager(this);
        // Fires on the first touch event rather than a completed click and moves to
        // SettingActivity.
        backButton.setOnTouchListener((v, event) -> {
            startActivity(new Intent(UserGuideActivity.this, SettingActivity.class));
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return false;
        });

        guideAdapter = new UserGuideImageAdapter(this,guideImages);
        guideList.setAdapter(guideAdapter);
    }

    /**
     * gattReceiver acts only on the disconnected and services-discovered actions; the other three
     * are registered but fall through.
     */
    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_CHANGE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            // If initialization fails, finish() is called to close the screen.
            if (!bluetoothService.initialize()) {
                finish();
            }
            // Automatically connects to the device upon successful start-up initialization.
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };
    /**
     * A disconnect marks the link down and raises the dialog; service discovery marks it up and
     * hides any dialog still open.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
           if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
               gattBean.setConnected(false);
               showDisconnectDialog();
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                gattBean.setConnected(true);
                 // The dialog is null until the first disconnect has been handled.
                 if(disconnectDialog!=null)
                       disconnectDialog.dismiss();
            }
        }
   };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration and service binding from onCreate; leaving either in
        // place would leak this activity.
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key mirrors the on-screen back arrow by going to SettingActivity;
        // false is returned for every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
