/*
 * Serializes one outgoing frame and keeps it as the only entry of frames, so a NAK handler can
 * later change its channel and send it again. The wire layout is type, length low byte, length
 * high byte, channel, the data, then the checksum. The bytes are appended to the GATT connection's
 * transmit queue, and writeNextChunk starts or continues the chunked write. New frames reset
 * retryCount; resends leave it alone.
 */
package com.abc.bluetoothTerminalfactory.frame;

import com.abc.bluetoothTerminalfactory.Util;

import java.util.LinkedList;

public final class FrameQueue {
    public final PacketEncoder encoder;
    public final LinkedList frames;
    public int retryCount;

    public FrameQueue(final PacketEncoder encoder) {
        this.encoder = encoder;
        this.frames = new LinkedList();
        this.retryCount = 0;
    }

    public final void send(final Frame frame, final boolean isNew) {
        if (isNew == true) {
            this.retryCount = 0;
        }
        // Clearing first keeps only the latest frame, which is the one a NAK resend reads back
        // with getFirst.
        this.frames.clear();
        this.frames.add(frame);
        Frame resultFrame;
        if (0 != this.frames.size()) {
            resultFrame = (Frame) this.frames.getFirst();
            // Five bytes of framing surround the data, four before it and the checksum after; 16
            // data bytes give a 21-byte array.
            final byte[] bytes = new byte[resultFrame.length + 5];
            bytes[0] = (byte)(resultFrame.type & 0xFF);
            bytes[1] = (byte)(resultFrame.length & 0xFF);
            bytes[2] = (byte)(resultFrame.length >> 8 & 0xFF);
            bytes[3] = (byte)(resultFrame.channel & 0xFF);
            System.arraycopy(resultFrame.data, 0, bytes, 4, resultFrame.data.length);
            bytes[4 + resultFrame.data.length] = resultFrame.checksum;

            if (this.encoder.session.connection != null) {
                Util.printLog(
                        "Bluetooth_conn",
                        "TX_RAW: " + Util.bytesToHexString(bytes)
                );
                for (int index = 0; index < bytes.length; index++) {
                    this.encoder.session.connection.txFifo.bytes.add(Byte.valueOf(bytes[index]));
                }
                this.encoder.session.connection.writeNextChunk();
            }
        }
    }
}
