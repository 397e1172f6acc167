/*
 * Ties one terminal link together. It owns the cipher state, the packet encoder, the receive FIFO,
 * the running sequence number and the GATT connection, and wires a PacketReceiver into the
 * connection once connecting has started. Construction fails with a RuntimeException when
 * Bluetooth cannot be initialised or the connect call is refused. responseHandler is not set here,
 * and received bytes are ignored until it is.
 */
package com.abc.bluetoothTerminalfactory.frame;

import android.content.Context;
import android.util.Log;

import com.abc.bluetoothTerminalfactory.atr.FrameDispatcher;
import com.abc.bluetoothTerminalfactory.gatt.GattConnection;
import com.abc.bluetoothTerminalfactory.gatt.TxFifo;

public final class Session {
    public final CipherState cipher;
    public final PacketEncoder encoder;
    public final GattConnection connection;
    public FrameDispatcher responseHandler;
    public int sequence;
    public final TxFifo txFifo;

    public Session(final String address, final Context ctx) {
        encoder = new PacketEncoder(this);
        txFifo = new TxFifo();
        sequence = 0;
        cipher = new CipherState();
        // Set up a GATT connection
        this.connection = new GattConnection(ctx);

        // initialize already ran inside the GattConnection constructor. Calling it again returns
        // its result, reuses the cached manager and fetches the adapter again.
        if (this.connection.initialize()) {
            if (this.connection
                    .connect(address)) {
                // connect only starts the link, and results arrive later through GattCallback,
                // which checks receiver for null before using it.
                this.connection.receiver = new PacketReceiver(this);
            } else {
                Log.e("Bluetooth_conn", "Failed to connect bluetooth");
                throw new RuntimeException("Failed to connect bluetooth");
            }
        } else {
            Log.e("Bluetooth_conn", "Unable to initialize Bluetooth");
            throw new RuntimeException("Unable to initialize Bluetooth");
        }
    }
}
