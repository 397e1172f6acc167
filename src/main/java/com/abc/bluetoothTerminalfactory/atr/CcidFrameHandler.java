/*
 * Gives frame dispatch one fixed CcidDevice to reach; the reference is final, so one handler
 * serves one device.
 */
package com.abc.bluetoothTerminalfactory.atr;

/**
 * Holds the CcidDevice of a connection, to which FrameDispatcher hands CCID and interrupt frames.
 */
public final class CcidFrameHandler {

    public final CcidDevice ccidDevice;

    public CcidFrameHandler(CcidDevice ccidDevice) {
        this.ccidDevice = ccidDevice;
    }
}
