/*
 * Holds one command block with a 10-byte header: command, a four-byte little-endian payload
 * length, slot, sequence, parameter, status and flags, followed by the payload. One constructor
 * builds a block to send, and toBytes lays it out. The other parses a received block and rejects
 * input that is too short for its header or for its declared length.
 */
package com.abc.bluetoothTerminalfactory.frame;

import java.util.Arrays;

public final class Packet {
    public int index;
    public final int command;
    public final int length;
    public final int slot;
    public final int sequence;
    public final int parameter;
    public final int status;
    public final int flags;
    public final byte[] payload;
    public int statusByte;

    public Packet(final int command, final int slot, final int sequence, final int parameter, final int status, final int flags, final byte[] payload) {
        this.command = command;
        this.length = payload.length;
        this.slot = slot;
        this.sequence = sequence;
        this.parameter = parameter;
        this.status = status;
        this.flags = flags;
        this.payload = Arrays.copyOf(payload, payload.length);
    }

    public Packet(final byte[] payload) {
        if (payload.length >= 10) {
            this.command = payload[0] & 255;
            // Little-endian, so bytes 03 00 00 00 give a length of 3.
            this.length = (payload[1] & 255) | (payload[2] & 255) << 8 | (payload[3] & 255) << 16 | (payload[4] & 255) << 24;
            this.status = payload[8] & 255;
            this.slot = payload[5] & 255;
            this.sequence = payload[6] & 255;
            this.parameter = payload[7] & 255;
            this.flags = payload[9] & 255;
            // index and statusByte repeat the parameter and status bytes; statusByte keeps the
            // sign, so a status byte of 0xFC reads as -4 here but as 252 in status.
            this.index = payload[7] & 255;
            this.statusByte = payload[8];
            // Bytes past 10 + length are ignored. A declared length that is negative, or that
            // makes 10 + length overflow, passes this check, but Arrays.copyOfRange then throws
            // IllegalArgumentException because its end lies before 10.
            if (10 + this.length <= payload.length) {
                this.payload = Arrays.copyOfRange(payload, 10, this.length + 10);
            } else {
                throw new IllegalArgumentException("Invalid Datablock");
            }
        } else {
            throw new IllegalArgumentException("Invalid Datablock"); //$NON-NLS-1$
        }
    }

    public final byte[] toBytes() {
        // A 3-byte payload gives a 13-byte array whose header bytes 1 to 4 are 03 00 00 00.
        final byte[] bytes = new byte[10 + length];
        bytes[0] = (byte) (this.command & 255);
        bytes[1] = (byte) (this.payload.length & 255);
        bytes[2] = (byte) (this.payload.length >> 8 & 255);
        bytes[3] = (byte) (this.payload.length >> 16 & 255);
        bytes[4] = (byte) (this.payload.length >> 24 & 255);
        bytes[5] = (byte) (this.slot & 255);
        bytes[6] = (byte) (this.sequence & 255);
        bytes[7] = (byte) (this.parameter & 255);
        bytes[8] = (byte) (this.status & 255);
        bytes[9] = (byte) (this.flags & 255);
        System.arraycopy(this.payload, 0, bytes, 10, this.length);
        return bytes;
    }
}
