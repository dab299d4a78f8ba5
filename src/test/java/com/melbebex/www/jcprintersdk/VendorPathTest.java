package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.syrovia.lpapi.LPAPI;

import org.junit.After;
import org.junit.Test;

import standin.SdkTestBase;
import standin.StandInBluetooth;
import standin.TextCommandPeer;
import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * The printers the SDK drives through other vendors' libraries, chosen by Bluetooth name: connect,
 * print an image page and a label's data of two copies, and close, each through its stand-in.
 */
public class VendorPathTest extends SdkTestBase {

    private TextCommandPeer peer;

    @After
    public void stopPeer() {
        if (peer != null) {
            peer.running = false;
        }
    }

    private static void name(String address, String name) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(name);
    }

    private static Object driver() {
        return PrinterSdk.instance.printer.printerDriver;
    }

    @Test
    public void lpapiPrinter() throws Exception {
        name("AA:BB:CC:DD:EE:31", "B11-12345678");
        assertEquals(0, api.connectBluetoothPrinter("AA:BB:CC:DD:EE:31"));
        assertTrue(events.contains("connected AA:BB:CC:DD:EE:31 0"));
        assertEquals(0, api.isConnection());
        LPAPI lpapi = ((DetongBluetoothDriver) driver()).getApi();
        // The SDK's own settings are refused for the vendor printers.
        assertEquals(-3, api.setPrinterAutoShutdownTime(5));

        assertEquals(1, printImage(WifiPrintTest.labelBitmap(), 1));
        assertTrue(api.endPrintJob());
        assertEquals(1, lpapi.getPrintedPages());
        // Paper type 1 is gap type 2; density 3 is the library's 2.
        assertEquals(2, lpapi.getLastJobParams().getInt("GAP_TYPE"));
        assertEquals(2, lpapi.getLastJobParams().getInt("PRINT_DENSITY"));

        assertEquals(2, printLabel(2));
        assertTrue(api.endPrintJob());
        assertEquals(3, lpapi.getPrintedPages());

        api.close();
        assertFalse(lpapi.isPrinterOpened());
        assertEquals(-1, api.isConnection());
    }

    @Test
    public void b3Printer() throws Exception {
        name("AA:BB:CC:DD:EE:32", "B3_1234");
        assertEquals(0, api.connectBluetoothPrinter("AA:BB:CC:DD:EE:32"));
        assertTrue(events.contains("connected AA:BB:CC:DD:EE:32 0"));
        assertEquals(0, api.isConnection());
        zpBluetoothPrinter printer = ((ZpBluetoothPrinterAdapter) driver()).printer;

        assertEquals(2, printImage(WifiPrintTest.labelBitmap(), 2));
        assertTrue(api.endPrintJob());
        assertEquals(2, printer.getPagesPrinted());
        assertEquals(1, printer.getLastLabelType());
        assertEquals(3, printer.getBlackness());

        assertEquals(2, printLabel(2));
        assertTrue(api.endPrintJob());
        assertEquals(4, printer.getPagesPrinted());

        api.close();
        assertEquals(zpBluetoothPrinter.STATE_CLOSED, printer.getPrintersState());
        assertTrue(events.contains("disconnected"));
    }

    @Test
    public void textCommandPrinter() throws Exception {
        name("AA:BB:CC:DD:EE:33", "T2S-0001");
        assertEquals(0, api.connectBluetoothPrinter("AA:BB:CC:DD:EE:33"));
        assertTrue(events.contains("connected AA:BB:CC:DD:EE:33 0"));
        BluetoothConnection connection = ((BluetoothPrinter) driver()).connection;
        peer = new TextCommandPeer(shadowOf(connection.socket).getOutputStreamSink(),
                StandInBluetooth.feeder(connection.socket));
        peer.start();

        assertEquals(1, printImage(WifiPrintTest.labelBitmap(), 1));
        assertTrue(api.endPrintJob());
        assertEquals(1, peer.pages);
        // Density 3 is sent as darkness 3; the end of the job as the cancel command.
        assertTrue(peer.commands.contains("~SD3"));
        assertTrue(waitFor(() -> peer.commands.contains("~JA"), 5000));

        assertEquals(2, printLabel(2));
        assertTrue(api.endPrintJob());
        assertEquals(3, peer.pages);

        api.close();
        assertFalse(connection.socket.isConnected());
    }
}
