/*
 * Checks how JCPrinter picks a driver and a printerType. It does this either from a type already
 * set, through createDriver, or from the Bluetooth device name, through connectByAddress.
 * Robolectric's shadow Bluetooth adapter supplies the devices, and connectNamed names each device
 * before connecting. The callback counts onDisConnect calls, so the tests can see that a refused
 * connection reports a disconnect.
 */
package com.melbebex.www.jcprintersdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.melbebex.www.jcprintersdk.DetongBluetoothDriver;
import com.melbebex.www.jcprintersdk.PrinterTaskFactory;
import com.melbebex.www.jcprintersdk.ProtocolDriver256;
import com.melbebex.www.jcprintersdk.VersionedPrinter;
import com.melbebex.www.jcprintersdk.ZpBluetoothPrinterAdapter;
import com.melbebex.www.jcprintersdk.callback.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCPrinterRoutingTest {

    /**
     * Counts the onDisConnect calls; it is checked after an unnamed device is refused.
     */
    private int disconnects;

    private final Callback callback = new Callback() {
        @Override
        public void onConnectSuccess(String address, int connectMode) {
        }

        @Override
        public void onDisConnect() {
            disconnects++;
        }

        @Override
        public void onFirmErrors() {
        }
    };

    /**
     * The adapter is enabled and the remote device named before the connect call, because the
     * driver is chosen from that name.
     */
    private int connectNamed(JCPrinter printer, String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(address)).setName(name);
        return printer.connectByAddress(address);
    }

    @Test
    public void reportedTypeSelectsDriverAndUnlistedTypeFallsBackToItsFamily() {
        JCPrinter printer = new JCPrinter(callback);
        printer.printerType = 256;
        assertTrue(printer.createDriver(0, 1, callback) instanceof ProtocolDriver256);

        // 779 gets no driver of its own: createDriver falls back by its second argument and
        // rewrites printerType, here to 775 and below to 771.
        printer.printerType = 779;
        assertTrue(printer.createDriver(0, 2, callback) instanceof VersionedPrinter);
        assertEquals(775, printer.printerType);

        printer.printerType = 779;
        assertTrue(printer.createDriver(0, 1, callback) instanceof PrinterTaskFactory);
        assertEquals(771, printer.printerType);
    }

    @Test
    public void bluetoothNameSelectsTheVendorPath() {
        JCPrinter printer = new JCPrinter(callback);
        // The same JCPrinter is reused, so each connect replaces both printerDriver and
        // printerType.
        assertEquals(0, connectNamed(printer, "00:11:22:33:44:01", "B11-12345678"));
        assertTrue(printer.printerDriver instanceof DetongBluetoothDriver);
        assertEquals(99, printer.printerType);

        assertEquals(0, connectNamed(printer, "00:11:22:33:44:02", "B3_1234"));
        assertTrue(printer.printerDriver instanceof ZpBluetoothPrinterAdapter);
        assertEquals(52993, printer.printerType);
    }

    @Test
    public void unnamedAndRfidOnlyDevicesAreRefused() {
        JCPrinter printer = new JCPrinter(callback);
        // No name is set for this address, so the connect is refused with -1 and exactly one
        // onDisConnect.
        assertEquals(-1, printer.connectByAddress("00:11:22:33:44:03"));
        assertEquals(1, disconnects);
        // A device named "rf-bhs" is also refused, with -1.
        assertEquals(-1, connectNamed(printer, "00:11:22:33:44:04", "rf-bhs"));
    }
}
