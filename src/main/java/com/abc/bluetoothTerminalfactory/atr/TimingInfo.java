package com.abc.bluetoothTerminalfactory.atr;

/**
 * The reader's USB device descriptor.
 */
public final class TimingInfo {

    public int productId;
    public int vendorId;
    public TimingInfo(final byte[] descriptor) {
        // Only an 18-byte USB device descriptor is decoded. Any other length leaves productId and
        // vendorId at 0.
        if (descriptor.length == 18) {
            // This is an unsigned little-endian 16-bit value. For example, bytes 00 02 give 512.
            vendorId = (descriptor[8] & 0xFF) | ((descriptor[9] & 0xFF) << 8);
            productId = (descriptor[10] & 0xFF) | ((descriptor[11] & 0xFF) << 8);
        }
    }
}
