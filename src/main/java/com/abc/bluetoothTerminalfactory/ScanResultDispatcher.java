/*
 * Handles results from the android.bluetooth.le scanner for discovery. Each named device becomes a
 * DiscoveredReader, which is added once to the manager's shared static discoveredReaders list and
 * reported to the manager's discovery callback when its RSSI passes the threshold. Scan failures
 * are only logged.
 */
package com.abc.bluetoothTerminalfactory;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public final class ScanResultDispatcher extends android.bluetooth.le.ScanCallback {

    public final AbCircleBluetoothTerminalManager manager;

    public ScanResultDispatcher(AbCircleBluetoothTerminalManager abCircleBluetoothTerminalManager) {
        this.manager = abCircleBluetoothTerminalManager;
    }

    @Override
    public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
        super.onScanResult(callbackType, result);
        if (result == null) {
            return;
        }

        // Results without a parsable name are skipped entirely.
        String deviceName = AbCircleBluetoothTerminalManager.parseScanResultName(result);
        if (deviceName == null) {
            return;
        }

        int rssi = result.getRssi();
        BluetoothDevice device = result.getDevice();
        DiscoveredReader reader = new DiscoveredReader(deviceName,device.getAddress());

        // Threshold 0 accepts any RSSI; otherwise, for example, threshold -70 accepts -60 but not
        // -75. Readers already in the list are not reported again.
        if ((rssi >= manager.rssiThreshold || manager.rssiThreshold == 0)
                && !AbCircleBluetoothTerminalManager.discoveredReaders.contains(reader)) {
            Util.printLog("Bluetooth_MANA", String.format(Locale.getDefault(), "Device: %s [rssi %d]", deviceName, rssi));
            AbCircleBluetoothTerminalManager.discoveredReaders.add(reader);

            // 有新设备时讲新设备回调给回调监听
            ReaderDiscoveredCallback cb = manager.readerDiscoveredCallback;
            if (cb != null) {
                cb.onReaderDiscovered(reader);
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The error code is only logged; no retry is attempted here.
        Util.printLog("Bluetooth_MANA", "Discovery onScanFailed: " + errorCode);
        super.onScanFailed(errorCode);
    }
}
