package com.abc.bluetoothTerminalfactory.atr;

public final class TimingInfo {

    public int pageSize;
    public int pageCount;
    public TimingInfo(final byte[] te) {
        // Only an 18-byte buffer is decoded. Any other length leaves pageSize and pageCount at 0.
        if (te.length == 18) {
            final byte indicateName = te[0];
            final byte accessUnit = te[1];
            final byte unlockCount = te[2];
            final byte unionCount = te[3];
            final byte validByteCount = te[4];
            final byte totalByteCount = te[5];
            final byte mode = te[6];
            final byte blockLength = te[7];
            // This is an unsigned little-endian 16-bit value. For example, bytes 00 02 give 512.
            pageCount = (te[8] & 0xFF) | ((te[9] & 0xFF) << 8);
            pageSize = (te[10] & 0xFF) | ((te[11] & 0xFF) << 8);
            final byte validAccessUnitCount = te[12];
            final byte validMemoryAccessCount = te[13];
            final byte invalidAccessUnitCount = te[14];
            final byte invalidMemoryAccessCount = te[15];
            final byte lowestReadTimeInSecond = te[16];
            final byte lowestWriteTimeInSecond = te[17];
        }
    }
}
