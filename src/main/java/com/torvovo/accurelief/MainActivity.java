/*
 * Scans for Bluetooth LE devices that advertise one fixed name, connects to the device the user
 * taps through a bound BluetoothLeService, and opens a control screen once the device's status has
 * been read. onCreate binds the service, registers gattReceiver and sets up the lists, and
 * onResume starts scanning while the device is disconnected. scanCallback fills deviceListAdapter;
 * a tap saves the address and connects. gattReceiver handles service discovery by enabling
 * notifications and calling readDeviceStatus 250 ms later, then parses the status broadcast to
 * pick the next activity. Connection state and characteristic groups are shared through the
 * application object cast to BluetoothGattBean, and the chosen address is kept in shared
 * preferences.
 */
package com.torvovo.accurelief;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.BluetoothDeviceAdapter;

import configration.NavigationBarManager;

import databean.BluetoothGattBean;

import java.util.ArrayList;
import java.util.List;

import utils.LoadingDialog;
import utils.MyListView;
import utils.ReceiverHelper;
import utils.SlideListView;

public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener {

    private NavigationBarManager navigationBarManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDeviceAdapter deviceListAdapter;
    /**
     * Reused for two roles: gattReceiver first sets it to the characteristic at group 3, index 0
     * for notifications, and readDeviceStatus then replaces it with group 3, index 4.
     */
    private BluetoothGattCharacteristic characteristic;
    /**
     * Matched in onActivityResult, where a cancelled enable request with this code finishes the
     * activity.
     */
    private static final int REQUEST_CODE_ENABLE_BT = 1;
    /**
     * Filled by BluetoothLeService.buildGattServiceData from the supported GATT services, or
     * copied from the bean in initBluetooth; the code indexes only group 3 of it.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<>();
    private BluetoothGattBean gattBean;
    /**
     * Set while parsing the most recent status read; the timer, battery and state values are
     * passed on as extras to BleCommunicationActivity.
     */
    private String receivedData, modeCode, remainMinute, remainSecond, batteryVolt, treatState;
    private BluetoothDevice bluetoothDevice;
    private MyListView listView;
    private TextView deviceAddressView,bindDeviceNameView,statusText;
    private RelativeLayout deleteBindLayout;
    private TextView unbindDeviceNameView;
    /**
     * connectedAddresses receives an address only after connect reports success; deviceNames holds
     * the single label that the one-row adapters show.
     */
    private List<String> connectedAddresses,deviceNames;
    private  SharedPreferences preferences;
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothLeService bluetoothService;
    private ConnectedAdapter connectedAdapter;
    private DisconnectedAdapter disconnectedAdapter;
    private SlideListView bindDeviceList;
    /**
     * Inverted on each services-discovered broadcast.
     */
    private boolean pairingToggle;
    /**
     * Each dialog is created on its first show and the same instance is reused afterwards.
     */
    private AlertDialog reconnectDialog,scanFailDialog;
    /**
     * Points to the button of whichever dialog was built most recently.
     */
    private TextView okButton;
    private LoadingDialog loadingDialog;
    private AlertDialog.Builder dialogBuilder;


    {
        // The instance initializer runs during construction, before onCreate, so the label list
        // and loading dialog already exist when the first callback or adapter call arrives.
        deviceNames = new ArrayList<>();
        loadingDialog = new LoadingDialog(this);
    }



    /**
     * Binding is asynchronous, so bluetoothService stays null until onServiceConnected runs, and
     * it is set back to null on disconnect. If the service fails to initialize, the activity
     * closes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bluetoothService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            if (!(bluetoothService.initialize())) {
                MainActivity.this.finish();
            }
        }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bluetoothService = null;
            }
    };

    // Handles various events fired by the Service.
// ACTION_GATT_CONNECTED: connected to a GATT server.
// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
// ACTION_DATA_AVAILABLE: received data from the device. This can be a result of read
// or notification operations.
    private final BroadcastReceiver gattReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This check runs for every action, so the toast can appear on any broadcast
                    // that arrives while the adapter is turning off.
                    if ((bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)) {
                        Toast.makeText(getApplicationContext(), "蓝牙关闭", Toast.LENGTH_SHORT).show();
                    }

                    final String action = intent.getAction();
                    // Nothing is done on connect; the UI changes only once services have been
                    // discovered.
                    if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

                    } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                        // Clearing the flag makes the 10 s tap timeout show the reconnect dialog
                        // and makes onResume scan again.
                        gattBean.setConnected(false);
                        // If Bluetooth is off, the user is asked to enable it; otherwise scanning
                        // resumes so the device can be found again.
                        if (!(bluetoothAdapter.isEnabled()) || bluetoothAdapter == null) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);

                        } else {
                            setScanning(true);
                        }
                        // The list switches to the disconnected row only when an address was saved
                        // earlier; the 100 ms delay moves the change after this broadcast is
                        // handled.
                        if(!getSavedDeviceAddress().equals("")) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText("No device detected");
                                    disconnectedAdapter = new DisconnectedAdapter();
                                    disconnectedAdapter.notifyDataSetChanged();
                                    bindDeviceList.setAdapter(disconnectedAdapter);
                                }
                            }, 100);
                        }

                    } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                        // Groups are rebuilt from the services just discovered, replacing any copy
                        // loaded from the bean.
                        characteristicGroups = bluetoothService.buildGattServiceData(bluetoothService.getSupportedGattServices());
                        gattBean.setConnected(true);
                        pairingToggle = !pairingToggle;
                        if(reconnectDialog != null) {
                            reconnectDialog.dismiss();
                        }
                        // Group 3 is only indexed when more than three groups exist; if there are
                        // fewer, discovery leaves the screen unchanged.
                        if (characteristicGroups.size() > 3) {
                            // Group index 3 must exist; its first characteristic gets
                            // notifications, and its fifth is read later in
                            // readDeviceStatus.
                            characteristic = characteristicGroups.get(3).get(0);
                            statusText.setText("Pairing device(1)");
                            loadingDialog.dismiss();
                            // The groups are stored in the bean so that a later initBluetooth,
                            // while still connected, can reuse them.
                            bluetoothService.setCharacteristicNotification(characteristic,true);
                            gattBean.setGattServices(characteristicGroups);
                            // Both updates are posted to the UI thread: the scan list is emptied
                            // and the bound-device list is given the connected row.
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deviceListAdapter.clear();
                                    deviceListAdapter.notifyDataSetChanged();
                                }
                            });

                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    connectedAdapter = new ConnectedAdapter();
                                    connectedAdapter.notifyDataSetChanged();
                                    bindDeviceList.setAdapter(connectedAdapter);
                                }
                            });
                            // The status read is delayed 250 ms after notifications are enabled,
                            // so the two GATT requests are issued apart.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    readDeviceStatus();
                                }
                            }, 250);

                        }

                    } else if ("com.example.bluetooth.le.ACTION_DATA_CHANGE".equals(action)) {
                        // Change broadcasts are only logged; the screen changes only on the read
                        // result below.
                        receivedData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                        Log.e("状态读取",receivedData);
                    }
                    else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                        // This hex string answers readDeviceStatus and must be at least 16
                        // characters long, because characters up to index 15 are sliced below.
                        receivedData = intent.getStringExtra("com.example.bluetooth.le.READ_DATA");
                        // If the field is null, the bean is fetched again from the application.
                        if(gattBean == null) {
                            gattBean = (BluetoothGattBean)getApplication();
                        }
                        // Characters 4 to 5 select the mode: "01" TENS, "02" EMS, "03" MASS. Any
                        // other code keeps the mode already in the bean.
                        modeCode = receivedData.substring(4,6);


                        if(receivedData.substring(4,6).equals("01" )) {
                            gattBean.setTreatMode("TENS");
                        }

                        else if(receivedData.substring(4,6).equals("02")) {
                            gattBean.setTreatMode("EMS");
                        }
                        else if(receivedData.substring(4,6).equals( "03") ) {
                            gattBean.setTreatMode("MASS");
                        }


                        // Characters 8 to 9 are a hex minute count, reduced by one when it is at
                        // least 1: "0A" gives 10, stored as "9"; "00" stays "0".
                        if (Integer.parseInt(receivedData.substring(8,10),16)>=1) {
                            remainMinute = String.valueOf(Integer.parseInt(receivedData.substring(8, 10), 16) - 1);
                        } else {
                            remainMinute = String.valueOf(Integer.parseInt(receivedData.substring(8, 10), 16));
                        }

                        // Characters 14 to 15 are hex and are subtracted from 60: "14" is 20,
                        // giving "40", while "00" gives "60".
                        remainSecond = String.valueOf(60 - Integer.parseInt(receivedData.substring(14, 16), 16));
                        // A single character at index 11 is passed on unparsed.
                        batteryVolt = receivedData.substring(11, 12);

                        // Characters 12 to 13 map 1 to waiting, 2 to pause and 3 to treating. Any
                        // other value leaves treatState unchanged, which is null if it was never
                        // set.
                        if (Integer.parseInt(receivedData.substring(12, 14),16) == 2) {
                            treatState = "pause";
                        } else if (Integer.parseInt(receivedData.substring(12, 14),16) == 3) {
                            treatState = "treating";
                        } else if (Integer.parseInt(receivedData.substring(12, 14),16) == 1) {
                                treatState = "waiting";
                        }
                        Log.e("状态读取",receivedData);

                        // Byte 6-8 decides the next screen. Zero opens DeviceControlActivity. Any
                        // other value is stored in DeviceControlActivity.deviceStrength, and
                        // BleCommunicationActivity opens with the timer, battery and state extras.
                        // Both paths finish this activity.
                        if(Integer.parseInt(receivedData.substring(6,8),16) == 0) {

                            Intent intent_device = new Intent(getApplicationContext(), DeviceControlActivity.class);
                            startActivity(intent_device);
                            // Both paths swap the default transition for a fade before finishing,
                            // so the scan screen is not left on the back stack.
                            MainActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            MainActivity.this.finish();

                        } else {

                            // The strength goes into a static field on DeviceControlActivity, not
                            // into an extra. For example, "05" stores 5.
                            DeviceControlActivity.deviceStrength = Integer.parseInt(receivedData.substring(6,8),16);
                            final Intent ble_intent = new Intent(getApplicationContext(), BleCommunicationActivity.class);
                            ble_intent.putExtra("remainMinute",remainMinute);
                            ble_intent.putExtra("remainSecond",remainSecond);
                            ble_intent.putExtra("batteryVolt",batteryVolt);
                            ble_intent.putExtra("state",treatState);
                            startActivity(ble_intent);
                            MainActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            MainActivity.this.finish();


                        }
                    }
                }
            };

    /**
     * Only results whose name matches the fixed string are listed. String.valueOf turns a null
     * name into "null", so unnamed devices are dropped without a NullPointerException.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device.getAddress() != null) {
                if (String.valueOf(device.getName()).equals("ACRL-9100") ) {
                    deviceListAdapter.addDevice(device);
                    deviceListAdapter.notifyDataSetChanged();
                }
            }
        }

        // Batch results and scan failures are ignored; the 8 s check in onResume shows the
        // scan-fail dialog when the list stays empty.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here: the bean must be set before initBluetooth reads isConnected, and
        // initBluetooth must assign bluetoothAdapter before onResume uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.bind);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed; the service reference arrives later in
        // serviceConnection.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        ReceiverHelper.register(this, gattReceiver, createGattIntentFilter());
        gattBean = (BluetoothGattBean)getApplication();
        deviceListAdapter = new BluetoothDeviceAdapter(this);
        bindDeviceList = findViewById(R.id.binddevice);
        // The bound-device list uses slide mode, and its rows are supplied by ConnectedAdapter or
        // DisconnectedAdapter.
        bindDeviceList.setSlideMode(SlideListView.SLIDE_MODE);
        connectedAddresses = new ArrayList<>();
        dialogBuilder = new AlertDialog.Builder(this);
        listView = findViewById(android.R.id.list);
        listView.setAdapter(deviceListAdapter);

        navigationBarManager = new NavigationBarManager(this);
        initBluetooth();

        // setListAdapter gives the same adapter to the ListActivity list, which is the
        // android.R.id.list view found above.
        setListAdapter(deviceListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bluetoothDevice = (BluetoothDevice) listView.getAdapter().getItem(position);
                // The address is saved before connecting, so the disconnected row can show it even
                // if the connection never succeeds.
                saveDeviceAddress(bluetoothDevice.getAddress());
                loadingDialog.show(MainActivity.this,"connecting...");
                // The connect is posted 100 ms after the tap; when it reports success, connect is
                // called once more with the same address, and the address is recorded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothDevice == null) return;
                        if (bluetoothService.connect(bluetoothDevice.getAddress())) {
                            bluetoothService.connect(bluetoothDevice.getAddress());
                            connectedAddresses.add(bluetoothDevice.getAddress());
                        }

                    }
                }, 100);

                // Give up on the connection attempt after 10 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Ten seconds after the tap, a still-disconnected bean dismisses the
                        // loading dialog and shows the reconnect dialog. A successful discovery
                        // has already dismissed the loading dialog by then.
                        Log.e("扫描连接状态",String.valueOf(gattBean.isConnected()));
                        if(!gattBean.isConnected()) {
                            loadingDialog.dismiss();
                            showReconnectDialog();
                        }
                    }
                }, 10000);
            }
        });

        bindDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the bound row asks to enable Bluetooth when it is off; otherwise, if
                // connected, it re-reads the status, and the resulting broadcast leaves this
                // screen.
                if (!(bluetoothAdapter.isEnabled()) || bluetoothAdapter == null) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
                } else {
                    if (gattBean.isConnected()) {
                        readDeviceStatus();
                    }
                }
            }
        });

        // Pull to refresh: a background wait, then the scan list is cleared and the scan is
        // restarted.
        listView.setonRefreshListener(new MyListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // The background step waits 1 s; the list is then cleared on the main thread. The
                // scan is then stopped at 100 ms and started again at 1000 ms, so the two calls do
                // not overlap.
                new AsyncTask<Void,Void,Void> () {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // The sleep runs on the AsyncTask worker thread, so the refresh
                            // indicator stays visible for about a second without blocking the UI.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // onPostExecute runs on the main thread, so the adapter and list view can
                        // be changed here.
                        onPostRefresh(aVoid);
                    }

                    protected void onPostRefresh(Void aVoid) {
                        refreshDeviceList();
                        deviceListAdapter.notifyDataSetChanged();
                        listView.finishRefresh();
                        // Restart the scan
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setScanning(false);
                            }
                        }, 100);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setScanning(true);
                            }
                        }, 1000);

                    }
                }.execute();
            }
        });
    }

    /**
     * Only the scan results are cleared; callers must call notifyDataSetChanged themselves.
     */
    private void refreshDeviceList() {
        deviceListAdapter.clear();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // This runs on every resume. If Bluetooth is off, the user is asked to enable it.
        // Otherwise a disconnected state starts a scan and, 8 s later, shows the scan-fail dialog
        // if nothing was found, or dismisses it if something was. A saved address then shows the
        // disconnected row, and a live connection shows the connected row after 80 ms.
        super.onResume();
        if (!(bluetoothAdapter.isEnabled()) || bluetoothAdapter == null) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
        } else {
            if (!gattBean.isConnected()) {
                setScanning(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(deviceListAdapter.getCount() == 0) {
                            showScanFailDialog();
                        } else {
                            if (scanFailDialog !=null) {
                                scanFailDialog.dismiss();
                            }
                        }

                    }
                }, 8000);

            }
            // An empty saved address means no device was ever chosen, so the bound list keeps
            // whatever adapter it had.
            if (!gattBean.isConnected() && !getSavedDeviceAddress().equals("")) {
                statusText.setText("No device detected");
                disconnectedAdapter = new DisconnectedAdapter();
                disconnectedAdapter.notifyDataSetChanged();
                bindDeviceList.setAdapter(disconnectedAdapter);

            }
            if (gattBean.isConnected()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText("Pairing device(1)");
                        connectedAdapter = new ConnectedAdapter();
                        connectedAdapter.notifyDataSetChanged();
                        bindDeviceList.setAdapter(connectedAdapter);
                    }
                }, 80);

            }
        }
    }

    // Always use the default configuration, ignoring system font scale and locale
    @Override
    public Resources getResources()
    {
        // Every call resets the configuration, including font scale and locale, to defaults and
        // applies it to the shared Resources before returning it.
        Resources res = super.getResources();
        Configuration conf = new Configuration();
        conf.setToDefaults();
        res.updateConfiguration(conf,res.getDisplayMetrics());
        return res;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refusing the enable request ends the activity; every other result goes to the
        // superclass.
        if (requestCode == REQUEST_CODE_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Scanning is stopped only while the adapter is enabled.
        if (bluetoothAdapter.isEnabled()) {
            setScanning(false);
        }
        // The receiver registered through ReceiverHelper in onCreate is removed here, and the
        // service binding is released.
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
        Log.e("MainActivity","销毁");
    }

    /**
     * Empty: item clicks are handled by the listeners set on each list in onCreate.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {

    }

    /**
     * Disabling stops the scanner obtained by the last enable; a stop before any start does
     * nothing. Each enable fetches the scanner from the adapter again.
     */
    private void setScanning(boolean enable) {

        // Each enable replaces bluetoothLeScanner, so a later disable stops the scan started by
        // the last enable. getBluetoothLeScanner returns null while Bluetooth is off.
        if (enable) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            bluetoothLeScanner.startScan(scanCallback);
        } else if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        // Asks the framework to rebuild the options menu after each scan state change.
        invalidateOptionsMenu();
    }

    /**
     * The filter also lists write and extra-data actions, which have no branch in gattReceiver;
     * they reach only the turning-off check.
     */
    private IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_CHANGE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_WRITE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA");
        return intentFilter;
    }


    /**
     * When already connected, the groups come from the application bean. readDeviceStatus
     * can then index them without waiting for a new service discovery.
     */
    public void initBluetooth() {
        // Without BLE support a toast is shown and finish is called, but execution continues to
        // the adapter lookup.
        if (!(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
            Toast.makeText(getApplicationContext(), "The device does not support BLE", Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "The device does not support bluetooth", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // While connected, the groups come from the bean, so readDeviceStatus can index them
        // without a new discovery.
        if (gattBean.isConnected()) {
            characteristicGroups = gattBean.gattServices;
        }
    }

    /**
     * The address is stored under "deviceaddress" in the private "DeviceAddress" file; commit
     * writes synchronously before returning.
     */
    public void saveDeviceAddress(String deviceaddress) {
        preferences = getSharedPreferences("DeviceAddress",MODE_PRIVATE);
        SharedPreferences .Editor editor =  preferences.edit();
        editor.putString("deviceaddress", deviceaddress);
        editor.commit();
    }


    /**
     * Returns "" when nothing has been saved, which callers compare against to mean no bound
     * device.
     */
    public String getSavedDeviceAddress() {
        preferences = getSharedPreferences("DeviceAddress",MODE_PRIVATE);
        return preferences.getString("deviceaddress", "");
    }

    /**
     * Clears every key in the file. It uses the preferences field, so saveDeviceAddress or
     * getSavedDeviceAddress must have run first; the disconnected row calls getSavedDeviceAddress
     * before any delete touch.
     */
    public void clearSavedDeviceAddress() {
       SharedPreferences.Editor editor =  preferences.edit();
        editor.clear();
        editor.commit();
    }



    /**
     * Group 3 must hold at least five characteristics. The value is not returned here; it arrives
     * as an ACTION_DATA_AVAILABLE broadcast parsed by gattReceiver.
     */
    public void readDeviceStatus() {
        characteristic = characteristicGroups.get(3).get(4);
        bluetoothService.readCharacteristic(characteristic);
    }


    /**
     * Nothing is shown while the activity is finishing. The dialog is built from the first
     * inflated view and reused afterwards, and it cannot be cancelled, so it closes only through
     * its button or when a later discovery dismisses it.
     */
    public void showReconnectDialog() {
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(getApplicationContext(), R.layout.reconnect_layout, null);
            builder.setCancelable(false);
            builder.setView(view);
            okButton = view.findViewById(R.id.ok);
            if (reconnectDialog == null) {
                reconnectDialog = builder.create();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reconnectDialog.dismiss();
                }
            });


            reconnectDialog.show();
        }


    }

    /**
     * Built the same way as the reconnect dialog: created once, not cancelable, and skipped while
     * finishing. onResume dismisses it once the scan list is not empty.
     */
    public void showScanFailDialog() {
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(getApplicationContext(), R.layout.scan_fail_layout, null);
            builder.setCancelable(false);
            builder.setView(view);
            okButton = view.findViewById(R.id.tv_ok);
            if (scanFailDialog == null) {
                scanFailDialog = builder.create();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scanFailDialog.dismiss();
                }
            });


            scanFailDialog.show();
        }


    }


    /**
     * Supplies one row for a saved device that is not connected. Each getView call resets
     * deviceNames to the single disconnected label.
     */
    private class DisconnectedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(deviceNames != null) {
                deviceNames.clear();
            }
            deviceNames.add("ACRL-9100---DisConnected");
            if (view ==  null) {
                // The text fields and the delete listener are set only when a row is first
                // inflated. The labels are filled 200 ms later, showing the saved address or a
                // prompt when none is saved.
                view = View.inflate(getApplicationContext(),R.layout.unbind_device,null);
                unbindDeviceNameView = view.findViewById(R.id.unbindDeviceName);
                deviceAddressView = view.findViewById(R.id.deviceaddress);
                deleteBindLayout = view.findViewById(R.id.deletebind);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unbindDeviceNameView.setText(deviceNames.get(0));
                        if(!getSavedDeviceAddress().equals("")) {
                            deviceAddressView.setText(getSavedDeviceAddress());
                        } else {
                            deviceAddressView.setText("Please connect the device");
                        }

                    }
                }, 200);
                // Touching delete forgets the saved address, disconnects, opens this screen anew
                // and restarts scanning. Returning false leaves the touch unconsumed.
                deleteBindLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        clearSavedDeviceAddress();
                        bluetoothService.disconnect();
                        deviceNames.clear();
                        startActivity(getIntent());
                        finish();
                        setScanning(true);
                        return false;
                    }
                });
            }

            return view;
        }
    }

    /**
     * Supplies one row for the connected device. Like DisconnectedAdapter, it resets deviceNames
     * on every getView call and fills the label 30 ms after the row is first inflated.
     */
    private class ConnectedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Called from the delete touch, so the next getView starts from an empty list before
         * adding its label again.
         */
        void clearDeviceNames() {
            deviceNames.clear();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(deviceNames != null) {
                deviceNames.clear();
            }
            deviceNames.add("ACRL-9100---Connected");
            if (view ==  null) {
                view = View.inflate(getApplicationContext(),R.layout.bind_device,null);
                bindDeviceNameView = view.findViewById(R.id.bindDeviceName);
                deleteBindLayout = view.findViewById(R.id.deletebind);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindDeviceNameView.setText(deviceNames.get(0));
                    }
                }, 30);
                // Touching delete disconnects, empties the label list, opens this screen anew
                // and restarts scanning; the touch is not consumed.
                deleteBindLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        bluetoothService.disconnect();
                        clearDeviceNames();
                        startActivity(getIntent());
                        finish();
                        setScanning(true);
                        return false;
                    }
                });
            }

            return view;
        }
    }




}
