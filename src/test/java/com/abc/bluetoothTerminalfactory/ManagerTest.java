/*
 * Checks how the manager scans and chooses connections: readers reported once, the signal
 * threshold, the name filter regardless of case, names read from raw advertising data in the older
 * scan path, and the reaction to the adapter turning off and on. Scans finish inside onResume
 * here, so results are checked right after it.
 */
package com.abc.bluetoothTerminalfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.abc.bluetoothTerminalfactory.atr.ReaderConnection;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInReader;

public class ManagerTest extends ReaderHost {

    @Test
    public void scanReportsEachReaderOnceAndLeavesOutWeakOnes() {
        // A filter no reader matches keeps connections out of the way, so only discovery is
        // measured. -50 passes the -70 threshold and -90 does not.
        manager.nameFilter = "no such reader";
        manager.rssiThreshold = -70;
        reader("00:11:22:33:44:01", "Near Reader", -50);
        reader("00:11:22:33:44:02", "Far Reader", -90);
        List<String> reported = new ArrayList<>();
        manager.readerDiscoveredCallback = r -> reported.add(r.getName());

        manager.onResume();
        // The second scan sees the near reader again, but its address is already listed, so it is
        // reported once.
        manager.onResume();

        assertEquals(List.of("Near Reader"), reported);
        assertEquals(1, AbCircleBluetoothTerminalManager.discoveredReaders.size());
        assertTrue(manager.connections.isEmpty());
    }

    @Test
    public void readersWhoseNameContainsTheFilterAreConnected() {
        // Lower-case reader matches Card READER A, so the match ignores case; Printer does not
        // contain it.
        manager.nameFilter = "reader";
        StandInReader wanted = reader("00:11:22:33:44:01", "Card READER A", -50);
        StandInReader other = reader("00:11:22:33:44:02", "Printer", -50);

        manager.onResume();

        assertEquals(1, manager.connections.size());
        assertTrue(manager.connectedDevices.contains(wanted.device));
        assertFalse(manager.connectedDevices.contains(other.device));
    }

    @Test
    public void legacyScanReadsTheNameFromRawAdvertisingData() {
        LeScanHandler handler = new LeScanHandler(manager);
        byte[] both = {4, 0x08, 'R', 'd', 'r', 7, 0x09, 'R', 'e', 'a', 'd', 'e', 'r'};
        byte[] shortened = {4, 0x08, 'R', 'd', 'r'};
        // Holds a flags structure and no name, so this device is not recorded.
        byte[] none = {2, 0x01, 0x06};

        handler.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:01"), -40, both);
        handler.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:02"), -40, shortened);
        handler.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:03"), -40, none);

        List<DiscoveredReader> found = AbCircleBluetoothTerminalManager.discoveredReaders;
        assertEquals(2, found.size());
        assertEquals("Reader", found.get(0).getName());
        assertEquals("Rdr", found.get(1).getName());
        assertEquals(null, AbCircleBluetoothTerminalManager.parseScanRecordName(
                "x".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void bluetoothOffClosesConnectionsAndOnScansAgain() throws Exception {
        reader("00:11:22:33:44:01", "Card Reader", -50);
        ReaderConnection first = resumeAndConnect();
        terminal(first, 0);

        shadowOf(adapter).setEnabled(false);
        // STATE_OFF closes the connection and empties the list. STATE_ON then scans again and
        // makes a new connection for the same reader.
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertTrue(first.closed);
        assertTrue(manager.connections.isEmpty());

        shadowOf(adapter).setEnabled(true);
        broadcastState(BluetoothAdapter.STATE_ON);
        assertEquals(1, manager.connections.size());
        ReaderConnection second = manager.connections.get(0);
        assertNotSame(first, second);
        terminal(second, 0);
    }

    private void broadcastState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Idling the main looper delivers the broadcast to the manager's receiver before the
        // asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
