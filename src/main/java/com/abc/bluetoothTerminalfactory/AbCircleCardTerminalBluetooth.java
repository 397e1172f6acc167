/*
 * Pairs one slot index with its reader's shared CcidDevice and names the slot.
 */
package com.abc.bluetoothTerminalfactory;

import com.abc.bluetoothTerminalfactory.atr.CcidDevice;
import com.abc.bluetoothTerminalfactory.atr.TimingInfo;

/**
 * One slot of a connected reader: its commands go through ccidDevice with slotIndex.
 */
public final class AbCircleCardTerminalBluetooth {

    public final CcidDevice ccidDevice;
    public final int slotIndex;

    public AbCircleCardTerminalBluetooth(CcidDevice ccidDevice, int slotIndex) {
        this.ccidDevice = ccidDevice;
        this.slotIndex = slotIndex;
    }

    // The reader's name, then its model signature and the slot
    public String getName() {
        // For a reader named Card Reader with ids 0x1234 and 0x5678, slot 1 is named Card Reader
        // 1234:5678 Slot 1.
        TimingInfo usb = ccidDevice.connection.usbDescriptor;
        return ccidDevice.deviceName + " "
                + AbCircleBluetoothTerminalManager.getReaderName(usb.vendorId << 16 | usb.productId, slotIndex);
    }
}
