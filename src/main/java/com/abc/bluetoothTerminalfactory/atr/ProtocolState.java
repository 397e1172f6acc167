/*
 * Holds T=1 link settings, starting at fixed defaults, which AtrParser overwrites from ATR bytes.
 */
package com.abc.bluetoothTerminalfactory.atr;

public final class ProtocolState {

    public boolean directConvention = false;
    public int guardTime = 0;
    public int waitingIntegers = 77;
    public int ifsc = 32;
    public boolean t1Supported = false;
    public boolean crcEnabled = false;

}
