/*
 * Tests the frame layer of a Session. It checks that an encrypted frame reads back under the model
 * key and then under the session key. It checks the queue's sending order when the TX
 * characteristic is missing, a write is refused and a write fails. It also checks that parsing
 * refuses a bad checksum. The wire helper rebuilds the bytes FrameQueue sends, so frames can be
 * parsed back or compared with what the GATT writes.
 */
package com.abc.bluetoothTerminalfactory.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import com.abc.bluetoothTerminalfactory.gatt.GattConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    private Session session;
    private final Packet sent = new Packet(0x6F, 1, 7, 0, 0x01, 0, new byte[]{0, (byte) 0xA4, 4, 0, 2, 0x3F, 0, 0x10});

    @Before
    public void openSession() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        session = new Session("00:11:22:33:44:01", app);
        // Only the model key is set; the session key comes later, in the test that needs it.
        session.cipher.authKey = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
    }

    // The frame as FrameQueue puts it on the wire
    private static byte[] wire(Frame frame) {
        // A four-byte header, then the data, then one checksum byte. The header is type, length
        // low byte, length high byte, channel, so a length of 0x0123 becomes 0x23, 0x01.
        byte[] bytes = new byte[frame.length + 5];
        bytes[0] = (byte) frame.type;
        bytes[1] = (byte) frame.length;
        bytes[2] = (byte) (frame.length >> 8);
        bytes[3] = (byte) frame.channel;
        System.arraycopy(frame.data, 0, bytes, 4, frame.length);
        bytes[frame.length + 4] = frame.checksum;
        return bytes;
    }

    private byte[] readBack(Frame frame) {
        // Goes through the wire form and the Frame parser, so the checksum is checked before the
        // data is decrypted and rebuilt as a Packet.
        return new Packet(session.cipher.decrypt(new Frame(wire(frame)).data)).toBytes();
    }

    @Test
    public void encryptedFrameReadsBackWithTheModelKeyThenTheSessionKey() {
        Frame underModelKey = session.encoder.buildFrame(2, sent, true);
        assertArrayEquals(sent.toBytes(), readBack(underModelKey));

        session.cipher.sessionKey = new SecretKeySpec("fedcba9876543210".getBytes(), "AES");
        session.cipher.authenticated = true;

        assertArrayEquals(sent.toBytes(), readBack(session.encoder.buildFrame(2, sent, true)));
        // Once authenticated, decrypt uses the session key, so the frame made under the model key
        // no longer reads back. No exception is thrown; the bytes just differ.
        assertFalse(Arrays.equals(sent.toBytes(), session.cipher.decrypt(underModelKey.data)));
    }

    @Test
    public void queuedFramesGoOutAfterAMissingServiceARefusedWriteAndAFailedOne() {
        GattConnection link = session.connection;
        ShadowBluetoothGatt gatt = shadowOf(link.bluetoothGatt);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        int[] failures = {0};
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Post-decrement: with failures at 1, only the next write is reported as failed
                // and its bytes are left out of written. Every write still reaches the
                // connection's own callback.
                if (failures[0]-- > 0) {
                    status = BluetoothGatt.GATT_FAILURE;
                } else {
                    written.write(c.getValue(), 0, c.getValue().length);
                }
                link.gattCallback.onCharacteristicWrite(g, c, status);
            }
        });
        Frame[] frames = new Frame[3];
        for (int i = 0; i < 3; i++) {
            frames[i] = session.encoder.buildFrame(3, sent, false);
        }

        // No service is discovered yet, so there is no TX characteristic and the frame has to wait
        // in the queue.
        session.encoder.frameQueue.send(frames[0], true);
        BluetoothGattService service = new BluetoothGattService(GattConnection.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattConnection.TX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        gatt.addDiscoverableService(service);
        link.bluetoothGatt.discoverServices();
        // A busy write is refused, so frames[1] also stays queued behind frames[0].
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        session.encoder.frameQueue.send(frames[1], true);
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Writes now go through, but the first callback reports failure, so the first chunk is
        // lost and the rest follow in order.
        failures[0] = 1;
        session.encoder.frameQueue.send(frames[2], true);

        // Everything but the failed first chunk, in order
        ByteArrayOutputStream queued = new ByteArrayOutputStream();
        for (Frame frame : frames) {
            queued.write(wire(frame), 0, frame.length + 5);
        }
        byte[] all = queued.toByteArray();
        // The first maxPayload bytes are the failed first chunk. Everything after them matches the
        // three frames in queue order.
        assertArrayEquals(Arrays.copyOfRange(all, link.maxPayload, all.length), written.toByteArray());
    }

    @Test
    public void frameWithAWrongChecksumIsRefused() {
        byte[] bytes = wire(session.encoder.buildFrame(3, sent, false));
        // Flipping the lowest bit of the checksum byte is enough for the parser to refuse the
        // frame.
        bytes[bytes.length - 1] ^= 0x01;

        assertThrows(IllegalArgumentException.class, () -> new Frame(bytes));
    }
}
