package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the treatment device, which is hardware and is not rebuilt here. It plays the device
 * under Robolectric's Bluetooth shadows, so the app's own BluetoothLeService and screens run
 * against something that answers. Every answer is computed from what the app wrote and from the
 * device's own state: mode (1 TENS, 2 EMS, 3 MASS), strength 0-60, state (1 waiting, 2 pause,
 * 3 treating), battery and time left, which counts down on the looper's clock while treating.
 */
public class DeviceStandIn {
    public static final String NAME = "ACRL-9100";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String[] CODES = {"30", "31", "32", "33", "34", "35", "36", "39", "3a", "3b", "3d"};
    private static final long SESSION_MILLIS = 30 * 60 * 1000;

    public final String address;
    /** What the device received, one "characteristic:value" entry per write, e.g. "7:1". */
    public final List<String> writes = new ArrayList<>();
    public int mode = 1, strength, state = 1, battery = 5, part;
    private long millisLeft = SESSION_MILLIS, since;
    private final Set<Integer> notifying = new HashSet<>();
    private final List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int linkState = BluetoothProfile.STATE_DISCONNECTED;

    /** Puts the device in range: the adapter's LE scanner hands it to the app's scan. */
    public DeviceStandIn(String address) {
        this.address = address;
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** A session started on the device's own keys before the app connects. */
    public void runningSession(int strength) {
        this.strength = strength;
        setState(3);
    }

    public void lowBattery() {
        battery = 0;
        notify(6, new byte[]{0});
    }

    public void loadFault() {
        notify(0, new byte[]{0});
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean isNotifying(int characteristic) {
        return notifying.contains(characteristic);
    }

    public long millisLeft() {
        return state == 3 ? Math.max(0, millisLeft - (SystemClock.uptimeMillis() - since)) : millisLeft;
    }

    private void setState(int newState) {
        millisLeft = millisLeft();
        since = SystemClock.uptimeMillis();
        state = newState;
    }

    /** The status that reading characteristic 4 answers. */
    private byte[] status() {
        long seconds = millisLeft() / 1000;
        return new byte[]{0, 0, (byte) mode, (byte) strength, (byte) (seconds / 60 + 1), (byte) battery, (byte) state,
                (byte) (60 - seconds % 60)};
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        for (int i = 0; i < 4; i++) {
            final int position = i;
            // Robolectric keeps discoverable services in a hash set: hashing by position keeps
            // the order in which a device lists them.
            BluetoothGattService service = new BluetoothGattService(uuid(i == 3 ? "20" : "1" + i),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY) {
                @Override
                public int hashCode() {
                    return position;
                }
            };
            if (i == 3) {
                for (int n = 0; n < CODES.length; n++) {
                    BluetoothGattCharacteristic characteristic = n == 4 ? new BluetoothGattCharacteristic(uuid(CODES[n]), 0x1A, 0x11) {
                        @Override
                        public byte[] getValue() {
                            return status();
                        }
                    } : new BluetoothGattCharacteristic(uuid(CODES[n]), 0x1A, 0x11);
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, 0x11));
                    service.addCharacteristic(characteristic);
                    characteristics.add(characteristic);
                    shadowOf(gatt).allowCharacteristicNotification(characteristic);
                }
            }
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).setGattCallback(new Peer());
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    private static UUID uuid(String code) {
        return UUID.fromString("646687" + code + "-033f-9393-6ca2-0e9401adeb32");
    }

    private void notify(int n, byte[] value) {
        if (notifying.contains(n)) {
            BluetoothGattCharacteristic characteristic = characteristics.get(n);
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    /** A write changes the state and is answered by a notification of the written value. */
    private void onWrite(int n, byte[] value) {
        int v = value[0];
        writes.add(n + ":" + v);
        if (n == 3) {
            mode = v;
        } else if (n == 2) {
            part = v;
        } else if (n == 7 && v == 1 && strength < 60) {
            if (strength++ == 0 && state == 1) {
                millisLeft = SESSION_MILLIS;
                setState(3);
            }
        } else if (n == 8 && strength > 0) {
            strength--;
        } else if (n == 9) {
            strength = 0;
            setState(1);
        } else if (n == 10) {
            if (v == 1) {
                setState(2);
            } else if (v == 2) {
                setState(3);
            } else if (v == 3) {
                strength = 0;
            }
        }
        notify(n, value);
    }

    /** The device's side of the link: it sees the app's requests and answers through the app's callback. */
    private class Peer extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A device reports each change of its link once.
            if (newState != linkState) {
                linkState = newState;
                app.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            onWrite(characteristics.indexOf(characteristic), characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            int n = characteristics.indexOf(descriptor.getCharacteristic());
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                notifying.remove(n);
            } else {
                notifying.add(n);
            }
        }
    }
}
