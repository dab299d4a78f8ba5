package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiManager;

import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SdkTestBase;
import standin.StandInPrinter;
import standin.StandInTcpServer;
import standin.StandInUdpResponder;

/** The SDK's Wi-Fi jobs against the printer stand-in on loopback. */
public class WifiPrintTest extends SdkTestBase {

    /** A 60 × 40 mm label image at 8 dots per mm: white with one black box. */
    static Bitmap labelBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(48, 40, 432, 120, paint);
        return bitmap;
    }

    @Test
    public void wifiSearchConnectAndPrint() throws Exception {
        StandInPrinter printer = new StandInPrinter(256, 2);
        StandInTcpServer server = new StandInTcpServer(printer);
        int tcpPort = server.start(0);
        StandInUdpResponder responder = new StandInUdpResponder("LP-C2001234", tcpPort);
        UdpUtil.searchAddress = "127.0.0.1";
        UdpUtil.searchPort = responder.start(0);
        try {
            final List<String> found = new CopyOnWriteArrayList<>();
            final boolean[] finished = {false};
            api.scanWifiPrinter(new ScanCallback() {
                @Override
                public void onScan(String printerName, String ipAddress, int port) {
                    found.add(printerName + "@" + ipAddress + ":" + port);
                }

                @Override
                public void onScanFinish() {
                    finished[0] = true;
                }
            });
            assertTrue(waitFor(() -> finished[0], 10000));
            assertEquals(Collections.singletonList("LP-C2001234@127.0.0.1:" + tcpPort), found);

            assertEquals(0, api.connectWifiPrinter("127.0.0.1", tcpPort));
            assertTrue(events.contains("connected 127.0.0.1 1"));
            assertEquals(0, api.isConnection());
            assertEquals(0, api.setPrinterAutoShutdownTime(3));
            assertEquals(3, printer.getAutoShutdownTime());
            // The printer's Wi-Fi is configured over Bluetooth only.
            assertEquals(-3, api.configurationWifi("HomeNet", "secret"));
            assertEquals("", printer.getWifiName());

            assertEquals(2, printLabel(2));
            assertTrue(api.endPrintJob());
            assertEquals(2, printer.getCopiesPrinted());
            assertEquals(1, printer.getJobsEnded());
            assertEquals(1, printer.getLabelType());
            assertEquals(3, printer.getDensity());
            assertEquals(1, printer.getPrintMode());

            api.close();
            assertEquals(-1, api.isConnection());
            assertTrue(events.contains("disconnected"));
        } finally {
            server.stop();
            responder.stop();
        }
    }

    @Test
    public void wifiImageDataPrints() throws Exception {
        StandInPrinter printer = new StandInPrinter(256, 2);
        StandInTcpServer server = new StandInTcpServer(printer);
        try {
            assertEquals(0, api.connectWifiPrinter("127.0.0.1", server.start(0)));
            assertEquals(2, printImage(labelBitmap(), 2));
            assertTrue(api.endPrintJob());
            assertEquals(1, printer.getPagesReceived());
            assertEquals(2, printer.getCopiesPrinted());
            assertEquals(320, printer.getRowsReceived());
        } finally {
            server.stop();
        }
    }

    @Test
    public void wifiConnectIsRefused() throws Exception {
        StandInPrinter printer = new StandInPrinter(256, 2);
        printer.setConnectAnswer(StandInPrinter.ConnectAnswer.UNSUPPORTED);
        StandInTcpServer server = new StandInTcpServer(printer);
        int port = server.start(0);
        try {
            // No address.
            assertEquals(-1, api.connectWifiPrinter("", port));
            assertTrue(events.contains("disconnected"));

            // The printer answers that it does not support the connect command.
            events.clear();
            assertEquals(-1, api.connectWifiPrinter("127.0.0.1", port));
            assertTrue(events.contains("disconnected"));
            assertEquals(-1, api.isConnection());

            // Wi-Fi is off.
            events.clear();
            ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
            assertEquals(-1, api.connectWifiPrinter("127.0.0.1", port));
            assertTrue(events.contains("disconnected"));
        } finally {
            server.stop();
        }
    }
}
