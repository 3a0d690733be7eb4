package com.torvovo.accurelief;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The launcher screen: finding the device and linking to it (jobs 1-7).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsOnlyTheDevice() {
        Launch.host();
        BluetoothDevice other = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(other).setName("Headset");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
                .getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -60, 0));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView devices = main.findViewById(android.R.id.list);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals(Launch.ADDRESS, ((TextView) devices.getChildAt(0).findViewById(R.id.device_address)).getText());
    }
}
