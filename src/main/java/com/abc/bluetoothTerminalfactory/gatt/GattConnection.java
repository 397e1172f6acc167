/*
 * Wraps one Android BluetoothGatt client for a service with a TX characteristic that the app
 * writes and an RX characteristic that notifies it. initialize finds the adapter, connect opens or
 * reuses the GATT link, and writeNextChunk sends the outgoing byte queue in pieces of at most
 * maxPayload bytes. Only one write is outstanding at a time: writing is set when a chunk goes out
 * and cleared by GattCallback when the write completes or the MTU exchange ends, and GattCallback
 * then calls writeNextChunk again. FrameQueue fills txFifo, and received data goes to receiver.
 */
package com.abc.bluetoothTerminalfactory.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.abc.bluetoothTerminalfactory.Util;
import com.abc.bluetoothTerminalfactory.frame.PacketReceiver;

import java.util.UUID;

public final class GattConnection {
    /**
     * Set on every writeNextChunk call from the discovered service; GattCallback compares write
     * completions against it.
     */
    public BluetoothGattCharacteristic txCharacteristic;
    /**
     * Set in GattCallback after service discovery and matched in onDescriptorWrite.
     */
    public BluetoothGattDescriptor notifyDescriptor;
    public final Context context;
    public BluetoothGatt bluetoothGatt;
    public final GattCallback gattCallback;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public String deviceAddress;
    /**
     * Holds outgoing bytes only; received bytes are buffered in the Session's own TxFifo.
     */
    public final TxFifo txFifo = new TxFifo();
    /**
     * True while a characteristic write or MTU request is outstanding; writeNextChunk does nothing
     * while it is set.
     */
    public boolean writing = false;
    // Maximum payload per write, set to MTU - 3 once the MTU changes
    public int maxPayload = 20;
    /**
     * Set by Session after connect and null until then; the callbacks check it before use.
     */
    public PacketReceiver receiver;
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHARACTERISTIC_UUID
            = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHARACTERISTIC_UUID
            = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard client characteristic configuration descriptor, which is written to turn
     * notifications on.
     */
    public static final UUID CLIENT_CONFIG_UUID
            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * initialize runs here and its result is ignored; Session calls it again to check the outcome.
     */
    public GattConnection(final Context ctx) {
        this.context = ctx;
        gattCallback = new GattCallback(this);
        this.initialize();
    }

    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            // The manager is looked up once and kept, while the adapter is fetched again on every
            // call.
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Util.printLog("Bluetooth_gatt", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Util.printLog("Bluetooth_gatt", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param mAddress The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String mAddress) {
        if (bluetoothAdapter == null || mAddress == null) {
            Util.printLog(
                    "Bluetooth_gatt",
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mAddress.equals(deviceAddress) && bluetoothGatt != null) {
            // Reconnecting to the same address reuses the existing BluetoothGatt and its callback
            // instead of creating a new one, and deviceAddress is left as it is.
            Util.printLog(
                    "Bluetooth_gatt",
                    "Trying to use an existing bluetoothGatt for connection.");
            try {
                if (bluetoothGatt.connect()) {
                    return true;
                } else {
                    return false;
                }
            } catch (final SecurityException e) {
                return false;
            }
        }

        String macAddress;
        macAddress = mAddress;
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        if (device == null) {
            Util.printLog(
                    "Bluetooth_gatt",
                    "Device not found: " + macAddress);
            return false;
        } else {
            // connectGatt returns at once and the outcome arrives in onConnectionStateChange.
            // bluetoothGatt holds the new instance, which the callbacks compare against.
            try {
                // false => autoconnect=false
                bluetoothGatt = device.connectGatt(context, false, gattCallback);
            } catch (final SecurityException e) {
                return false;
            }
            Util.printLog(
                    "Bluetooth_gatt",
                    "Connecting to GATT");
        }
        // Recorded only after a new GATT has been created, so a later connect to the same address
        // takes the reuse path.
        deviceAddress = mAddress;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Util.printLog(
                    "Bluetooth_gatt",
                    "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        Util.printLog(
                "Bluetooth_gatt",
                "bluetoothGatt closed");
        // Clearing both the address and the GATT makes the next connect build a fresh
        // BluetoothGatt.
        deviceAddress = null;
        try {
            bluetoothGatt.close();
        } catch (final SecurityException ignored) { }
        bluetoothGatt = null;
    }

    public void writeNextChunk() {
        if (writing) {
            return;
        }
        if (0 == txFifo.bytes.size()) {
            return;
        }
        // The chunk size is the smaller of maxPayload and the queue size. With 45 bytes queued and
        // maxPayload 20, chunks of 20, 20 and 5 go out, one per write completion.
        int thisMTU = maxPayload;
        thisMTU = txFifo
                .bytes
                .size() > thisMTU ? thisMTU : txFifo
                .bytes
                .size();
        if (bluetoothGatt == null) {
            Util.printLog(
                    "Bluetooth_gatt",
                    "ERROR!: bluetoothGatt null");
            return;
        }
        // The service and characteristic are looked up on every call, and both are absent until
        // discovery has finished, so nothing is written before then.
        final BluetoothGattService gattService = bluetoothGatt.getService(SERVICE_UUID);
        if (gattService == null) {
            Util.printLog(
                    "Bluetooth_gatt",
                    "ERROR!: Tx service not found!");
            return;
        }
        txCharacteristic = gattService
                .getCharacteristic(TX_CHARACTERISTIC_UUID);
        if (txCharacteristic == null) {
            Util.printLog(
                    "Bluetooth_gatt",
                    "ERROR!: Tx characteristic not found!");
            return;
        }
        // Taken only now, so a missing link or characteristic leaves the bytes queued and
        // writing clear
        writing = true;
        final byte[] myBytes = txFifo.drain(thisMTU);
        txCharacteristic.setValue(myBytes);
        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        try {
            // false means the write was not started.
            if (!bluetoothGatt.writeCharacteristic(txCharacteristic)) {
                Util.printLog(
                        "Bluetooth_gatt",
                        "ERROR: " + bluetoothGatt + " Write Characteristic Failed:");
                // No callback comes for a refused write: the chunk goes back to the front, for
                // the next send
                for (int index = myBytes.length - 1; index >= 0; index--) {
                    // Inserting from the last byte backwards at index 0 restores the original
                    // order: for a, b, c it adds c, then b, then a.
                    txFifo.bytes.add(0, Byte.valueOf(myBytes[index]));
                }
                writing = false;
            }
        } catch (final SecurityException ignored) { }
        // This log line runs whether or not the write was accepted.
        Util.printLog(
                "Bluetooth_gatt",
                "Write Characteristic: " + Util.bytesToHexString(myBytes));
    }
}
