package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
            assertEquals(0, api.isConnection());
            assertEquals(0, api.setPrinterAutoShutdownTime(3));
            assertEquals(3, printer.getAutoShutdownTime());

            assertEquals(2, printLabel(2));
            assertTrue(api.endPrintJob());
            assertEquals(2, printer.getCopiesPrinted());
            assertEquals(1, printer.getJobsEnded());
            assertEquals(1, printer.getLabelType());
            assertEquals(3, printer.getDensity());
            assertEquals(1, printer.getPrintMode());
        } finally {
            server.stop();
            responder.stop();
        }
    }
}
