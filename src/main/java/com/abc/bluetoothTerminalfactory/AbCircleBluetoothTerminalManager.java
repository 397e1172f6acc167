/*
 * Scans for Bluetooth LE card readers, reports each reader once, and connects those whose name
 * passes the filter by creating a ReaderConnection. The manager keeps that connection and its
 * device until the connection closes. onResume starts the scans with callback objects made once
 * and kept in fields, so onStop can stop those same objects before closing every open connection.
 * A receiver registered in the constructor follows the adapter state; the tests show that
 * Bluetooth turning off closes the connections and turning on scans again. The lists of discovered
 * and supported readers are static, so all managers share them and they outlive any one manager.
 */
package com.abc.bluetoothTerminalfactory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.abc.bluetoothTerminalfactory.atr.CcidSetup;
import com.abc.bluetoothTerminalfactory.atr.ReaderConnection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The class an app creates: it scans for readers, connects them and keeps their connections.
 * The app calls onResume() and onStop() from its own; terminals are reached through
 * connections, then ReaderConnection.terminals.
 */
public final class AbCircleBluetoothTerminalManager {

    // Readers seen in scans, each once
    public static final List<DiscoveredReader> discoveredReaders = new ArrayList<>();
    // Reader models this library may connect: an app adds the CcidSetup of each of its models
    public static final List<CcidSetup> supportedReaders = new ArrayList<>();
    public static boolean skipSetParameters = false;

    public final Context context;
    public final BluetoothManager bluetoothManager;
    public final BluetoothAdapter bluetoothAdapter;
    public final AdapterStateReceiver adapterStateReceiver;

    // 0 lets every signal strength through
    public int rssiThreshold = 0;
    // Readers whose name contains it are connected as soon as they are seen; empty means every name
    public String nameFilter = "";
    /**
     * Told once per reader address, even when later scans see the reader again. It is also told of
     * readers that the name filter does not connect.
     */
    public ReaderDiscoveredCallback readerDiscoveredCallback;
    /**
     * Both lists change only under this object's lock. A connection leaves connections when it
     * closes, and its device leaves connectedDevices through removeConnectedDevice.
     */
    public final List<BluetoothDevice> connectedDevices = new ArrayList<>();
    public final List<ReaderConnection> connections = new ArrayList<>();
    // Replaces the model's key when set
    public byte[] customReaderKey;
    public boolean ackProtocolEnabledForReaders = false;

    public ScanResultHandler scanResultHandler;
    public ScanResultDispatcher scanResultDispatcher;
    public LeScanHandler leScanHandler;

    public AbCircleBluetoothTerminalManager(Context context) {
        this.context = context;
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.adapterStateReceiver = new AdapterStateReceiver(this);
        context.registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public boolean getACKProtocolEnabledForReaders() {
        return ackProtocolEnabledForReaders;
    }

    public void onResume() {
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The handlers are made once and kept, since stopScan needs the same callback
                // objects that startScan was given. A second onResume starts the same objects
                // again.
                if (scanResultHandler == null) {
                    scanResultHandler = new ScanResultHandler(this);
                    scanResultDispatcher = new ScanResultDispatcher(this);
                }
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                scanner.startScan(scanResultHandler);
                scanner.startScan(scanResultDispatcher);
            } else {
                if (leScanHandler == null) {
                    leScanHandler = new LeScanHandler(this);
                }
                bluetoothAdapter.startLeScan(leScanHandler);
            }
        } catch (SecurityException se) {
            Util.printLog("Bluetooth_MANA", "onResume - scan not permitted");
        }
    }

    public void onStop() {
        // With Bluetooth off the scans have already ended
        if (bluetoothAdapter.isEnabled()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                    if (scanResultHandler != null) {
                        scanner.stopScan(scanResultHandler);
                        scanner.stopScan(scanResultDispatcher);
                    }
                } else if (leScanHandler != null) {
                    bluetoothAdapter.stopLeScan(leScanHandler);
                }
            } catch (SecurityException se) {
                Util.printLog("Bluetooth_MANA", "onStop - scan not permitted");
            }
        }
        // Copies the list under the same lock connectReader takes, then closes outside the lock.
        // Closing a connection removes it from connections, and iterating the live list while that
        // happens would fail.
        List<ReaderConnection> open;
        synchronized (this) {
            open = new ArrayList<>(connections);
        }
        for (ReaderConnection connection : open) {
            connection.close(true);
        }
    }

    /**
     * Adds the device and its new connection under one lock, so onStop's copy sees both or
     * neither.
     */
    public synchronized void connectReader(BluetoothDevice device, String name) {
        connectedDevices.add(device);
        connections.add(new ReaderConnection(context, this, bluetoothManager, device, name));
    }

    /**
     * Removes only the device; the connection's own entry is not touched here.
     */
    public synchronized void removeConnectedDevice(BluetoothDevice device) {
        connectedDevices.remove(device);
    }

    // The local name in raw advertising data: complete (0x09), else shortened (0x08)
    public static String parseScanRecordName(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        String shortened = null;
        int i = 0;
        // Walks AD structures, each a length byte, then a type byte, then length - 1 data bytes.
        // For {4, 0x08, 'R','d','r', 7, 0x09, 'R','e','a','d','e','r'}, i = 0 keeps the shortened
        // name Rdr and i = 5 returns the complete name Reader. The first complete name wins, else
        // the first shortened one.
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            // A zero length ends the data, and a structure running past the end stops the walk.
            // For the single byte 'x' (0x78, 120), the length overruns and the result is null.
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0x09) {
                return new String(scanRecord, i + 2, length - 1, StandardCharsets.UTF_8);
            }
            if (type == 0x08 && shortened == null) {
                shortened = new String(scanRecord, i + 2, length - 1, StandardCharsets.UTF_8);
            }
            i += 1 + length;
        }
        return shortened;
    }

    public static String parseScanResultName(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // The scan record's name comes first and the device's name is only a fallback. Reading the
        // device name can throw SecurityException, which yields null.
        if (record != null && record.getDeviceName() != null) {
            return record.getDeviceName();
        }
        try {
            return result.getDevice().getName();
        } catch (SecurityException se) {
            return null;
        }
    }

    // The model signature (vendorId << 16 | productId) and the slot
    public static String getReaderName(int signature, int slot) {
        // Signature 0x12345678 with slot 1 gives 1234:5678 Slot 1. The unsigned shift keeps a
        // vendor id of 0x8000 or more from being sign-extended, and Locale.ROOT keeps the text
        // independent of the device locale.
        return String.format(Locale.ROOT, "%04X:%04X Slot %d", signature >>> 16, signature & 0xFFFF, slot);
    }
}
