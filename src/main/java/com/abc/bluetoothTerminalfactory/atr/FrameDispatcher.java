/*
 * Runs a reader connection's handshake and then routes its traffic. handleDescriptorFrame reads
 * the USB descriptor, selects keys, requests the CCID descriptor and sends AUTH 1.
 * handleAuthResponse passes the reader's reply to ReaderConnection, which sends AUTH 2, and
 * handleAuthComplete derives the session key and starts the worker thread. After that, handleFrame
 * decrypts the data frames. All of these read and write the same shared ReaderConnection, moving
 * its state from 2 to 4.
 */
package com.abc.bluetoothTerminalfactory.atr;

import com.abc.bluetoothTerminalfactory.AbCircleBluetoothTerminalManager;
import com.abc.bluetoothTerminalfactory.AbCircleCardTerminalBluetooth;
import com.abc.bluetoothTerminalfactory.Util;
import com.abc.bluetoothTerminalfactory.frame.Frame;
import com.abc.bluetoothTerminalfactory.frame.Packet;

import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

public final class FrameDispatcher {

    public final ReaderConnection connection;

    public FrameDispatcher(ReaderConnection connection) {
        this.connection = connection;
    }

    public void handleDescriptorFrame(Frame frame) {
        // Only type-3 frames are descriptor replies; anything else is ignored here.
        if (frame.type == 3) {
            Packet descriptor = new Packet(frame.data);
            if (descriptor.command == 0x70) {
                Util.printLog("Bluetooth_term", "USB descriptor: " + Util.bytesToHexString(descriptor.payload));
                connection.usbDescriptor = new TimingInfo(descriptor.payload);

                // The vendor ID goes in the high 16 bits and the product ID in the low 16 bits.
                // For example, vendor 0x1234 and product 0x5678 give 0x12345678, which is compared
                // with each supported setup's signature.
                int deviceSignature = (connection.usbDescriptor.vendorId << 16 | connection.usbDescriptor.productId);
                for (CcidSetup setup : AbCircleBluetoothTerminalManager.supportedReaders) {
                    if (setup.signature == deviceSignature) {
                        // Load the reader's keys; a key set on the manager replaces the default one
                        connection.transport.cipher.maskKey = new SecretKeySpec(setup.mask, "AES");
                        connection.transport.cipher.authKey = new SecretKeySpec(setup.modelKey, "AES");
                        byte[] key = connection.manager.customReaderKey;
                        if (key != null) {
                            connection.transport.cipher.authKey = new SecretKeySpec(key, "AES");
                        }

                        // Request CCID descriptor
                        Util.printLog("Bluetooth_term", "Get CCID descriptor");
                        // Sends a type-3 request with command 0x53 and an empty payload, with the
                        // last flag false, unlike the AUTH sends. The reply comes back as command
                        // 0x73 below.
                        connection.transport.encoder.send(3, 0x53, 0, 0, 0, 0, 0, new byte[0], false);
                        return;
                    }
                }

                // No supported setup matched the signature, so the connection closes and removes
                // itself from the manager.
                Util.printLog("Bluetooth_term", "Reader Unsupported");
                connection.close(true);
                return;
            } else if (descriptor.command == 0x73) {
                Util.printLog("Bluetooth_term", "CCID descriptor: " +
                        Util.bytesToHexString(descriptor.payload));

                connection.ccidDescriptor = new CardInfo(descriptor.payload);

                // AUTH
                new SecureRandom().nextBytes(connection.localNonce);

                // The AUTH 1 payload is 17 bytes: step marker 1 followed by the 16-byte local
                // nonce, which the reader must echo back.
                byte[] nonce = new byte[17];
                nonce[0] = 1;
                System.arraycopy(connection.localNonce, 0, nonce, 1, 16);

                Util.printLog("Bluetooth_term", "AUTH 1");
                connection.transport.encoder.send(4, 0x51, 0, 0, 0, 0, 0, nonce, true);
                // State 2 means AUTH 1 was sent and the reader's reply is awaited.
                connection.state = 2;
            }
        }
    }

    public void handleAuthResponse(Frame frame) {
        try {
            if (frame.type == 4) {
                // AUTH replies are decrypted with the cipher's current keys before they are
                // parsed.
                Packet auth = new Packet(connection.transport.cipher.decrypt(frame.data));
                if (auth.command == 0x71) {
                    byte[] challenge = auth.payload;
                    connection.handleAuthResponse(challenge);
                    // State 3 is set after the call either way, because a nonce mismatch is
                    // signalled only by AUTH 2 not being sent.
                    connection.state = 3;
                }
            }
        } catch (IllegalArgumentException ex) {
            // A malformed reply is only logged, and the state stays at 2, so the pending 10-second
            // timeout can still close the connection.
            ex.printStackTrace();
        }
    }

    public void handleAuthComplete(Frame frame) {
        if (frame.type != 4) return;

        Packet authComplete = new Packet(connection.transport.cipher.decrypt(frame.data));
        if (authComplete.command != 0x71) return;

        byte[] authComplete72Payload = authComplete.payload;
        // Byte 0 must be 2 (the AUTH 2 step) and byte 1 must be 0; anything else leaves the
        // handshake pending.
        if (authComplete72Payload[0] != 2 || authComplete72Payload[1] != 0) return;

        // On success, the disconnect timeout scheduled in ReaderConnection.connect is cancelled.
        if (connection.timeoutTask != null) {
            connection.timeoutTask.cancel(true);
        }

        // Session key is the XOR of both nonces
        for (int i = 0; i < 16; ++i) {
            // For example, local byte 0x0F and remote byte 0xF0 give session byte 0xFF.
            connection.sessionKey[i] = (byte) (connection.localNonce[i] ^ connection.remoteNonce[i]);
        }
        connection.transport.cipher.authenticated = true;
        connection.transport.cipher.sessionKey = new SecretKeySpec(connection.sessionKey, "AES");
        Util.printLog("Bluetooth_term", "AUTH complete");
        connection.state = 4;

        // The worker builds the CCID device and terminals off the thread that delivers frames.
        connection.worker = new Thread(this::runReaderLoop);
        connection.worker.start();
    }

    public void handleFrame(Frame frame) {
        // Every data frame is decrypted first, and the frame type then decides where the packet
        // goes.
        Packet deFrame = new Packet(connection.transport.cipher.decrypt(frame.data));
        Util.printLog("Bluetooth_term", String.format("RX:%02X,%02X,%02X,%s", frame.type, frame.channel, frame.length, Util.bytesToHexString(deFrame.toBytes())));
        switch (frame.type) {
            // Type 5 updates the CCID device's slot status.
            case 0x05:
                if (connection.frameHandler != null) {
                    connection.frameHandler.ccidDevice.updateSlotStatus(deFrame);
                }
                break;
            // Type 0x0B has no break, so after logging it falls through and its packet is queued
            // like a type 0x02 response.
            case 0x0B:
                Util.printLog("Bluetooth_term", "AuthComplete->NAK Frame received...");

            case 0x02:
                if (connection.frameHandler != null) {
                    // The packet waits in the queue for the thread that expects a command reply;
                    // without a frameHandler it is dropped.
                    connection.frameHandler.ccidDevice.responseQueue.offer(deFrame);
                }
                break;
        }
    }

    public void runReaderLoop() {

        connection.ccid = new CcidDevice(connection);
        Util.printLog("Bluetooth_term", "CCID Attached: " + connection.ccid.deviceName);

        // Creates one terminal per slot from 0 to maxSlotIndex inclusive, so maxSlotIndex 1
        // creates two terminals.
        for (int i=0; i<=connection.ccidDescriptor.maxSlotIndex; ++i) {
            AbCircleCardTerminalBluetooth t = new AbCircleCardTerminalBluetooth(connection.ccid, i);
            connection.terminals.add(t);
            // Slot status values 0 and 1 are logged as ICC_PRESENT and higher values as
            // ICC_ABSENT.
            Util.printLog("Bluetooth_term", "Terminal Attached: " + t.getName() + " [SLOT_STATE: " +
                    (t.ccidDevice.slotStatus[t.slotIndex] <= 1 ? "ICC_PRESENT" : "ICC_ABSENT") + "]");
        }

        // Keep alive
        while (!Thread.currentThread().isInterrupted()) {
        }

        // Reached only after the worker is interrupted, as ReaderConnection.close does.
        Util.printLog("Bluetooth_term", "Bluetooth Disconnected");

        connection.terminals.clear();
        if (connection.ccid != null) {
            Util.printLog("Bluetooth_ccid", "queue offer - disconnect");
            // An empty packet wakes any thread blocked on the response queue, so it does not wait
            // forever after the disconnect.
            connection.ccid.responseQueue.offer(new Packet(0, 0, 0, 0, 0, 0, new byte[0]));
        }
    }

}
