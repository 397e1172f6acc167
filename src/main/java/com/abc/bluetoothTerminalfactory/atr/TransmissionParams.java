/*
 * Holds rate, convention, guard time, waiting integer and T=0 support filled by AtrParser; the
 * constructor's defaults remain when the ATR lacks the matching bytes.
 */
package com.abc.bluetoothTerminalfactory.atr;

public final class TransmissionParams {
    public int fiIndex;
    public int diIndex;
    public boolean directConvention;
    public int guardTime;
    public int waitingInteger;
    public boolean t0Supported;

    /**
     * Constructor.
     */
    public TransmissionParams() {
        fiIndex = 1;
        diIndex = 1;
        directConvention = false;
        guardTime = 0;
        waitingInteger = 10;
        t0Supported = false;
    }
}
