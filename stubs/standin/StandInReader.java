/*
 * Plays the reader's side of the link on Robolectric's shadow GATT, from the advertised scan
 * result to the answers sent back as notifications. The constructor registers the scan result and
 * a connection interceptor. onConnect then builds the service and wraps the app's GATT callback,
 * so each write to TX is copied and queued on the single radio thread. There, receive joins the
 * chunks into length-prefixed frames and checks their XOR byte, and onFrame checks the frame
 * sequence before dispatching. Type 3 frames get the descriptors in plain form, type 4 runs AUTH
 * under the model key, and type 2 carries CCID under the session key. CCID commands and slot
 * notifications get no answer until AUTH has set that session key, and send splits every reply
 * into notifications of at most 20 bytes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the Bluetooth LE smart-card reader device, for Robolectric: not the real reader.
 * It speaks the reader's side of the library's protocol (frames, AES, descriptors, AUTH, CCID)
 * over Robolectric's shadow GATT, with one card per slot that answers each APDU with its data
 * followed by 90 00. All answers are sent from its own radio thread, as a device would.
 */
public final class StandInReader {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int NAK_RESEND = 252, NAK_OUT_OF_SEQUENCE = 248;

    public final BluetoothDevice device;
    private final int vendorId, productId;
    private final SecretKeySpec modelKey;
    // Settings a test may change before the reader connects
    public int maxSlotIndex = 0;
    public int defaultClockKhz = 4000;
    public int maxDataRate = 344086;
    public boolean extendedApdu = false;
    public int maxMessageLength = 271;
    public boolean answersAuth = true;
    // The next frames answered with NAK 252, as over a noisy link
    public volatile int noisyFrames = 0;
    // The MTU answer waits for answerMtu(), and the link refuses writes until then, as a busy one
    public boolean holdsMtu = false;
    private Runnable heldMtu;

    private final byte[][] cards = new byte[8][];
    private final boolean[] powered = new boolean[8];
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private ByteArrayOutputStream input;
    private int expectedSequence, lastCcidSequence;
    private byte[] localNonce, remoteNonce;
    private SecretKeySpec sessionKey;
    private ByteArrayOutputStream chainedCommand;
    private byte[] pendingAnswer;

    /** Puts the reader in range of the adapter's LE scanner, advertising its name. */
    public StandInReader(BluetoothAdapter adapter, String address, String name, int rssi,
                         int vendorId, int productId, byte[] modelKey) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.modelKey = new SecretKeySpec(modelKey, "AES");
        device = adapter.getRemoteDevice(address);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[5 + nameBytes.length];
        adv[0] = 2;
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = (byte) (nameBytes.length + 1);
        adv[4] = 0x09;
        System.arraycopy(nameBytes, 0, adv, 5, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, 0));
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public void answerMtu() {
        radio.execute(heldMtu);
    }

    public void insertCard(int slot, byte[] atr) {
        radio.execute(() -> {
            cards[slot] = atr;
            notifySlot(slot);
        });
    }

    public void removeCard(int slot) {
        radio.execute(() -> {
            cards[slot] = null;
            powered[slot] = false;
            notifySlot(slot);
        });
    }

    private void onConnect(BluetoothGatt connecting) {
        gatt = connecting;
        input = new ByteArrayOutputStream();
        expectedSequence = 0;
        lastCcidSequence = -1;
        sessionKey = null;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        ShadowBluetoothGatt shadow = shadowOf(connecting);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                if (!holdsMtu) {
                    app.onMtuChanged(g, mtu, status);
                    return;
                }
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                heldMtu = () -> {
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    app.onMtuChanged(g, mtu, status);
                };
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue().clone();
                radio.execute(() -> receive(chunk));
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // Reported once connectGatt has returned, as the Bluetooth stack does
        new Handler(Looper.getMainLooper()).post(() ->
                app.onConnectionStateChange(connecting, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private void receive(byte[] chunk) {
        input.write(chunk, 0, chunk.length);
        byte[] buf = input.toByteArray();
        while (buf.length >= 5) {
            int length = (buf[1] & 0xFF) | (buf[2] & 0xFF) << 8;
            if (buf.length < length + 5) {
                break;
            }
            byte[] frame = Arrays.copyOf(buf, length + 5);
            buf = Arrays.copyOfRange(buf, length + 5, buf.length);
            if (xor(frame, length + 4) != frame[length + 4]) {
                nak(NAK_RESEND, 0, 0, expectedSequence);
                buf = new byte[0];
                break;
            }
            onFrame(frame[0], frame[3], Arrays.copyOfRange(frame, 4, length + 4));
        }
        input.reset();
        input.write(buf, 0, buf.length);
    }

    private void onFrame(int type, int sequence, byte[] data) {
        if (noisyFrames > 0 || sequence != expectedSequence) {
            if (noisyFrames > 0) {
                noisyFrames--;
            }
            nak(NAK_RESEND, 0, 0, expectedSequence);
            return;
        }
        expectedSequence = (sequence + 1) % 128;
        if (type == 3) {
            int command = data[0] & 0xFF;
            if (command == 0x50) {
                send(3, sequence, packet(0x70, 0, 0, 0, 0, 0, usbDescriptor()), null);
            } else if (command == 0x53) {
                send(3, sequence, packet(0x73, 0, 0, 0, 0, 0, ccidDescriptor()), null);
            }
        } else if (type == 4 && answersAuth) {
            byte[] p = aes(Cipher.DECRYPT_MODE, modelKey, data);
            byte[] body = body(p);
            if ((p[0] & 0xFF) != 0x51 || body == null) {
                return;
            }
            if (body.length == 17 && body[0] == 1) {
                localNonce = Arrays.copyOfRange(body, 1, 17);
                remoteNonce = new byte[16];
                random.nextBytes(remoteNonce);
                byte[] answer = new byte[33];
                answer[0] = 1;
                System.arraycopy(localNonce, 0, answer, 1, 16);
                System.arraycopy(remoteNonce, 0, answer, 17, 16);
                send(4, sequence, packet(0x71, 0, 0, 0, 0, 0, answer), modelKey);
            } else if (body.length == 17 && body[0] == 2 && remoteNonce != null
                    && Arrays.equals(remoteNonce, Arrays.copyOfRange(body, 1, 17))) {
                send(4, sequence, packet(0x71, 0, 0, 0, 0, 0, new byte[]{2, 0}), modelKey);
                byte[] key = new byte[16];
                for (int i = 0; i < 16; i++) {
                    key[i] = (byte) (localNonce[i] ^ remoteNonce[i]);
                }
                sessionKey = new SecretKeySpec(key, "AES");
            }
        } else if (type == 2 && sessionKey != null) {
            byte[] p = aes(Cipher.DECRYPT_MODE, sessionKey, data);
            int ccidSequence = p[6] & 0xFF;
            if (ccidSequence == lastCcidSequence) {
                nak(NAK_OUT_OF_SEQUENCE, p[5], ccidSequence, sequence);
                return;
            }
            lastCcidSequence = ccidSequence;
            onCcid(sequence, p[0] & 0xFF, p[5], ccidSequence, p[7] & 0xFF, p[8] & 0xFF, body(p));
        }
    }

    private void onCcid(int frameSequence, int command, int slot, int seq, int b7, int b8, byte[] data) {
        byte[] card = cards[slot];
        int present = card == null ? 2 : powered[slot] ? 0 : 1;
        byte[] reply;
        switch (command) {
            case 0x62: // IccPowerOn
                if (card == null) {
                    reply = packet(0x80, slot, seq, 0x40 | 2, 0xFE, 0, new byte[0]);
                } else {
                    powered[slot] = true;
                    reply = packet(0x80, slot, seq, 0, 0, 0, card);
                }
                break;
            case 0x63: // IccPowerOff
                powered[slot] = false;
                reply = packet(0x81, slot, seq, card == null ? 2 : 1, 0, 0, new byte[0]);
                break;
            case 0x65: // GetSlotStatus
                reply = packet(0x81, slot, seq, present, 0, 0, new byte[0]);
                break;
            case 0x61: // SetParameters: the protocol asked for
                reply = packet(0x82, slot, seq, present, 0, b7, data);
                break;
            case 0x6B: // Escape: 90 00 to the ACK request, else the data back and 90 00
                boolean ackRequest = data.length == 6 && (data[0] & 0xFF) == 0xFF && (data[2] & 0xFF) == 0x8E;
                reply = packet(0x83, slot, seq, present, 0, 0, ackRequest ? new byte[]{(byte) 0x90, 0} : withSw(data));
                break;
            case 0x6F: // XfrBlock
                reply = transfer(slot, seq, present, b8, data);
                break;
            default:
                reply = packet(command, slot, seq, 0x40 | present, 0, 0, new byte[0]);
        }
        send(2, frameSequence, reply, sessionKey);
    }

    private byte[] transfer(int slot, int seq, int present, int level, byte[] data) {
        if (present != 0) {
            return packet(0x80, slot, seq, 0x40 | present, 0xFE, 0, new byte[0]);
        }
        if (extendedApdu) {
            if (level == 0x01) {
                chainedCommand = new ByteArrayOutputStream();
            }
            if (level == 0x01 || level == 0x03 || level == 0x02) {
                chainedCommand.write(data, 0, data.length);
                if (level != 0x02) {
                    return packet(0x80, slot, seq, 0, 0, 0x10, new byte[0]);
                }
                data = chainedCommand.toByteArray();
            }
            if (level != 0x10) {
                pendingAnswer = withSw(apduData(data));
            }
            int block = maxMessageLength - 10;
            byte[] part = Arrays.copyOf(pendingAnswer, Math.min(block, pendingAnswer.length));
            boolean first = level != 0x10;
            pendingAnswer = Arrays.copyOfRange(pendingAnswer, part.length, pendingAnswer.length);
            int chain = pendingAnswer.length == 0 ? (first ? 0x00 : 0x02) : (first ? 0x01 : 0x03);
            return packet(0x80, slot, seq, 0, 0, chain, part);
        }
        return packet(0x80, slot, seq, 0, 0, 0, withSw(apduData(data)));
    }

    // The data field of a short or extended command APDU
    private static byte[] apduData(byte[] apdu) {
        if (apdu.length <= 5) {
            return new byte[0];
        }
        if (apdu[4] != 0) {
            return Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        }
        if (apdu.length <= 7) {
            return new byte[0];
        }
        return Arrays.copyOfRange(apdu, 7, 7 + ((apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF)));
    }

    private static byte[] withSw(byte[] data) {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }

    private void notifySlot(int slot) {
        if (sessionKey != null) {
            send(5, 0, packet(0x50, slot, 0, 0, 0, 0, new byte[]{(byte) (cards[slot] == null ? 0 : 1)}), sessionKey);
        }
    }

    private void nak(int status, int slot, int ccidSequence, int frameSequence) {
        send(11, frameSequence, packet(0, slot, ccidSequence, 0, status, 0, new byte[0]),
                sessionKey != null ? sessionKey : modelKey);
    }

    private byte[] usbDescriptor() {
        return new byte[]{18, 1, 0x00, 0x02, 0, 0, 0, 64, (byte) vendorId, (byte) (vendorId >> 8),
                (byte) productId, (byte) (productId >> 8), 0, 1, 1, 2, 3, 1};
    }

    private byte[] ccidDescriptor() {
        byte[] d = new byte[54];
        d[0] = 54;
        d[1] = 0x21;
        d[4] = (byte) maxSlotIndex;
        d[5] = 0x07;
        putInt(d, 6, 0x03);
        putInt(d, 10, defaultClockKhz);
        putInt(d, 14, defaultClockKhz);
        putInt(d, 19, 10752);
        putInt(d, 23, maxDataRate);
        putInt(d, 40, extendedApdu ? 0x00040000 : 0x00020000);
        putInt(d, 44, maxMessageLength);
        d[53] = 1;
        return d;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    // CCID header and data, padded with random bytes to a multiple of 16
    private byte[] packet(int command, int slot, int seq, int b7, int b8, int b9, byte[] data) {
        byte[] p = new byte[(10 + data.length + 15) / 16 * 16];
        random.nextBytes(p);
        p[0] = (byte) command;
        putInt(p, 1, data.length);
        p[5] = (byte) slot;
        p[6] = (byte) seq;
        p[7] = (byte) b7;
        p[8] = (byte) b8;
        p[9] = (byte) b9;
        System.arraycopy(data, 0, p, 10, data.length);
        return p;
    }

    // The data of a CCID packet, or null when its length does not fit (a packet under another key)
    private static byte[] body(byte[] p) {
        int length = (p[1] & 0xFF) | (p[2] & 0xFF) << 8 | (p[3] & 0xFF) << 16 | (p[4] & 0xFF) << 24;
        return length < 0 || 10 + length > p.length ? null : Arrays.copyOfRange(p, 10, 10 + length);
    }

    private void send(int type, int sequence, byte[] packet, SecretKeySpec key) {
        byte[] data = key == null ? packet : aes(Cipher.ENCRYPT_MODE, key, packet);
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) type;
        frame[1] = (byte) data.length;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) (sequence & 0x7F);
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        for (int i = 0; i < frame.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            rx.setValue(chunk);
            app.onCharacteristicChanged(gatt, rx, chunk);
        }
    }

    private static byte xor(byte[] b, int count) {
        byte x = 0;
        for (int i = 0; i < count; i++) {
            x ^= b[i];
        }
        return x;
    }

    private static byte[] aes(int mode, SecretKeySpec key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
