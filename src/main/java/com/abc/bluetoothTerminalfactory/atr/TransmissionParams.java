package com.abc.bluetoothTerminalfactory.atr;

public final class TransmissionParams {
    public int fiIndex;
    public int diIndex;
    public boolean specificMode;
    public int protocolType;
    public int guardTime;
    public boolean checksumEnabled;

    /**
     * Constructor.
     */
    public TransmissionParams() {
        // Indices of 1 match the AtrParser defaults. These values hold until an ATR overwrites
        // them.
        fiIndex = 1;
        diIndex = 1;
        specificMode = false;
        protocolType = 0;
        guardTime = 10;
        checksumEnabled = false;
    }
}
