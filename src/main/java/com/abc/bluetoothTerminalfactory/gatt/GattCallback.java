/*
 * Drives BLE link setup and carries data in both directions. A connect leads to service discovery,
 * and discovery enables notifications on the RX characteristic by writing its client configuration
 * descriptor. The callback for that write requests a 512-byte MTU and sends the first terminal
 * request, frame type 3 with command 0x50. RX reads and notifications go to the PacketReceiver,
 * and each finished TX write releases the next chunk from the connection's queue. Where gatt is
 * compared, callbacks from any BluetoothGatt other than the connection's current one are ignored,
 * and a disconnect closes the terminal connection through the response handler.
 */
package com.abc.bluetoothTerminalfactory.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.abc.bluetoothTerminalfactory.Util;
import com.abc.bluetoothTerminalfactory.frame.Session;

/**
 * Callback provides the results from GATT layer
 */
public final class GattCallback extends BluetoothGattCallback {
    /**
     * The connection whose fields these callbacks read and update: bluetoothGatt, writing,
     * maxPayload, receiver, notifyDescriptor and txCharacteristic.
     */
    public final GattConnection connection;

    public GattCallback(final GattConnection connection) {
        super();
        this.connection = connection;
    }

    /**
     * GATT Connection state has changed.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
            final int newState) {
        // Events for any other BluetoothGatt instance are ignored.
        if (gatt.equals(connection.bluetoothGatt)) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // A SecurityException from reading the device name skips the logging and also
                    // the discovery request, since both are in the same try.
                    try {
                        Util.printLog("Bluetooth_gatt",
                                "GATT connected: " + gatt.getDevice().getName());
                        Util.printLog("Bluetooth_gatt",
                                "GATT service discovery: " + gatt.getDevice().getName());
                        connection.bluetoothGatt.discoverServices();
                    } catch (final SecurityException ignored) { }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The terminal connection is closed only when both a receiver and a response
                    // handler exist; the BluetoothGatt itself is not closed here.
                    if (connection.receiver != null) {
                        if (connection
                                .receiver
                                .session
                                .responseHandler != null) {
                            connection
                                    .receiver
                                    .session
                                    .responseHandler
                                    .connection.close(true);
                        }
                    }
                    try {
                        Util.printLog("Bluetooth_gatt",
                                "GATT disconnected: " + gatt.getDevice().getName());
                    } catch (final SecurityException ignored) { }
                    break;
            }
        }
    }

    /**
     * Called after the MTU request made in onDescriptorWrite.
     */
    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
        if (gatt.equals(connection.bluetoothGatt)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Util.printLog("Bluetooth_gatt", "New MTU: " + mtu);
                // The ATT write header takes 3 bytes, so an MTU of 512 leaves 509 payload bytes
                // per chunk. If the exchange fails, maxPayload keeps its current value, which
                // starts at 20.
                connection.maxPayload = mtu - 3;
            }
            // The MTU exchange is over: the writes held back in onDescriptorWrite may start
            connection.writing = false;
            connection.writeNextChunk();
        }
    }

    /**
     * GATT services have been discovered; enables notifications on the RX characteristic.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        BluetoothGattService mService;
        BluetoothGattCharacteristic mCharacteristic;
        // A failed discovery is only logged; no retry is made here.
        if (gatt.equals(connection.bluetoothGatt) && status == BluetoothGatt.GATT_SUCCESS) {
            try {
                Util.printLog("Bluetooth_gatt", "bluetoothGatt: " + gatt.getDevice().getName());
            } catch (final SecurityException ignored) { }
            // Without the service or the RX characteristic, notifications are never enabled and
            // the setup chain stops here.
            mService = connection.bluetoothGatt.getService(GattConnection.SERVICE_UUID);
            if (mService != null) {
                mCharacteristic = mService.getCharacteristic(
                        GattConnection.RX_CHARACTERISTIC_UUID);
                if (mCharacteristic == null) {
                    return;
                }
                try {
                    connection.bluetoothGatt.setCharacteristicNotification(
                            mCharacteristic, true);
                    // The descriptor is stored so that onDescriptorWrite can recognise this write
                    // when its result arrives.
                    connection.notifyDescriptor = mCharacteristic.getDescriptor(
                            GattConnection.CLIENT_CONFIG_UUID);
                    connection.notifyDescriptor.setValue(
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    );
                    connection.bluetoothGatt.writeDescriptor(connection.notifyDescriptor);
                } catch (final SecurityException ignored) { }
            }
        } else {
            Util.printLog("Bluetooth_gatt", "onServicesDiscovered received: " + status);
        }
    }

    /**
     * Passes data read from the RX characteristic to the receiver.
     */
    @Override
    public void onCharacteristicRead(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic,
            final int status
    ) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // Only successful reads of the RX characteristic reach the receiver; the gatt instance is
        // not compared here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic
                    .getUuid()
                    .equals(GattConnection.RX_CHARACTERISTIC_UUID)) {
                if (connection.receiver != null) {
                    connection.receiver.receive(characteristic.getValue());
                }
            }
        } else {
            Util.printLog("Bluetooth_gatt", "onCharacteristicRead STATUS: " + status);
        }
    }

    /**
     * Characteristic write is finished, and ready for another command
     */
    @Override
    public void onCharacteristicWrite(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic bluetoothGattCharacteristic,
            final int status
    ) {
        super.onCharacteristicWrite(gatt, bluetoothGattCharacteristic, status);
        // Writes to other characteristics are ignored. txCharacteristic is looked up by the TX
        // UUID in writeNextChunk, so every outcome for it clears writing and moves on to the next
        // chunk.
        if (bluetoothGattCharacteristic.equals(connection.txCharacteristic)) {
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    if (GattConnection.TX_CHARACTERISTIC_UUID.equals(
                            bluetoothGattCharacteristic.getUuid())) {
                        connection.writing = false;
                        connection.writeNextChunk();
                    }
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    Util.printLog("Bluetooth_gatt", "ERROR: BLE_CHARACTERISTIC_WRITE Failed");
                    // fall through: the chunk is lost, and the queue goes on with the next one
                default:
                    connection.writing = false;
                    connection.writeNextChunk();
                    break;
            }
        }
    }

    /**
     * Passes notified data of the RX characteristic to the receiver.
     *
     * @param gatt The local GATT dataset
     * @param characteristic The characteristic that changed
     */
    @Override
    public void onCharacteristicChanged(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Notified bytes are passed on even before a response handler is set; the receiver then
        // drops them.
        if (characteristic.getUuid().equals(GattConnection.RX_CHARACTERISTIC_UUID)) {
            if (connection.receiver != null) {
                connection.receiver.receive(characteristic.getValue());
            }
        }
    }

    /**
     * The notification descriptor was written; request a larger MTU and ask for the USB descriptor.
     */
    @Override
    public void onDescriptorWrite(
            final BluetoothGatt gatt,
            final BluetoothGattDescriptor bluetoothGattDescriptor,
            final int status
    ) {
        // Setup continues only after the notification descriptor has been written on the current
        // GATT.
        if (bluetoothGattDescriptor.equals(connection.notifyDescriptor)) {
            if (gatt.equals(connection.bluetoothGatt)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Util.printLog("Bluetooth_gatt", "onDescriptorWrite: " + status);
                    // Below Lollipop no MTU request is made, so writing stays clear and chunks
                    // keep the maxPayload size of 20.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            // No write starts before onMtuChanged, as a GATT client has one
                            // request at a time
                            connection.writing = true;
                            // A refused request produces no onMtuChanged, so writing is cleared at
                            // once to keep the queue from stalling.
                            if (!connection.bluetoothGatt.requestMtu(512)) {
                                connection.writing = false;
                            }
                        } catch (final SecurityException ignored) {
                            connection.writing = false;
                        }
                    }
                    // The descriptor request is sent only if the session already has a response
                    // handler; otherwise nothing is sent here.
                    if (connection.receiver != null) {
                        if (connection.receiver.session.responseHandler != null) {
                            Util.printLog("Bluetooth_term", "Get USB descriptor");
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            final Session session =
                                    connection.receiver.session.responseHandler.connection.transport;
                            // Frame id 3 goes out with an empty payload and no encryption. While
                            // the MTU request is pending, writing is still set, so these bytes
                            // wait in the queue until onMtuChanged.
                            session.encoder.send(
                                    3, 0x50,
                                    0, 0, 0, 0, 0, new byte[]{}, false);
                        }
                    }
                } else {
                    // A failed descriptor write is only logged, and setup goes no further.
                    Util.printLog("Bluetooth_gatt", "onServicesDiscovered received: " + status);
                }
            }
        }
    }
}
