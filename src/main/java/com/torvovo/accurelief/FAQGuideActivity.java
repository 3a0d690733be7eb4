/*
 * Shows the FAQ page and carries the shared behaviour of every page opened from settings.
 * Subclasses override only initLayout, and onCreate here then wires the back control and listens
 * for the device dropping. A drop marks the application's link state off and shows a dialog that
 * leads to MainActivity. Back from either the control or the key returns to SettingActivity.
 */
package com.torvovo.accurelief;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import configration.NavigationBarManager;

import databean.BluetoothGattBean;

import utils.ReceiverHelper;

/**
 * The FAQ page. The other pages that the settings screen opens are built the same way and take
 * its back control and back key, which both return to the settings screen, and its report of a
 * dropped device.
 */
public class FAQGuideActivity extends BaseActivity {
    /**
     * Built on the first drop and reused for later ones.
     */
    private AlertDialog disconnectDialog;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_faq);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new NavigationBarManager(this);
        // Runs after super.onCreate, so the subclass layout set in initLayout already holds the
        // back view.
        findViewById(R.id.back).setOnClickListener(v -> backToSettings());
        // Only the disconnect broadcast is listened for; onDestroy undoes this registration.
        ReceiverHelper.register(this, gattReceiver,
                new IntentFilter("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
    }

    /** Not cancelable: only its OK closes it, and OK leaves for MainActivity. */
    private void showDisconnectDialog() {
        // A finishing screen gets no dialog, since it is about to go away.
        if (!isFinishing()) {
            if (disconnectDialog == null) {
                View dialogView = View.inflate(getApplicationContext(), R.layout.disconnect, null);
                disconnectDialog = new AlertDialog.Builder(this).setCancelable(false).setView(dialogView).create();
                dialogView.findViewById(R.id.ok).setOnClickListener(view -> {
                    disconnectDialog.dismiss();
                    // Leaves for MainActivity, where the device is linked again, and closes this
                    // page.
                    startActivity(new Intent(this, MainActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                });
            }
            disconnectDialog.show();
        }
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((BluetoothGattBean) getApplication()).setConnected(false);
            showDisconnectDialog();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(gattReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does the same as the back control.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToSettings();
        }
        return false;
    }

    private void backToSettings() {
        // Settings is started anew, and this page finishes so it does not stay on the back stack.
        startActivity(new Intent(this, SettingActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
