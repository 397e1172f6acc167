/*
 * Listens for Bluetooth adapter state broadcasts and drives the manager's lifecycle: when the
 * adapter reaches STATE_ON it calls manager.onResume(), when it reaches STATE_OFF it calls
 * manager.onStop(), and the transitional states are only logged.
 */
package com.abc.bluetoothTerminalfactory;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AdapterStateReceiver extends BroadcastReceiver {

    public final AbCircleBluetoothTerminalManager manager;

    public AdapterStateReceiver(AbCircleBluetoothTerminalManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent without an action, or with any other action, is ignored.
        if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra yields BluetoothAdapter.ERROR, which matches no case, so nothing
            // happens.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    Util.printLog("Bluetooth_MANA", "onReceive - BluetoothAdapter.STATE_ON");
                    manager.onResume();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Util.printLog("Bluetooth_MANA", "onReceive - BluetoothAdapter.STATE_OFF");
                    manager.onStop();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Util.printLog("Bluetooth_MANA", "onReceive - BluetoothAdapter.STATE_TURNING_ON");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Util.printLog("Bluetooth_MANA", "onReceive - BluetoothAdapter.STATE_TURNING_OFF");
                    break;
            }
        }
    }
}
