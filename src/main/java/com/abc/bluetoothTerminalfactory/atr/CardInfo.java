/*
 * Decodes fixed offsets of a descriptor byte array into ints, each multi-byte value read
 * little-endian with the lowest byte first. Bytes are masked with 0xFF so negative Java bytes do
 * not sign-extend into the result.
 */
package com.abc.bluetoothTerminalfactory.atr;

/**
 * The reader's CCID class descriptor.
 */
public final class CardInfo {

    public final int maxDataRate;

    public final int features;

    public final int maxSlotIndex;

    public final int maxMessageLength;

    public final int numClockSupported;

    public final int defaultClock;


    public CardInfo(final byte[] response) {
        maxSlotIndex = response[4] & 0xFF;
        // Example: bytes 10 to 13 of 00 10 0E 00 give 0x000E1000, which is 921600; masking the
        // shifted top byte with 0xFF000000 drops sign-extension bits.
        defaultClock = (response[10] & 0xFF) | ((response[11] & 0xFF) << 8) | ((response[12] & 0xFF) << 16) | (response[13] << 24) &0xFF000000;
        numClockSupported = response[18] & 0xFF;
        maxDataRate = (response[23] & 0xFF) | ((response[24] & 0xFF) << 8) | ((response[25] & 0xFF) << 16) | (response[26] << 24) & 0xFF000000;
        features = (response[40] & 0xFF) | ((response[41] & 0xFF) << 8) | ((response[42] & 0xFF) << 16) | (response[43] << 24) & 0xFF000000;
        maxMessageLength = (response[44] & 0xFF) | ((response[45] & 0xFF) << 8) | ((response[46] & 0xFF) << 16) | (response[47] << 24) &0xFF000000;
        // Unused, but read so that a descriptor cut short throws
        final byte maxBusySlots = response[53];
    }
}
