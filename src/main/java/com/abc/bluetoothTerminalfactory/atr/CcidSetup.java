package com.abc.bluetoothTerminalfactory.atr;

import java.util.HashMap;

/**
 * Keeps a length, default bytes and mask as given, with two maps that start empty.
 */
@SuppressWarnings("WeakerAccess")
public final class CcidSetup {

    public final HashMap entries;
    public final HashMap indexes;
    public final byte[] defaultValue;
    public final byte[] mask;
    public final int length;

    public CcidSetup(int length, byte[] defaultValue, byte[] mask) {

        this.entries = new HashMap();
        this.indexes = new HashMap();
        this.length = length;
        this.defaultValue = defaultValue;
        this.mask = mask;
    }
}
