/*
 * Set on the manager to hear of each reader when a scan first sees it.
 */
package com.abc.bluetoothTerminalfactory;

public interface ReaderDiscoveredCallback {

    void onReaderDiscovered(DiscoveredReader reader);
}
