/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.abc.bluetoothTerminalfactory.atr;

public abstract class CcidCommandBase {
}
