package com.abc.bluetoothTerminalfactory.atr;

import java.util.HashMap;

/**
 * Keeps a reader model's signature (vendorId << 16 | productId), key and mask as given, with
 * two maps that start empty.
 */
@SuppressWarnings("WeakerAccess")
public final class CcidSetup {

    public final HashMap entries;
    public final HashMap indexes;
    public final byte[] modelKey;
    public final byte[] mask;
    public final int signature;

    public CcidSetup(int signature, byte[] modelKey, byte[] mask) {

        this.entries = new HashMap();
        this.indexes = new HashMap();
        this.signature = signature;
        this.modelKey = modelKey;
        this.mask = mask;
    }
}
