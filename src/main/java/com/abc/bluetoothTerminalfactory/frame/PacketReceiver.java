/*
 * Reassembles frames from bytes that the GATT layer delivers in arbitrary pieces, then routes
 * them. Each byte goes into the session's txFifo. Once a 5-byte header and its declared data
 * length are present, an XOR checksum is checked and the frame is drained and parsed. ACK frames
 * clear the buffer, NAK frames may resend the queued frame, and every other frame updates the
 * sequence and goes to the FrameDispatcher chosen by the terminal connection state. Until the
 * session has a responseHandler, incoming bytes are dropped unprocessed.
 */
package com.abc.bluetoothTerminalfactory.frame;

import com.abc.bluetoothTerminalfactory.Util;
import com.abc.bluetoothTerminalfactory.atr.FrameDispatcher;

public final class PacketReceiver {
    public final Session session;

    public PacketReceiver(final Session session) {
        this.session = session;
    }

    /**
     * inBuffer may hold part of a frame, one frame or several. The check runs after every byte, so
     * each frame is handled as soon as its last byte arrives, and any leftover bytes wait for
     * more.
     */
    public final void receive(final byte[] inBuffer) {
        if (session.responseHandler == null) {
            return;
        }
        for (final byte bytes : inBuffer) {
            // session.encoder.session is this same Session, because Session passes itself to both
            // the encoder and this receiver. This buffer is therefore the session's receive FIFO,
            // not the GATT transmit queue.
            session
                    .encoder
                    .session
                    .txFifo
                    .bytes
                    .add(Byte.valueOf(bytes));
            // I got a byte, what is my size?
            boolean checkSumPresent = false;
            // Both flags are reset for every byte, so a frame is handled only on the byte that
            // completes it.
            boolean packetCheckSum = false;
            // Do I have enough bytes to start checking?
            int messageSize;
            int bytesInFIFO = session
                    .encoder
                    .session
                    .txFifo
                    .bytes.size();
            // The header holds type, data length low byte, data length high byte and channel; the
            // checksum follows the data.
            if (bytesInFIFO >= 5) {
                messageSize = session
                        .encoder
                        .session
                        .txFifo
                        .byteAt(1) & 0xFF |
                        (session
                                .encoder
                                .session
                                .txFifo
                                .byteAt(2) & 0xff) << 8;
                session
                        .encoder
                        .session
                        .txFifo
                        .byteAt(3);
                // Once, I am here... My packet is ready once I have messageSize + 5 bytes in my FIFO
                if (bytesInFIFO >= (messageSize + 5)) {
                    // A frame with 16 data bytes is complete at 21 bytes. The XOR runs over bytes
                    // 0 to 19 (header and data) and must equal byte 20.
                    byte myCheckSum = (byte)0;
                    for (int index = 0; index < messageSize + 4; index++) {
                        myCheckSum ^= session
                                .encoder
                                .session
                                .txFifo
                                .byteAt(index);
                    }
                    // Jag räknade ut en checksumma
                    // Vad var i mitt paket?
                    checkSumPresent = true;
                    packetCheckSum = myCheckSum == session
                            .encoder
                            .session
                            .txFifo
                            .byteAt(messageSize + 4);
                    // A mismatch discards the whole buffer, including any bytes already received
                    // for a following frame. The next byte to arrive is then read as the start of
                    // a new header.
                    if (!packetCheckSum) {
                        Util.printLog(
                                "Bluetooth_conn",
                                "Bad Checksum"
                        );
                        // Throw away the bytes in the queue
                        byte[] junk = session
                                .encoder
                                .session
                                .txFifo.
                                drain(session
                                        .encoder
                                        .session
                                        .txFifo
                                        .bytes
                                        .size());
                        Util.printLog(
                                "Bluetooth_conn",
                                "Data in FIFO " + Util.bytesToHexString(junk)
                        );
                    }

                }
            }
            // Jag kanske har en paket!
            if (checkSumPresent && packetCheckSum) {
                // This is the same length as messageSize. Draining the header, data and checksum
                // leaves any following frame's bytes at the front of the buffer.
                int increaseLength = session
                        .encoder
                        .session
                        .txFifo
                        .byteAt(1) & 0xFF
                        | (session
                        .encoder
                        .session
                        .txFifo
                        .byteAt(2) & 0xFF) << 8;
                byte[] packetData = session
                        .encoder
                        .session
                        .txFifo
                        .drain(5 + increaseLength);
                Util.printLog(
                        "Bluetooth_conn",
                        "RX_RAW: " + Util.bytesToHexString(packetData)
                );
                final Frame frame = new Frame(packetData);
                // Type 10 is handled as an ACK and type 11 as a NAK; every other type is
                // delivered.
                if (frame.type != 10) {
                    if (frame.type == 11) {
                        Util.printLog("Bluetooth_conn", "onNewByte: NAK");
                        final FrameQueue frameQueue = session.encoder.frameQueue;
                        // NAK data is decrypted with the session cipher and parsed as a Packet.
                        // Malformed content throws IllegalArgumentException from the Packet
                        // constructor; that call sits outside the try below, so the exception
                        // leaves receive.
                        final Packet nakPacket = new Packet(
                                session.cipher.decrypt(frame.data));
                        Util.printLog(
                                "Bluetooth_conn",
                                String.format("NAK CCID:%02X,%02X,%02X,%s",
                                        nakPacket.command,
                                        nakPacket.status,
                                        nakPacket.sequence,
                                        Util.bytesToHexString(nakPacket.payload))
                        );
                        final int nakStatus = nakPacket.status;
                        // Status 252 asks for a resend. The queued frame is resent up to three
                        // times, each time with the sequence taken from the NAK's channel. The
                        // fourth such NAK drops the queued frame and resets the count.
                        if (nakStatus == 252) {
                            if (frameQueue.retryCount < 3) {
                                Util.printLog(
                                        "Bluetooth_conn",
                                        String.format("nakReceived - frameSequence [0x%02X] -> 0x%02X",
                                                session.sequence, frame.channel)
                                );
                                frameQueue.retryCount++;
                                session.sequence = frame.channel;
                                // frames holds only the last frame sent, because FrameQueue.send
                                // clears it. The channel changes here, so the checksum is
                                // recomputed before the frame is serialized again.
                                final Frame first = (Frame) frameQueue.frames.getFirst();
                                first.channel = session.sequence;
                                first.updateChecksum();
                                // Passing false keeps retryCount, and continue skips the dispatch
                                // below for this NAK.
                                frameQueue.send(first, false);
                                continue;
                            }
                            Util.printLog("Bluetooth_conn", "nakReceived -> giving up");
                            frameQueue.frames.clear();
                            frameQueue.retryCount = 0;
                        } else if (nakStatus == 248) {
                            // Status 248 drops the queued frame without resending it.
                            frameQueue.frames.clear();
                            frameQueue.retryCount = 0;
                        }
                        // A NAK that was not resent, whatever its status, is then treated like a
                        // data frame and dispatched.
                        Util.printLog("Bluetooth_conn", "onNewByte: NAK --> fall trough");
                    }
                    // Put this data in our output buffer
                    session
                            .encoder
                            .outputBuffer
                            .write(frame.data,  0, frame.length);
                    // Convert the output buffer to byte
                    frame.data = session
                            .encoder
                            .outputBuffer
                            .toByteArray();
                    // Resetting empties the shared buffer for the next frame. The frame keeps its
                    // own copy of its first frame.length data bytes, and its length then matches
                    // the array.
                    session
                            .encoder
                            .outputBuffer
                            .reset();
                    frame.length = frame.data.length;
                    // Frames other than type 5 advance the sequence
                    if (frame.type != 5) {
                        final Session frameSession = session.encoder.session;
                        // Wraps within 0 to 127, so 127 is followed by 0.
                        frameSession.sequence = (frameSession.sequence + 1) % 128;
                    }
                    final FrameDispatcher dispatcher = session.encoder.session.responseHandler;
                    try {
                        // Dispatch by the current state of the terminal
                        final int state = dispatcher.connection.state;
                        // State 0 throws a NullPointerException, which the catch below does not
                        // take. It leaves receive and stops processing of the rest of inBuffer.
                        if (state == 0) {
                            throw new NullPointerException();
                        }
                        // States 1 to 4 map to the descriptor, auth response, auth complete and
                        // ordinary frame handlers; any other state drops the frame without a
                        // trace.
                        switch (state - 1) {
                            case 0:
                                dispatcher.handleDescriptorFrame(frame);
                                break;
                            case 1:
                                dispatcher.handleAuthResponse(frame);
                                break;
                            case 2:
                                dispatcher.handleAuthComplete(frame);
                                break;
                            case 3:
                                dispatcher.handleFrame(frame);
                                break;
                            default:
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                        // When a handler rejects a frame with IllegalArgumentException, the
                        // terminal connection is closed with true.
                        dispatcher.connection.close(true);
                    }
                } else {
                    Util.printLog(
                            "Bluetooth_conn",
                            "onNewByte: ACK"
                    );
                    // An ACK empties the receive buffer. The acknowledged frame stays in the
                    // FrameQueue's list until the next send replaces it.
                    session.txFifo.bytes.clear();
                }
            }
        }
    }
}
