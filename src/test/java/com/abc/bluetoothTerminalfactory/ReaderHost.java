/*
 * Gives each test a fresh host: permissions, an enabled adapter, the one supported model with
 * MODEL_KEY, and a new manager that is stopped after the test. Helpers create readers of that
 * model and wait for results that arrive on other threads.
 */
package com.abc.bluetoothTerminalfactory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.abc.bluetoothTerminalfactory.atr.CcidSetup;
import com.abc.bluetoothTerminalfactory.atr.ReaderConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.StandInReader;

/** The host's part for the tests: permissions, Bluetooth on, one supported model, a manager. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderHost {
    static final int VENDOR = 0x1234, PRODUCT = 0x5678;
    static final byte[] MODEL_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * A short ATR that the tests treat as offering T=1 only.
     */
    static final byte[] T1_ATR = {0x3B, (byte) 0x80, 0x01, (byte) 0x81};

    Application app;
    BluetoothAdapter adapter;
    AbCircleBluetoothTerminalManager manager;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The lists are static and carry over from one test to the next in the same process, so
        // they are cleared first.
        AbCircleBluetoothTerminalManager.discoveredReaders.clear();
        AbCircleBluetoothTerminalManager.supportedReaders.clear();
        AbCircleBluetoothTerminalManager.supportedReaders.add(
                new CcidSetup(VENDOR << 16 | PRODUCT, MODEL_KEY, new byte[16]));
        manager = new AbCircleBluetoothTerminalManager(app);
    }

    @After
    public void stopHost() {
        // Stops the scans and closes every connection the test left open.
        manager.onStop();
    }

    StandInReader reader(String address, String name, int rssi) {
        return new StandInReader(adapter, address, name, rssi, VENDOR, PRODUCT, MODEL_KEY);
    }

    // onResume, then the first connection, taken before the main looper starts its handshake
    ReaderConnection resumeAndConnect() {
        manager.onResume();
        // The connection exists as soon as onResume returns, because scan results arrive during
        // it; get(0) throws if no reader matched.
        ReaderConnection connection = manager.connections.get(0);
        shadowOf(Looper.getMainLooper()).idle();
        return connection;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 50 ms, about 15 s, then asserts once more, so a condition that
        // is never met fails the test instead of hanging.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static AbCircleCardTerminalBluetooth terminal(ReaderConnection connection, int slot) throws InterruptedException {
        // size > slot means the terminal for that slot index has been added.
        await(() -> connection.terminals.size() > slot);
        return (AbCircleCardTerminalBluetooth) connection.terminals.get(slot);
    }
}
