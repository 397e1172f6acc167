/*
 * A synchronized byte FIFO, used both as the GATT connection's outgoing queue and as the Session's
 * receive buffer. Adds, reads by position and multi-byte drains all lock the same list, so a drain
 * is never interleaved with other access.
 */
package com.abc.bluetoothTerminalfactory.gatt;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class TxFifo {
    public final List bytes;
    public TxFifo() {
        this.bytes = Collections.synchronizedList(new LinkedList<Byte>());
    }

    public final Byte byteAt(final int pos) {
        synchronized (bytes) {
            return (Byte) bytes.get(pos);
        }
    }

    /**
     * Asking for more bytes than are queued throws IndexOutOfBoundsException after part of the
     * queue has been drained; a count of 0 returns an empty array.
     */
    public final byte[] drain(final int mNumbToRemove) {
        byte[] mChunk = new byte[mNumbToRemove];
        synchronized (bytes) {
            for (int index = 0; index < mNumbToRemove; ++index) {
                mChunk[index] = (byte) bytes.get(0);
                bytes.remove(0);
            }
        }
        return mChunk;
    }
}
