/*
 * Represents a binary frame with a type, a 16-bit little-endian length, a 7-bit channel, a payload
 * and an XOR checksum. One constructor builds it from fields and computes the checksum. The other
 * parses raw bytes and recomputes the checksum to check it, throwing IllegalArgumentException on
 * short input or a mismatch.
 */
package com.abc.bluetoothTerminalfactory.frame;

import java.util.Arrays;

@SuppressWarnings("UnusedDeclaration")
public final class Frame {
    public final int type;
    public int length;
    public int channel;
    public byte[] data;
    public byte checksum;

    public Frame(int type, int channel, byte[] data) {
        if(data == null){
            data = new byte[0];
        }
        this.type = type;
        // Only the low 7 bits of the channel are kept, so 0x85 becomes 0x05.
        this.channel = channel & 0x7F;
        this.data = data;
        this.length = data.length;
        updateChecksum();
    }

    // Layout: type, length (little endian, 2 bytes), channel, data, checksum
    public Frame(final byte[] bytes) {
        if (bytes.length < 5) {
            throw new IllegalArgumentException("Frame too short");
        }
        this.type = bytes[0];
        // Bytes 1 and 2 are combined little-endian, so 0x10 then 0x01 gives a length of 272.
        this.length = (bytes[1] & 0xFF) | ((bytes[2] & 0xFF) << 8);
        // A full frame needs four header bytes, the length payload bytes and one trailing checksum
        // byte.
        if (bytes.length < length + 5) {
            throw new IllegalArgumentException("Not a full frame");
        }
        this.channel = bytes[3] & 0x7F;
        this.data = Arrays.copyOfRange(bytes, 4, bytes.length - 1);
        // The stored checksum is the byte directly after the payload.
        checksum = bytes[length + 4];
        byte checksum = (byte) ((byte) ((byte) (((byte) type)
                ^ (length & 0xFF))
                ^ ((length >> 8) & 0xFF))
                ^ channel);
        for (int i = 0; i < length; i++) {
            checksum = (byte) (checksum ^ data[i]);
        }
        if (checksum != this.checksum) {
            throw new IllegalArgumentException("Invalid Checksum");
        }}

    // XOR of the type, both length bytes, the channel and every data byte
    public final void updateChecksum() {
        checksum = (byte) ((byte) ((byte) (((byte) type)
                ^ (length & 0xFF))
                ^ ((length >> 8) & 0xFF))
                ^ channel);
        // The loop runs to length rather than data.length, so length must match the payload before
        // this is called.
        for (int i = 0; i < length; i++) {
            checksum = (byte) (checksum ^ data[i]);
        }
    }
}
