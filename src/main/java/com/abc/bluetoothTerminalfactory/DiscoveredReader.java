/*
 * Name and address of a reader seen in a scan. Equality and hash use only the address, so a list's
 * contains check finds a reader again under another name.
 */
package com.abc.bluetoothTerminalfactory;

/**
 * A reader seen in a scan. Two with one address are the same reader.
 */
public final class DiscoveredReader {

    public final String name;
    public final String address;

    public DiscoveredReader(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DiscoveredReader && address.equals(((DiscoveredReader) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
