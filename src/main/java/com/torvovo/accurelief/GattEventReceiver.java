/*
 * Turns the GATT broadcasts that BleCommunicationActivity registers for into changes to that
 * activity's fields and views. Disconnects and rediscovery update the connection flag in the
 * application bean, and rediscovery also resets the countdown to 30:00 and intensity to 0.
 * Data-change strings are compared with fixed values to step the shared
 * DeviceControlActivity.deviceStrength up or down and to end a treatment with the evaluation
 * dialog. Other values count load-test codes, show the low-battery dialog, or pause and resume the
 * countdown.
 */
package com.torvovo.accurelief;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import utils.TimeFormatter;
import utils.TreatmentCountdown;

import java.util.ArrayList;

// BroadcastReceiver to obtain information from bluetoothLeService
class GattEventReceiver extends BroadcastReceiver {
    /**
     * Fields and views are written through this reference, so the receiver must stay registered
     * only while the activity lives; onDestroy unregisters it.
     */
    final BleCommunicationActivity activity;

    GattEventReceiver(BleCommunicationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            // Intensity and remaining time are left as they are; only the flag, the dialog and the
            // countdown change.
            activity.gattBean.setConnected(false);
            activity.showDisconnectDialog();
            activity.timer.stopCountdown();

        } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {


        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            // The service list is only replaced when the service is bound and building it returns
            // non-null, so otherwise the previous list is kept.
            if (activity.bleService != null && activity.bleService.buildGattServiceData(activity.bleService.getSupportedGattServices()) != null) {
                activity.serviceList = activity.bleService
                        .buildGattServiceData(activity.bleService.getSupportedGattServices());
            }
            // Closes a disconnect dialog still on screen once services come back.
            activity.gattBean.setConnected(true);
            if (activity.disconnectDialog != null) {
                activity.disconnectDialog.dismiss();
            }
            // Starts a new 30-minute timer and zero intensity, so a treatment does not continue
            // across a reconnect.
            if (activity.timer != null) {
                activity.timer.stopCountdown();
                activity.remainMillis = 1800200;
                activity.timer = new TreatmentCountdown(activity.remainMillis, activity.intervalMillis, activity.timerHandler);
                activity.timeText.setText("30:00");
                DeviceControlActivity.deviceStrength = 0;
                activity.intensityValue.setText("0");
                activity.backButton.setVisibility(View.VISIBLE);
            }
        } else if ("com.example.bluetooth.le.ACTION_DATA_CHANGE".equals(action)) {
            // A null extra skips every branch below.
            activity.receivedData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

            if (activity.receivedData != null) {
                Log.e("治疗参数", activity.receivedData);
                // Either spelling steps intensity up, capped at 60. The first step from 0 starts
                // the countdown: 0 starts the timer and becomes 1, while 60 stays 60 but is still
                // redrawn.
                if ((activity.receivedData.equals("64668739-033f-9393-6ca2-0e9401adeb3201")) || ("64668739-033f-9393-6ca2-0e9401adeb320100".equals(activity.receivedData))) {
                    if (DeviceControlActivity.deviceStrength < 60) {
                        if (DeviceControlActivity.deviceStrength == 0) {
                            activity.timer.startCountdown();
                        }
                        DeviceControlActivity.deviceStrength++;

                    }
                    activity.intensityValue.setText(String.valueOf(DeviceControlActivity.deviceStrength));
                    activity.backButton.setVisibility(View.INVISIBLE);

                } else if (activity.receivedData.equals("6466873a-033f-9393-6ca2-0e9401adeb3201")) {
                    // Steps down only above zero. Reaching 0 replaces the timer with a fresh
                    // 30-minute one and shows the back button again.
                    if (DeviceControlActivity.deviceStrength > 0) {
                        DeviceControlActivity.deviceStrength--;
                        activity.intensityValue.setText(String.valueOf(DeviceControlActivity.deviceStrength));
                        if (DeviceControlActivity.deviceStrength == 0) {
                            activity.timer.stopCountdown();
                            activity.remainMillis = 1800200;
                            activity.timer = new TreatmentCountdown(activity.remainMillis, activity.intervalMillis, activity.timerHandler);
                            activity.timeText.setText("30:00");
                            activity.intensityValue.setText(String.valueOf(DeviceControlActivity.deviceStrength));
                            activity.backButton.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (activity.receivedData.equals("6466873b-033f-9393-6ca2-0e9401adeb3201")) {
                    // Ends the treatment only while intensity is nonzero. Elapsed time is 1801000
                    // − remainMillis: with 1200000 ms left, 601000 ms goes to
                    // TimeFormatter.format.
                    if (DeviceControlActivity.deviceStrength != 0) {
                        activity.showTreatEvaluateDialog();
                        DeviceControlActivity.deviceStrength = 0;
                        activity.intensityValue.setText("0");
                        activity.backButton.setVisibility(View.VISIBLE);
                        activity.gattBean.setTreatTime(TimeFormatter.format(1801000 - activity.remainMillis));
                        activity.gattBean.setHumanPart(activity.treatHumanPart);
                    }

                } else if (activity.receivedData.equals("64668730-033f-9393-6ca2-0e9401adeb3200")) {
                    // The second arrival shows the dialog and schedules a full reset 300 ms later,
                    // which also clears the list so counting starts again.
                    activity.receivedCodes.add("64668730-033f-9393-6ca2-0e9401adeb3200");
                    if (activity.receivedCodes.size() == 2) {
                        activity.showLoadTestDialog();
                        new Handler().postDelayed(() -> {
                            DeviceControlActivity.deviceStrength = 0;
                            activity.intensityValue.setText("0");
                            activity.timer.stopCountdown();
                            activity.remainMillis = 1800200;
                            activity.timer = new TreatmentCountdown(activity.remainMillis, activity.intervalMillis, activity.timerHandler);
                            activity.timeText.setText("30:00");
                            activity.receivedCodes.clear();
                            activity.backButton.setVisibility(View.VISIBLE);
                        }, 300);
                    }
                } else if (activity.receivedData.equals("64668736-033f-9393-6ca2-0e9401adeb3200")) {
                    // Turns off notifications on the same characteristic that onResume turns on,
                    // then shows the low-battery dialog.
                    activity.currentCharacteristic = (BluetoothGattCharacteristic) ((ArrayList) activity.serviceList.get(3)).get(6);
                    activity.bleService.setCharacteristicNotification(activity.currentCharacteristic, false);
                    activity.showLowBatteryDialog();
                } else if (activity.receivedData.equals("64668732-033f-9393-6ca2-0e9401adeb3201") ||
                        activity.receivedData.equals("64668732-033f-9393-6ca2-0e9401adeb3202") || activity.receivedData.equals("64668732-033f-9393-6ca2-0e9401adeb3203")) {
                    // Any of these three values resets the timer and intensity exactly as reaching
                    // zero intensity does.
                    activity.timer.stopCountdown();
                    activity.remainMillis = 1800200;
                    activity.timer = new TreatmentCountdown(activity.remainMillis, activity.intervalMillis, activity.timerHandler);
                    activity.timeText.setText("30:00");
                    DeviceControlActivity.deviceStrength = 0;
                    activity.intensityValue.setText("0");
                    activity.backButton.setVisibility(View.VISIBLE);
                } else if (activity.receivedData.equals("6466873d-033f-9393-6ca2-0e9401adeb3201")) {
                    // Stops the countdown but keeps remainMillis, so the next value can resume
                    // from it.
                    activity.timer.stopCountdown();
                } else if (activity.receivedData.equals("6466873d-033f-9393-6ca2-0e9401adeb3202")) {
                    // Resumes with a new timer built from the kept remaining time plus 50 ms.
                    activity.remainMillis += 50;
                    activity.timer = new TreatmentCountdown(activity.remainMillis, activity.intervalMillis, activity.timerHandler);
                    activity.timer.startCountdown();
                }
            }

        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            // The read value is only stored and logged; no branch acts on it.
            activity.receivedData = intent.getStringExtra("com.example.bluetooth.le.READ_DATA");
            Log.e("唤醒状态读取", activity.receivedData);


        }

    }
}
