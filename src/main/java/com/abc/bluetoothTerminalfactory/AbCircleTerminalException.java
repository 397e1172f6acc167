/*
 * Thrown by reader and card commands, carrying the failure text, such as
 * CCID_ERROR_NO_ICC_PRESENT.
 */
package com.abc.bluetoothTerminalfactory;

public final class AbCircleTerminalException extends Exception {

    public AbCircleTerminalException(String message) {
        super(message);
    }
}
