package com.abc.bluetoothTerminalfactory.atr;

public final class CardInfo {

    public final int timeout;

    public final int dataRate;

    public final int maxBufferSize;

    public final int baudRate;

    public final int waitingTime;

    public final int frameSize;


    /**
     * Fields are read at fixed offsets up to index 53, so a response shorter than 54 bytes throws
     * ArrayIndexOutOfBoundsException. Only six values are kept.
     */
    public CardInfo(final byte[] response) {
        final byte power = response[0];
        final byte certainInfo = response[1];
        final byte infoSource = response[2];
        final byte rdrConfigInfo = response[3];
        // Masking yields 0 to 255 instead of a negative byte.
        maxBufferSize = response[4] & 0xFF;
        final byte inBufferSize = response[5];
        final byte logicalNumberNumber = response[6];
        final byte tagAdmNotification = response[7];
        final byte scSlotNumber = response[8];
        final byte scSlotStatus = response[9];
        // This is a little-endian 32-bit value from bytes 10 to 13. For example, 00 01 00 00 gives
        // 256. A set top bit in byte 13 makes the result negative.
        frameSize = (response[10] & 0xFF) | ((response[11] & 0xFF) << 8) | ((response[12] & 0xFF) << 16) | (response[13] << 24) &0xFF000000;
        final byte ATRLength = response[14];
        final byte tld = response[16];
        final byte tbl = response[17];
        waitingTime = response[18] & 0xFF;
        final byte tal = response[19];
        final byte tat = response[20];
        final byte tdl = response[21];
        final byte tdt = response[22];
        timeout = (response[23] & 0xFF) | ((response[24] & 0xFF) << 8) | ((response[25] & 0xFF) << 16) | (response[26] << 24) & 0xFF000000;
        final byte vendorId = response[27];
        final byte productId = response[28];
        final byte available = response[29];
        final byte codeRelease = response[30];
        final byte lcdLayout = response[31];
        final byte aCol = response[32];
        final byte aRow = response[33];
        final byte lCol = response[34];
        final byte lRow = response[35];
        final byte acLen = response[37];
        final byte bLen = response[38];
        final byte accuLen = response[39];
        dataRate = (response[40] & 0xFF) | ((response[41] & 0xFF) << 8) | ((response[42] & 0xFF) << 16) | (response[43] << 24) & 0xFF000000;
        baudRate = (response[44] & 0xFF) | ((response[45] & 0xFF) << 8) | ((response[46] & 0xFF) << 16) | (response[47] << 24) &0xFF000000;
        final byte dInterChar = response[48];
        final byte lInterChar = response[49];
        final byte lcd1layout = response[50];
        final byte lcd2layout = response[51];
        final byte protocolTypes = response[52];
        final byte rfu = response[53];

    }
}
