/*
 * Handles results from the legacy LE scan API. Each named device becomes a DiscoveredReader that
 * is added once to the manager's shared static discoveredReaders list and passed to the manager's
 * discovery callback, but only when its signal passes the manager's RSSI threshold.
 */
package com.abc.bluetoothTerminalfactory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public final class LeScanHandler implements BluetoothAdapter.LeScanCallback {

    public final AbCircleBluetoothTerminalManager manager;

    public LeScanHandler(AbCircleBluetoothTerminalManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        try {
            // Without a cached device name, the name parsed from the raw advertisement is used;
            // devices with neither are dropped.
            String deviceName = device.getName() == null ? AbCircleBluetoothTerminalManager.parseScanRecordName(scanRecord) : device.getName();
            if (deviceName == null) {
                return;
            }

            DiscoveredReader reader = new DiscoveredReader(deviceName, device.getAddress());

            // A threshold of 0 turns RSSI filtering off; with threshold -70, rssi -65 passes and
            // -80 is skipped. The duplicate check uses DiscoveredReader.equals.
            if ((rssi >= manager.rssiThreshold || manager.rssiThreshold == 0) && !AbCircleBluetoothTerminalManager.discoveredReaders.contains(reader)) {
                Util.printLog("Bluetooth_MANA", String.format(Locale.getDefault(), "Device: %s [rssi %d]", reader.getName(), rssi));
                AbCircleBluetoothTerminalManager.discoveredReaders.add(reader);

                // 有新设备时讲新设备回调给回调监听
                ReaderDiscoveredCallback cb = manager.readerDiscoveredCallback;
                // With no listener set, the reader is still recorded but nobody is told.
                if (cb != null) {
                    cb.onReaderDiscovered(reader);
                }
            }
        } catch (SecurityException se) {
            // Missing Bluetooth permission: the scan result is ignored
        }
    }
}
