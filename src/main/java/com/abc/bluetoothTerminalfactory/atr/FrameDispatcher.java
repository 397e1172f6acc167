package com.abc.bluetoothTerminalfactory.atr;

import com.abc.bluetoothTerminalfactory.AbCircleBluetoothTerminalManager;
import com.abc.bluetoothTerminalfactory.AbCircleCardTerminalBluetooth;
import com.abc.bluetoothTerminalfactory.Util;
import com.abc.bluetoothTerminalfactory.transport.CcidMessage;
import com.abc.bluetoothTerminalfactory.transport.Frame;

import java.security.SecureRandom;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public final class FrameDispatcher {

    public final ReaderConnection connection;

    public FrameDispatcher(ReaderConnection connection) {
        this.connection = connection;
    }

    public void handleDescriptorFrame(Frame frame) {
        if (frame.type == 3) {
            CcidMessage descriptor = new CcidMessage(frame.payload);
            if (descriptor.messageType == 112) {
                Util.printLog("Bluetooth_term", "USB descriptor: " + Util.bytesToHexString(descriptor.data));
                connection.usbDescriptor = new TimingInfo(descriptor.data);

                int deviceSignature = (connection.usbDescriptor.vendorId << 16 | connection.usbDescriptor.productId);
                for (CcidSetup setup : (List<CcidSetup>) AbCircleBluetoothTerminalManager.supportedReaders) {
                    if (setup.length == deviceSignature) {
                        // Load the reader's keys; a key set on the manager replaces the default one
                        connection.transport.cipher.maskKey = new SecretKeySpec(setup.mask, "AES");
                        connection.transport.cipher.authKey = new SecretKeySpec(setup.defaultValue, "AES");
                        byte[] key = connection.manager.customReaderKey;
                        if (key != null) {
                            connection.transport.cipher.authKey = new SecretKeySpec(key, "AES");
                        }

                        // Request CCID descriptor
                        Util.printLog("Bluetooth_term", "Get CCID descriptor");
                        connection.transport.sender.send(3, 0x53, 0, 0, 0, 0, 0, new byte[0], false);
                        return;
                    }
                }

                Util.printLog("Bluetooth_term", "Reader Unsupported");
                connection.close(true);
                return;
            } else if (descriptor.messageType == 115) {
                Util.printLog("Bluetooth_term", "CCID descriptor: " +
                        Util.bytesToHexString(descriptor.data));

                connection.ccidDescriptor = new CardInfo(descriptor.data);

                // AUTH
                new SecureRandom().nextBytes(connection.localNonce);

                byte[] nonce = new byte[17];
                nonce[0] = 1;
                System.arraycopy(connection.localNonce, 0, nonce, 1, 16);

                Util.printLog("Bluetooth_term", "AUTH 1");
                connection.transport.sender.send(4, 0x51, 0, 0, 0, 0, 0, nonce, true);
                connection.state = 2;
            }
        }
    }

    public void handleAuthResponse(Frame frame) {
        try {
            if (frame.type == 4) {
                CcidMessage auth = new CcidMessage(connection.transport.cipher.decrypt(frame.payload));
                if (auth.messageType == 113) {
                    byte[] challenge = auth.data;
                    connection.handleAuthResponse(challenge);
                    connection.state = 3;
                }
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    public void handleAuthComplete(Frame frame) {
        if (frame.type != 4) return;

        CcidMessage authComplete = new CcidMessage(connection.transport.cipher.decrypt(frame.payload));
        if (authComplete.messageType != 113) return;

        byte[] authComplete72Payload = authComplete.data;
        if (authComplete72Payload[0] != 2 || authComplete72Payload[1] != 0) return;

        if (connection.timeoutTask != null) {
            connection.timeoutTask.cancel(true);
        }

        // Session key is the XOR of both nonces
        for (int i = 0; i < 16; ++i) {
            connection.sessionKey[i] = (byte) (connection.localNonce[i] ^ connection.remoteNonce[i]);
        }
        connection.transport.cipher.authenticated = true;
        connection.transport.cipher.sessionKey = new SecretKeySpec(connection.sessionKey, "AES");
        Util.printLog("Bluetooth_term", "AUTH complete");
        connection.state = 4;

        connection.worker = new Thread(this::runReaderLoop);
        connection.worker.start();
    }

    public void handleFrame(Frame frame) {
        CcidMessage deFrame = new CcidMessage(connection.transport.cipher.decrypt(frame.payload));
        Util.printLog("Bluetooth_term", String.format("RX:%02X,%02X,%02X,%s", frame.type, frame.sequence, frame.status, Util.bytesToHexString(deFrame.toBytes())));
        switch (frame.type) {
            case 0x05:
                if (connection.frameHandler != null) {
                    connection.frameHandler.ccidDevice.handleMessage(deFrame);
                }
                break;
            case 0x0B:
                Util.printLog("Bluetooth_term", "AuthComplete->NAK Frame received...");

            case 0x02:
                if (connection.frameHandler != null) {
                    connection.frameHandler.ccidDevice.responseQueue.offer(deFrame);
                }
                break;
        }
    }

    public void runReaderLoop() {

        connection.ccid = new CcidDevice(connection);
        Util.printLog("Bluetooth_term", "CCID Attached: " + connection.ccid.deviceName);

        for (int i=0; i<=connection.ccidDescriptor.maxSlotIndex; ++i) {
            AbCircleCardTerminalBluetooth t = new AbCircleCardTerminalBluetooth(connection.ccid, i);
            connection.terminals.add(t);
            Util.printLog("Bluetooth_term", "Terminal Attached: " + t.getName() + " [SLOT_STATE: " +
                    (t.ccidDevice.slotStatus[t.slotIndex] <= 1 ? "ICC_PRESENT" : "ICC_ABSENT") + "]");
        }

        // Keep alive
        while (!Thread.currentThread().isInterrupted()) {
        }

        Util.printLog("Bluetooth_term", "Bluetooth Disconnected");

        connection.terminals.clear();
        if (connection.ccid != null) {
            Util.printLog("Bluetooth_ccid", "queue offer - disconnect");
            connection.ccid.responseQueue.offer(new CcidMessage(0, 0, 0, 0, 0, 0, new byte[0]));
        }
    }

}
