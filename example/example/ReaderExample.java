/*
 * Runs the library end to end on Robolectric. The host grants Bluetooth permissions, turns the
 * adapter on, places a StandInReader with a card in slot 0 and registers that reader's model. The
 * manager then scans, connects and builds terminals. One card session runs through the slot's
 * CcidDevice, and every command passes the same slot index. The model has to be in
 * supportedReaders before onResume, because a reader of an unlisted model is closed after it
 * connects.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.abc.bluetoothTerminalfactory.AbCircleBluetoothTerminalManager;
import com.abc.bluetoothTerminalfactory.AbCircleCardTerminalBluetooth;
import com.abc.bluetoothTerminalfactory.Util;
import com.abc.bluetoothTerminalfactory.atr.CcidDevice;
import com.abc.bluetoothTerminalfactory.atr.CcidSetup;
import com.abc.bluetoothTerminalfactory.atr.ReaderConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import javax.smartcardio.ATR;

import standin.StandInReader;

/**
 * The library as an app uses it, with Robolectric as the Android host and the stand-in reader of
 * stubs/ in range. Run: mvn -B test -Dtest=ReaderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void run() throws Exception {
        // The host's part: permissions, Bluetooth on, a reader with a card in range, its model known
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        byte[] modelKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        StandInReader reader = new StandInReader(adapter, "00:11:22:33:44:55", "Card Reader", -50, 0x1234, 0x5678, modelKey);
        reader.insertCard(0, new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
        // The signature 0x1234 << 16 | 0x5678 is 0x12345678, which matches the vendor and product
        // ids given to the reader above. The entry carries the same key the reader was built with.
        AbCircleBluetoothTerminalManager.supportedReaders.add(new CcidSetup(0x1234 << 16 | 0x5678, modelKey, new byte[16]));

        // The app's part
        AbCircleBluetoothTerminalManager manager = new AbCircleBluetoothTerminalManager(app);
        manager.onResume();
        // Runs the callbacks queued on the main looper so the connection's handshake can start.
        shadowOf(Looper.getMainLooper()).idle();
        ReaderConnection connection = manager.connections.get(0);
        // The handshake finishes on other threads, so this polls up to 100 times at 50 ms, about
        // five seconds. If no terminal appears by then, get(0) throws.
        for (int i = 0; i < 100 && connection.terminals.isEmpty(); i++) {
            Thread.sleep(50);
        }
        AbCircleCardTerminalBluetooth terminal = (AbCircleCardTerminalBluetooth) connection.terminals.get(0);
        CcidDevice ccid = terminal.ccidDevice;
        int slot = terminal.slotIndex;
        System.out.println("Terminal: " + terminal.getName());

        byte[] atr = ccid.powerOn(slot);
        System.out.println("ATR: " + Util.bytesToHexString(atr));
        // Per the tests, 1 asks for T=0, 2 for T=1 and 3 for either. The printed T number is the
        // returned value minus one, so a return of 2 prints T=1.
        int protocol = ccid.setParameters(slot, 3, new ATR(atr), 0);
        System.out.println("Protocol: T=" + (protocol - 1));
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xA0, 0x00, 0x00, 0x00, 0x03};
        System.out.println("SELECT answer: " + Util.bytesToHexString(ccid.transferBlock(slot, select, ccid.descriptor)));
        byte[] update = {0x00, (byte) 0xD6, 0x00, 0x00, 0x02, 0x12, 0x34};
        System.out.println("UPDATE BINARY answer: " + Util.bytesToHexString(ccid.transferBlock(slot, update, ccid.descriptor)));
        System.out.println("Escape answer: " + Util.bytesToHexString(ccid.escape(slot, new byte[]{0x01, 0x02})));
        ccid.powerOff(slot);
        System.out.println("Card powered off");

        manager.onStop();
    }
}
