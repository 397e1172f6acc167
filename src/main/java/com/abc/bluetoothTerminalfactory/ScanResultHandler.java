/*
 * Handles scan results for automatic connection: each named device that passes the RSSI threshold
 * and the optional name filter, and is not already in the manager's connectedDevices, is handed to
 * manager.connectReader. Scan failures are only logged.
 */
package com.abc.bluetoothTerminalfactory;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public final class ScanResultHandler extends android.bluetooth.le.ScanCallback {

    public final AbCircleBluetoothTerminalManager manager;

    public ScanResultHandler(AbCircleBluetoothTerminalManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
        super.onScanResult(callbackType, result);
        if (result == null) {
            return;
        }

        String deviceName = AbCircleBluetoothTerminalManager.parseScanResultName(result);
        if (deviceName == null) {
            return;
        }

        int rssi = result.getRssi();
        BluetoothDevice device = result.getDevice();
        // An empty nameFilter accepts every name. Otherwise the match is a case-insensitive
        // substring test, so filter "abc" matches "Reader-ABC-01". Threshold 0 disables the RSSI
        // check.
        if (((rssi >= manager.rssiThreshold
                || manager.rssiThreshold == 0)
                && (manager.nameFilter.isEmpty()
                || deviceName.toLowerCase().contains(manager.nameFilter.toLowerCase()))
                && !manager.connectedDevices.contains(device))) {
            Util.printLog("Bluetooth_MANA", String.format(Locale.getDefault(), "Device: %s [rssi %d]", deviceName, rssi));
            // The device and its resolved name go to the manager, which owns creating the
            // connection.
            manager.connectReader(device, deviceName);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Util.printLog("Bluetooth_MANA", "Discovery onScanFailed: " + errorCode);
        super.onScanFailed(errorCode);
    }
}
