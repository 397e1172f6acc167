/*
 * Follows a reader connection from scan to terminals, and through the cases that close it: an
 * unsupported model, a key that cannot encrypt, and a reader that never answers authentication. It
 * also checks slot status, card insertion and removal notices, a late MTU answer and a custom key.
 * The work happens on other threads, so the tests wait with await and terminal rather than
 * checking at once.
 */
package com.abc.bluetoothTerminalfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.abc.bluetoothTerminalfactory.atr.CcidDevice;
import com.abc.bluetoothTerminalfactory.atr.ReaderConnection;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import standin.StandInReader;

public class ConnectionTest extends ReaderHost {

    @Test
    public void supportedReaderGetsOneTerminalPerSlotWithItsStatus() throws Exception {
        StandInReader reader = reader("00:11:22:33:44:01", "Card Reader", -50);
        reader.maxSlotIndex = 1;
        reader.insertCard(0, T1_ATR);

        ReaderConnection connection = resumeAndConnect();
        AbCircleCardTerminalBluetooth second = terminal(connection, 1);
        AbCircleCardTerminalBluetooth first = (AbCircleCardTerminalBluetooth) connection.terminals.get(0);

        // 4 is the state seen once terminals exist; the same value is checked after a late MTU
        // answer and after a custom key.
        assertEquals(4, connection.state);
        assertEquals(2, connection.terminals.size());
        assertEquals(1, second.slotIndex);
        assertNotEquals(first.getName(), second.getName());
        // Slot 0 holds a card that may or may not be powered at this point, so 0 or 1 passes; the
        // empty slot 1 reports 2.
        assertTrue(first.ccidDevice.slotStatus[0] <= 1);
        assertEquals(2, first.ccidDevice.slotStatus[1]);
    }

    @Test
    public void insertedAndRemovedCardsAreNotified() throws Exception {
        StandInReader reader = reader("00:11:22:33:44:01", "Card Reader", -50);
        reader.maxSlotIndex = 1;
        reader.insertCard(0, T1_ATR);
        CcidDevice ccid = terminal(resumeAndConnect(), 1).ccidDevice;

        reader.insertCard(1, T1_ATR);
        // Insertion and removal arrive as notices from the reader on another thread, so the cached
        // slotStatus is awaited. getSlotStatus then returns the same values.
        await(() -> ccid.slotStatus[1] == 1);
        reader.removeCard(0);
        await(() -> ccid.slotStatus[0] == 2);
        assertEquals(2, ccid.getSlotStatus(0));
        assertEquals(1, ccid.getSlotStatus(1));
    }

    @Test
    public void readerOfAnUnsupportedModelIsClosed() throws Exception {
        // Product 0x9999 is not in supportedReaders, which lists only 0x5678 for this vendor.
        new StandInReader(adapter, "00:11:22:33:44:01", "Card Reader", -50, VENDOR, 0x9999, MODEL_KEY);

        ReaderConnection connection = resumeAndConnect();

        // close() sets closed first and leaves the manager last
        await(() -> connection.closed && manager.connectedDevices.isEmpty());
        assertTrue(manager.connections.isEmpty());
        assertTrue(manager.connectedDevices.isEmpty());
        assertNull(connection.worker);
    }

    @Test
    public void readerWhoseMtuAnswerComesAfterTheDescriptorWriteConnects() throws Exception {
        StandInReader reader = reader("00:11:22:33:44:01", "Card Reader", -50);
        // The reader withholds its MTU answer until answerMtu, so the descriptor write is answered
        // first.
        reader.holdsMtu = true;

        ReaderConnection connection = resumeAndConnect();
        reader.answerMtu();

        terminal(connection, 0);
        assertEquals(4, connection.state);
    }

    @Test
    public void readerKeyThatCannotEncryptClosesTheConnectionBeforeAuth() throws Exception {
        reader("00:11:22:33:44:01", "Card Reader", -50);
        // Five bytes is not an AES key length (16, 24 or 32), so the first encryption fails and
        // the connection closes while its state is still 1.
        manager.customReaderKey = "short".getBytes(StandardCharsets.US_ASCII);

        ReaderConnection connection = resumeAndConnect();

        await(() -> connection.closed && manager.connectedDevices.isEmpty());
        assertEquals(1, connection.state);
    }

    @Test
    public void customReaderKeyReplacesTheModelKey() throws Exception {
        byte[] ownKey = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        // The reader uses ownKey and not MODEL_KEY, so reaching a terminal shows customReaderKey
        // took the place of the model's key.
        new StandInReader(adapter, "00:11:22:33:44:01", "Card Reader", -50, VENDOR, PRODUCT, ownKey);
        manager.customReaderKey = ownKey;

        ReaderConnection connection = resumeAndConnect();

        terminal(connection, 0);
        assertEquals(4, connection.state);
    }

    @Test
    public void readerThatDoesNotAuthenticateIsClosedAfterTenSeconds() throws Exception {
        StandInReader reader = reader("00:11:22:33:44:01", "Card Reader", -50);
        reader.answersAuth = false;

        ReaderConnection connection = resumeAndConnect();

        // At 9 s the connection still waits in state 2 and is still listed. await then allows up
        // to 15 s more, so this test runs for over ten seconds.
        Thread.sleep(9000);
        assertEquals(2, connection.state);
        assertEquals(1, manager.connections.size());
        await(() -> connection.closed);
        assertTrue(manager.connections.isEmpty());
    }
}
