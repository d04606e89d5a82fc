/*
 * Listens for Bluetooth link connect and disconnect broadcasts. It ignores any device whose name
 * is missing or does not contain "uinfinity" in any letter case.
 */
package com.quaritec.uInfinity.util;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null || device.getName() == null || !device.getName().toLowerCase().contains("uinfinity")) {
            return;
        }
        if (intent.getAction().contentEquals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            AppLog.e("device connected: " + device.getName());
            // Only a connect saves the MAC address through AppSettings. A later disconnect just
            // logs and leaves the saved address unchanged.
            AppSettings.setConnectedDeviceMacAddr(context, device.getAddress());
        } else if (intent.getAction().contentEquals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            AppLog.e("device disconnected: " + device.getName());
        }
    }
}
