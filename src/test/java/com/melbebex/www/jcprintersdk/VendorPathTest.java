package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.syrovia.lpapi.LPAPI;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SdkTestBase;
import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * The printers the SDK drives through other vendors' libraries, chosen by Bluetooth name: connect,
 * print a page and close, each through its stand-in.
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
                shadowOf(connection.socket).getInputStreamFeeder());
        peer.start();

        assertEquals(1, printImage(WifiPrintTest.labelBitmap(), 1));
        assertTrue(api.endPrintJob());
        assertEquals(1, peer.pages);
        // Density 3 is sent as darkness 3; the end of the job as the cancel command.
        assertTrue(peer.commands.contains("~SD3"));
        assertTrue(waitFor(() -> peer.commands.contains("~JA"), 5000));

        api.close();
        assertFalse(connection.socket.isConnected());
    }

    /**
     * The far end of the text-command printer's socket: answers the print method query, the
     * status request and each printed page, and keeps the commands it was sent.
     */
    private static final class TextCommandPeer extends Thread {
        private static final String STX = "\u0002";
        private static final String ETX = "\u0003";

        private final InputStream fromSdk;
        private final OutputStream toSdk;
        final List<String> commands = new CopyOnWriteArrayList<>();
        volatile int pages;
        volatile boolean running = true;

        TextCommandPeer(InputStream fromSdk, OutputStream toSdk) {
            super("TextCommandPeer");
            setDaemon(true);
            this.fromSdk = fromSdk;
            this.toSdk = toSdk;
        }

        @Override
        public void run() {
            StringBuilder text = new StringBuilder();
            byte[] buffer = new byte[4096];
            while (running) {
                int read;
                try {
                    read = fromSdk.available() > 0 ? fromSdk.read(buffer) : 0;
                } catch (IOException e) {
                    // The pipe's last writer thread ended: idle until the SDK writes again.
                    read = 0;
                }
                if (read <= 0) {
                    sleepQuietly();
                    continue;
                }
                text.append(new String(buffer, 0, read, StandardCharsets.ISO_8859_1));
                answer(text);
            }
        }

        private void answer(StringBuilder text) {
            String[] known = {"~~WN00@eep,r,0D,0,1~\r\n", "~HS\r\n", "^XZ\r\n", "~JA", "\r\n"};
            while (true) {
                int at = -1;
                String found = null;
                for (String command : known) {
                    int i = text.indexOf(command);
                    if (i >= 0 && (at < 0 || i < at)) {
                        at = i;
                        found = command;
                    }
                }
                if (found == null) {
                    return;
                }
                String command = text.substring(0, at + found.length()).trim();
                text.delete(0, at + found.length());
                commands.add(command);
                if (command.startsWith("~~WN00@eep")) {
                    // Print method 0: direct thermal.
                    send("0000\r\n");
                } else if (command.equals("~HS")) {
                    send(hostStatus());
                } else if (command.contains("^PQ")) {
                    pages++;
                    // [count paper-state status status]: paper state 0 is a printed label.
                    send(STX + String.format("%-17s", pages + " 0 00 00") + ETX + "\r\n");
                }
            }
        }

        /** Three status lines of 82 bytes in all, every flag clear. */
        private static String hostStatus() {
            String head = STX + "0,0,0,0,0,0,0,0,0,0,0,0" + ETX + "\r\n" + STX + "0,0,0,0,0,0,0,0,0,0" + ETX + "\r\n";
            StringBuilder last = new StringBuilder(STX);
            while (head.length() + last.length() + 3 < 82) {
                last.append('0');
            }
            return head + last + ETX + "\r\n";
        }

        private void send(String reply) {
            try {
                toSdk.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                toSdk.flush();
            } catch (IOException e) {
                running = false;
            }
        }

        private static void sleepQuietly() {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
