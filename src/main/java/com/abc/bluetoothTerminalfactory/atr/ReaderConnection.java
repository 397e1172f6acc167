/*
 * Represents one Bluetooth reader connection from creation through authentication to teardown. The
 * constructor checks its arguments, then at once opens a Session to the device, attaches a
 * FrameDispatcher as its response handler and arms a 10-second timeout that disconnects unless
 * authentication completes. FrameDispatcher fills the public fields during the handshake
 * (descriptors, nonces, session key, state), and close() releases them. close() is reached from
 * the timeout, from an unsupported reader or from the manager, and on request it unregisters the
 * connection from the manager.
 */
package com.abc.bluetoothTerminalfactory.atr;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.abc.bluetoothTerminalfactory.AbCircleBluetoothTerminalManager;
import com.abc.bluetoothTerminalfactory.Util;
import com.abc.bluetoothTerminalfactory.frame.Packet;
import com.abc.bluetoothTerminalfactory.frame.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ReaderConnection {

    /**
     * Cancelled by FrameDispatcher.handleAuthComplete once authentication succeeds.
     */
    public ScheduledFuture timeoutTask = null;
    /**
     * Its single thread runs only the authentication timeout and is shut down at the end of close.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public final Context context;
    public final AbCircleBluetoothTerminalManager manager;
    public final BluetoothDevice device;
    public final String name;
    public final boolean ackEnabled;

    public boolean closed = false;

    public Thread worker;

    public TimingInfo usbDescriptor;
    public CardInfo ccidDescriptor;

    /**
     * The local nonce is filled randomly before AUTH 1, the remote nonce is copied from the
     * reader's reply, and the session key is their XOR.
     */
    public final byte[] localNonce = new byte[16];
    public final byte[] remoteNonce = new byte[16];
    public final byte[] sessionKey = new byte[16];


    public final ArrayList terminals = new ArrayList<>();
    public Session transport;

    public CcidFrameHandler frameHandler;
    public CcidDevice ccid;

    /**
     * Handshake progress: 1 initially, 2 after AUTH 1, 3 after the reader's reply, 4 once
     * authenticated.
     */
    public int state = 1;

    public ReaderConnection(Context context, AbCircleBluetoothTerminalManager manager, BluetoothManager bluetoothManager, BluetoothDevice device,
                     String name) {
        if (bluetoothManager != null) {
            if (device != null) {
                this.manager = manager;
                this.device = device;
                this.name = name;
                this.context = context;
                // The ACK setting is read once, so later changes on the manager do not affect this
                // connection.
                this.ackEnabled = manager.getACKProtocolEnabledForReaders();
                // connect must come after context is assigned, because the Session is built with
                // it.
                connect(device);
                Util.printLog("Bluetooth_term", "!!!BluetoothDevice: "+ device);
            } else {
                throw new IllegalArgumentException("BluetoothDevice is null");
            }
        } else {
            throw new IllegalArgumentException("BluetoothManager is null");
        }
    }

    /**
     * Used by the timeout task; it always unregisters the connection from the manager.
     */
    public void disconnect() {
        close(true);
    }

    public void close(boolean fromManager) {
        Util.printLog("Bluetooth_term", "AbCircleBluetoothDevice Close");
        closed = true;

        if (transport != null) {
            // The transport's link is disconnected first and then closed.
            if (transport.connection != null) transport.connection.disconnect();
            if (transport.connection != null) transport.connection.close();
        }

        if (ccid != null) {
            Util.printLog("Bluetooth_ccid", "queue offer - disconnect");
            // Wakes any thread waiting for a CCID reply, the same way runReaderLoop does on its
            // own exit.
            ccid.responseQueue.offer(new Packet(0, 0, 0, 0, 0, 0, new byte[0]));
        }

        if (worker != null && worker.isAlive()) {
            worker.interrupt();
            try {
                // Waits at most 1 ms, so the worker may still be finishing while close continues.
                worker.join(1);
            } catch (InterruptedException ignored) {
            } finally {
                worker = null;
            }
        }

        ccid = null;

        AbCircleBluetoothTerminalManager manager = this.manager;
        // Only closes marked fromManager remove the connection from manager.connections and the
        // connected devices; holding the manager's lock makes both removals one step for other
        // code that locks it.
        if (fromManager) {
            synchronized (manager) {
                for (Iterator iterator = manager.connections.iterator(); iterator.hasNext(); ) {
                    // This class does not override equals, so this matches by identity.
                    if (((ReaderConnection) iterator.next()).equals(this)) {
                        iterator.remove();
                    }
                }

                manager.removeConnectedDevice(this.device);
            }
        }
        // Last, as close() may run on the scheduler's own thread (the AUTH timeout)
        scheduler.shutdownNow();
    }

    public void connect(BluetoothDevice device) {
        if (device != null) {
            // The Session connects by device address and passes incoming frames to its
            // responseHandler.
            transport = new Session(device.getAddress(), context);
            transport.responseHandler = new FrameDispatcher(this);

            // Give up when authentication has not completed within 10 seconds
            timeoutTask = scheduler.schedule(this::disconnect, 10000, TimeUnit.MILLISECONDS);
        } else {
            throw new IllegalArgumentException("Bluetooth device is null");
        }
    }

    public void handleAuthResponse(byte[] payload) {
        // Accepts only a reply that starts with step 1 and whose bytes 1 to 16 echo the local
        // nonce; bytes 17 to 32 carry the reader's nonce.
        if (payload[0] != 1 || !Arrays.equals(localNonce, Arrays.copyOfRange(payload, 1, 17))) return;

        System.arraycopy(payload, 17, remoteNonce, 0, 16);
        // AUTH 2 mirrors AUTH 1's layout: step marker 2 followed by the reader's 16-byte nonce.
        byte[] payload82 = new byte[1 + 16];
        payload82[0] = 2;
        System.arraycopy(remoteNonce, 0, payload82, 1, 16);
        Util.printLog("Bluetooth_term", "AUTH 2");
        transport.encoder.send(4, 0x51, 0, 0, 0, 0, 0, payload82, true);
    }
}
