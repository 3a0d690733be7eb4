package com.torvovo.accurelief;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.DeviceStandIn;

/**
 * Starts the app as a phone would: the host's part, then the manifest's launcher activity, and
 * prints what its screen shows. Run it with `mvn -B -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static final String ADDRESS = "C0:FF:EE:00:91:00";

    /**
     * What Android and the user do for the app: a phone with Bluetooth LE switched on, the
     * permissions granted, the service created for binding, and the device switched on in range.
     */
    static DeviceStandIn host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        return new DeviceStandIn(ADDRESS);
    }

    @Test
    public void start() throws Exception {
        host();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("status: " + ((TextView) screen.findViewById(R.id.bind)).getText());
        ListView devices = screen.findViewById(android.R.id.list);
        for (int i = 0; i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i);
            System.out.println("device: " + ((TextView) row.findViewById(R.id.device_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.device_address)).getText());
        }
    }
}
