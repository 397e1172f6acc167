/*
 * Turns a Packet into a Frame. The packet bytes are padded with random bytes up to a multiple of
 * 16, optionally encrypted with AES in CBC mode, and wrapped with the session's current sequence.
 * send builds the Packet from loose fields and passes the frame to the FrameQueue, which writes it
 * out over the session's GATT connection. outputBuffer is used by PacketReceiver to copy received
 * frame data.
 */
package com.abc.bluetoothTerminalfactory.frame;

import com.abc.bluetoothTerminalfactory.Util;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

public final class PacketEncoder {
    public final Session session;
    public final FrameQueue frameQueue;
    public final ByteArrayOutputStream outputBuffer;

    public PacketEncoder(final Session session) {
        this.session = session;
        this.frameQueue = new FrameQueue(this);
        this.outputBuffer = new ByteArrayOutputStream();
    }

    public final Frame buildFrame(final int type, final Packet dataBlock, final boolean encrypted) {
            byte[] bytes = dataBlock.toBytes();
            // Rounds up to the next multiple of 16, the AES block size, because NoPadding accepts
            // only whole blocks: a 13-byte packet gives 16 bytes with 3 padding bytes, and a
            // 32-byte packet stays 32 with none.
            int uiAlignedLength = bytes.length + 15 >> 4 << 4;
            int uiPaddingBytes = uiAlignedLength - bytes.length;
            bytes = Arrays.copyOf(bytes, uiAlignedLength);
            byte[] paddingBytes = new byte[uiPaddingBytes];
            (new SecureRandom()).nextBytes(paddingBytes);
            System.arraycopy(paddingBytes, 0, bytes, uiAlignedLength - uiPaddingBytes, paddingBytes.length);
            byte[] payload;
            Object[] msg;
            if (encrypted) {
                // The shared cipher state stays locked while its cipher field is replaced,
                // initialised and used, so concurrent builds never use a half-initialised Cipher.
                // The session key applies once authenticated is set, and the auth key before that.
                final CipherState cipherState = this.session.cipher;
                synchronized (cipherState) {
                    try {
                        final Cipher instance = Cipher.getInstance("AES/CBC/NoPadding");
                        cipherState.cipher = instance;
                        instance.init(Cipher.ENCRYPT_MODE,
                                cipherState.authenticated ? cipherState.sessionKey : cipherState.authKey,
                                cipherState.iv);
                        payload = cipherState.cipher.doFinal(bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // No frame is sent that the reader cannot read
                        throw new IllegalArgumentException("Cannot encrypt", e);
                    }
                }
            } else {
                // Unencrypted frames still carry the random padding bytes.
                payload = Arrays.copyOf(bytes, bytes.length);
            }
            // The frame is stamped with session.sequence as it stands now; PacketReceiver advances
            // the sequence when replies arrive.
            Frame frame = new Frame(type, this.session.sequence, payload);
            Integer typeValue = Integer.valueOf(type);
            // The log shows the padded plaintext, not the encrypted payload.
            Object[] args = new Object[]{typeValue, Integer.valueOf(bytes.length), Integer.valueOf(this.session.sequence), Util.bytesToHexString(bytes)};
            msg = args;
            Util.printLog(
                    "Bluetooth_conn",
                    String.format("TX:%02X,%02X,%02X,%s", msg)
            );
            return frame;
    }

    /**
     * Synchronized so that concurrent callers cannot interleave encoding and queueing.
     */
    public final synchronized void send(int frameId, int command, int slot, int sequence, final int parameter, final int status, final int flags, byte[] payload, boolean encrypted) {
        if (payload == null) {
            payload = new byte[0];
        }

        // Only frame id 2 carries the caller's sequence in the packet; every other frame id sends
        // 0.
        if (frameId != 2) {
            sequence = 0;
        }
        final Packet paket = new Packet(command, slot, sequence, parameter, status, flags, payload);
        final Frame frame = buildFrame(frameId, paket, encrypted);

        // true marks a new frame, so the count of NAK resends starts over.
        this.frameQueue.send(frame, true);
    }
}
