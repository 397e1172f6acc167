package com.abc.bluetoothTerminalfactory.atr;

/**
 * These defaults remain unless the corresponding ATR bytes are present.
 */
public final class ProtocolState {

    public boolean directConvention = false;
    public int protocolLevel = 0;
    public int ifsc = 77;
    public int initialWaitingTime = 32;
    public boolean ifsdRequested = false;
    public boolean crcEnabled = false;

}
