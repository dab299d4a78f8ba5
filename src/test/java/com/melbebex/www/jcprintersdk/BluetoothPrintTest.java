/*
 * Tests the SDK on its own: connect attaches a StandInPrinter to a fixed address and connects
 * through the api from SdkTestBase, then the tests print with the printLabels and printLabel
 * helpers and endPrintJob, cancel a running job, or check refused connects. The printer's counters
 * for pages, copies, jobs ended, rows and heartbeats show what crossed the link, while events
 * records the SDK's callbacks in order.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import standin.SdkTestBase;
import standin.StandInBluetooth;
import standin.StandInPrinter;

/**
 * The SDK's Bluetooth connect and print jobs against the printer stand-in, for names the vendor
 * patterns don't match (the app's B21, B3S and Z401 printers).
 */
public class BluetoothPrintTest extends SdkTestBase {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private StandInPrinter connect(int typeId, int protocolVersion, String name) {
        StandInPrinter printer = new StandInPrinter(typeId, protocolVersion);
        StandInBluetooth.attach(ADDRESS, name, printer);
        // The connect must return 0 here, so every test built on it starts with a live link.
        assertEquals(0, api.connectBluetoothPrinter(ADDRESS));
        return printer;
    }

    @Test
    public void connectRunsTheHeartbeatAndCloseEndsTheLink() throws Exception {
        StandInPrinter printer = connect(256, 1, "B21-C2001234");
        assertTrue(events.contains("connected " + ADDRESS + " 0"));
        assertEquals(0, api.isConnection());
        // The heartbeat thread is taken before close so its state can still be checked after
        // JCPrinter clears the field.
        HeartbeatThread heartbeat = JCPrinter.heartBeatThread;
        int probes = printer.getHeartbeats();
        // A higher count than before the wait shows the heartbeat keeps probing while connected.
        assertTrue(waitFor(() -> printer.getHeartbeats() > probes, 10000));

        api.close();
        // close reports disconnected as its last event.
        assertEquals("disconnected", events.get(events.size() - 1));
        assertFalse(heartbeat.isRunning());
        assertNull(JCPrinter.heartBeatThread);
        assertNotEquals(0, api.isConnection());
        // The printer side stops after the link ends, so it is polled.
        assertTrue(waitFor(() -> !printer.isRunning(), 5000));
    }

    /**
     * Driver model 1 (ProtocolDriver256 on protocol 1): the polling loop. Its setter takes print
     * mode 1 without a command, and sends label type and density.
     */
    @Test
    public void twoLabelsOnThePollingLoop() throws Exception {
        StandInPrinter printer = connect(256, 1, "B3S-P2001234");
        // Set before the job; the printer's recorded label type and density show both were sent.
        jobDensity = 4;
        jobLabelType = 3;
        assertEquals(2, printLabels(2, 1));
        assertTrue(api.endPrintJob());
        assertEquals(2, printer.getPagesReceived());
        assertEquals(2, printer.getCopiesPrinted());
        assertEquals(1, printer.getJobsEnded());
        assertEquals(3, printer.getLabelType());
        assertEquals(4, printer.getDensity());
    }

    /**
     * Driver model 2 (ProtocolDriver4864 on protocol 2): the demand-driven loop of
     * ProtocolV3PrintTask. The first band is asked for again once: 2 × 320 rows and 200 again.
     */
    @Test
    public void twoLabelsOnTheDemandLoopWithABandSentAgain() throws Exception {
        StandInPrinter printer = connect(4864, 2, "Z401-C2001234");
        printer.resendBandOnce();
        assertEquals(2, printLabels(2, 1));
        assertTrue(api.endPrintJob());
        assertEquals(2, printer.getPagesReceived());
        assertEquals(2, printer.getCopiesPrinted());
        assertEquals(1, printer.getJobsEnded());
        // Rows are counted as received, so the band sent again is included.
        assertEquals(840, printer.getRowsReceived());

        // The app prints each label as a job of its own on the same link.
        assertEquals(1, printLabel(1));
        assertTrue(api.endPrintJob());
        assertEquals(3, printer.getPagesReceived());
        assertEquals(2, printer.getJobsEnded());
    }

    @Test
    public void cancelStopsARunningJob() throws Exception {
        StandInPrinter printer = connect(256, 1, "B21-C2001234");
        // One label is drawn with the api and its JSON used as the page, with a config asking for
        // 100 copies, so the job is still running when it is cancelled.
        api.drawEmptyLabel(60, 40, 0, "");
        api.drawLabelText(6, 0, 48, 11, "NAME", "font", 4f, 0, 1, 1, 6, 0, 1, new boolean[]{true, false, false, false});
        final List<String> label = Collections.singletonList(new String(api.generateLabelJson()));
        final List<String> config = Collections.singletonList("{\"printerImageProcessingInfo\":{\"printQuantity\":100,"
                + "\"width\":60,\"height\":40,\"epc\":\"\"}}");
        final int[] progress = {0};
        final boolean[] committed = {false};
        api.setTotalPrintQuantity(100);
        api.startPrintJob(3, 1, 1, new PrintCallback() {
            @Override
            public void onBufferFree(int pageIndex, int queue) {
                // commitData is sent only on the first onBufferFree, so the page is committed once
                // however often the buffer frees.
                if (!committed[0]) {
                    committed[0] = true;
                    api.commitData(label, config);
                }
            }

            @Override
            public void onError(int code) {
                events.add("error " + code);
            }

            @Override
            public void onError(int code, int state) {
                events.add("error " + code + " " + state);
            }

            @Override
            public void onProgress(int pageIndex, int printed, HashMap<String, Object> extra) {
                progress[0]++;
            }

            @Override
            public void onCancelJob(boolean ok) {
                events.add("cancelled " + ok);
            }
        });
        // Two progress calls put the job mid-print before the cancel.
        assertTrue(waitFor(() -> progress[0] >= 2, 30000));
        assertTrue(api.cancelJob());
        assertTrue(events.toString(), events.contains("cancelled true"));
        int printed = printer.getCopiesPrinted();
        assertTrue(printed < 100);
        // A condition that is never true makes waitFor just wait 1.5 s, after which the copy count
        // must not have moved.
        waitFor(() -> false, 1500);
        assertEquals(printed, printer.getCopiesPrinted());
        // The cancel ends the job but keeps the link.
        assertEquals(0, api.isConnection());
    }

    @Test
    public void busyUnknownAndFirmwareErrorConnectReplies() throws Exception {
        StandInPrinter printer = new StandInPrinter(256, 1);
        StandInBluetooth.attach(ADDRESS, "B21-C2001234", printer);
        printer.setConnectAnswer(StandInPrinter.ConnectAnswer.BUSY);
        // BUSY gives -3 and UNSUPPORTED -1, with no link left either way.
        assertEquals(-3, api.connectBluetoothPrinter(ADDRESS));
        assertEquals(-1, api.isConnection());
        printer.setConnectAnswer(StandInPrinter.ConnectAnswer.UNSUPPORTED);
        assertEquals(-1, api.connectBluetoothPrinter(ADDRESS));
        assertEquals(-1, api.isConnection());
        // Neither refusal reports a connected event.
        assertFalse(events.toString(), events.contains("connected " + ADDRESS + " 0"));

        // A firmware error still connects, and reports it after the connect.
        printer.setConnectAnswer(StandInPrinter.ConnectAnswer.FIRMWARE_ERROR);
        assertEquals(0, api.connectBluetoothPrinter(ADDRESS));
        assertEquals(0, api.isConnection());
        int connected = events.indexOf("connected " + ADDRESS + " 0");
        // The firmware error event comes after the connected event.
        assertTrue(events.toString(), connected >= 0 && events.indexOf("firmware error") > connected);
    }

    @Test
    public void linkLostMidJobFailsThePrint() throws Exception {
        StandInPrinter printer = connect(4864, 2, "B21-C2001234");
        printer.dropLinkAfterPages(0);
        // printLabel gives 0 here, against 1 when the job succeeds.
        assertEquals(0, printLabel(1));
        // 5632 >> 8: the communication failure.
        assertTrue(events.toString(), events.contains("error 22"));
        assertEquals(0, printer.getCopiesPrinted());
    }
}
