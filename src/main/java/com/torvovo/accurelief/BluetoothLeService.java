/*
 * Keeps the app's single GATT link to a device and relays its events to screens as broadcasts. A
 * screen binds, takes the instance through LocalBinder, calls initialize and then connect. Once
 * connected the service starts discovery itself. Screens then fetch the services, group them with
 * buildGattServiceData, and read, write or subscribe to characteristics. The GATT handle is shared
 * state set by connect, and the read, write and notification methods need it.
 */
package com.torvovo.accurelief;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's one link to the device. Screens bind to it, and it reports the link and the device's
 * data as broadcasts: a read's value under READ_DATA as hex, a notification under EXTRA_DATA as
 * the characteristic's UUID followed by the value's hex.
 */
public class BluetoothLeService extends Service {
    /**
     * Descriptor that setCharacteristicNotification writes so the device itself starts or stops
     * sending notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and kept afterwards; a connect to a different address replaces it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Address of the current link; connect compares it to decide between reconnecting and opening
     * a new link.
     */
    private String deviceAddress;

    /**
     * Binder for in-process callers: getService hands bound screens this service instance.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts only here, so a reconnect through connect also refreshes the
            // services and later sends SERVICES_DISCOVERED.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_CONNECTED"));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so screens waiting for services hear nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The value goes out as lowercase hex, for example bytes 0x0A, 0xFF give "0aff".
                sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                        .putExtra("com.example.bluetooth.le.READ_DATA", toHex(characteristic.getValue())));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // No separator: UUID.toString is always 36 characters, so a receiver splits at index
            // 36 to get the UUID and the value's hex.
            sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_CHANGE").putExtra(
                    "com.example.bluetooth.le.EXTRA_DATA", characteristic.getUuid() + toHex(characteristic.getValue())));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Takes the system's Bluetooth adapter; false when the device has none.
     */
    public boolean initialize() {
        // May be null, which leaves the adapter null so initialize returns false.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    /**
     * Opens the link to the device at the address, or reconnects the open link when it is to the
     * same address. The result comes later as a broadcast.
     */
    public boolean connect(String address) {
        // With no adapter, because initialize was not called or failed, or with no address,
        // nothing is attempted.
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // Same address and an existing handle: the link is reopened on that handle rather than a
        // new one being made.
        if (bluetoothGatt != null && address.equals(deviceAddress)) {
            bluetoothGatt.connect();
        } else {
            // autoConnect false asks for a direct connection now rather than waiting for the
            // device to appear.
            bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
            deviceAddress = address;
        }
        // True means only that a connection was requested; the outcome arrives as CONNECTED or
        // DISCONNECTED.
        return true;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null until connect has created a handle.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Requires a prior successful connect; the value arrives through onCharacteristicRead as
        // READ_DATA.
        bluetoothGatt.readCharacteristic(characteristic);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Switches the characteristic's notifications, on the device too where the characteristic has a
     * client configuration descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // This only routes incoming notifications to the callback; the descriptor write below is
        // what tells the device.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * One list of characteristics per service, in the order the services were discovered.
     */
    public ArrayList<ArrayList<BluetoothGattCharacteristic>> buildGattServiceData(List<BluetoothGattService> gattServices) {
        // Null passes through, matching getSupportedGattServices before any connect.
        if (gattServices == null) {
            return null;
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> serviceData = new ArrayList<>();
        for (BluetoothGattService gattService : gattServices) {
            // Each service's characteristics are copied into a new list; the outer index follows
            // the order of the input list.
            serviceData.add(new ArrayList<>(gattService.getCharacteristics()));
        }
        return serviceData;
    }

    /**
     * A null or empty value gives "". Negative bytes come out unsigned, so -1 gives "ff".
     */
    private static String toHex(byte[] value) {
        StringBuilder hex = new StringBuilder();
        if (value != null) {
            for (byte b : value) {
                hex.append(String.format("%02x", b));
            }
        }
        return hex.toString();
    }
}
