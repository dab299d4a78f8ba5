/*
 * Walks through the JCPrintApi facade as an app would: initialise, find a printer over UDP,
 * connect over Wi-Fi, draw a label and preview it. It then prints the label as label data and as a
 * bitmap, sets a printer option and closes. A StandInPrinter sits behind a local TCP server and a
 * UDP responder, and UdpUtil's static search address and port are pointed at them before scanning.
 * The class is its own connection, scan and print callback. Callbacks arrive on the main looper,
 * which waitFor runs by hand while polling a condition, and results are printed rather than
 * asserted.
 */
package com.melbebex.www.jcprintersdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.StandInPrinter;
import standin.StandInTcpServer;
import standin.StandInUdpResponder;

/** The printer SDK's facade as an app uses it, on the printer stand-in (README): -Dtest=SdkExample */
@RunWith(RobolectricTestRunner.class)
public class SdkExample implements Callback, ScanCallback, PrintCallback {

    /**
     * Set by onScan; the scan is waited on until this is non-null.
     */
    private String foundAddress;
    private int foundPort;
    /**
     * Holds the current job's commit. onBufferFree runs it once and clears it, so later
     * buffer-free callbacks commit nothing.
     */
    private Runnable commit;
    /**
     * Raised by onProgress, once per callback, and reset at the start of each job.
     */
    private int copiesPrinted;

    @Test
    public void run() throws Exception {
        JCPrintApi api = JCPrintApi.getInstance(this);
        System.out.println("initSdk: " + api.initSdk(RuntimeEnvironment.getApplication()));

        StandInPrinter printer = new StandInPrinter(256, 2);
        StandInTcpServer server = new StandInTcpServer(printer);
        // Both servers are started on port 0, and the ports they return are what the responder
        // advertises and what the scan searches.
        StandInUdpResponder responder = new StandInUdpResponder("LP-C2001234", server.start(0));
        UdpUtil.searchAddress = "127.0.0.1";
        UdpUtil.searchPort = responder.start(0);

        api.scanWifiPrinter(this);
        waitFor(() -> foundAddress != null);
        System.out.println("connectWifiPrinter: " + api.connectWifiPrinter(foundAddress, foundPort));

        api.drawEmptyLabel(50, 30, 0, "");
        api.drawLabelText(4, 2, 42, 8, "AB-123-CD", "ZT001", 4f, 0, 0, 1, 0, 0, 1, new boolean[]{false, false, false, false});
        api.drawLabelQrCode(4, 12, 16, 16, "AB-123-CD", 1, 0);
        String label = new String(api.generateLabelJson());
        String job = "{\"printerImageProcessingInfo\":{\"printQuantity\":2,\"width\":50,\"height\":30}}";
        // The preview is built from the same label and job JSON that the first job commits. The
        // bitmap job then prints this preview.
        Bitmap preview = api.generatePreviewImage(label, job);
        System.out.println("preview: " + preview.getWidth() + " x " + preview.getHeight());

        System.out.println("label data job, copies printed: "
                + print(api, 2, () -> api.commitData(Collections.singletonList(label), Collections.singletonList(job))));
        System.out.println("bitmap job, copies printed: "
                + print(api, 1, () -> api.commitImageData(0, preview, 50f, 30f, 1, 0, 0, 0, 0, "")));

        System.out.println("setPrinterAutoShutdownTime(2): " + api.setPrinterAutoShutdownTime(2));
        System.out.println("getPrintScaleMultiplier: " + api.getPrintScaleMultiplier());
        api.close();
        // Runs the main looper once more so that callbacks posted during close run before the
        // printer's counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("printer received: " + printer.getPagesReceived() + " pages, "
                + printer.getCopiesPrinted() + " copies, auto-shutdown " + printer.getAutoShutdownTime());
        server.stop();
        responder.stop();
    }

    /** One print job: commits on the first buffer free, waits until its copies are printed, ends. */
    private int print(JCPrintApi api, int copies, Runnable commit) throws InterruptedException {
        // The commit is stored before the job starts, because the first buffer-free callback may
        // arrive at any point after startPrintJob.
        this.commit = commit;
        copiesPrinted = 0;
        api.setTotalPrintQuantity(copies);
        api.startPrintJob(3, 1, 1, this);
        // The job ends once onProgress has fired at least copies times, or when waitFor gives up.
        // The count is returned either way, so a shortfall shows in the output instead of failing
        // the run.
        waitFor(() -> copiesPrinted >= copies);
        System.out.println("endPrintJob: " + api.endPrintJob());
        return copiesPrinted;
    }

    /** The SDK answers on the main looper: run it until the condition holds, ten seconds at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the ten-second limit. When the limit passes it
        // returns silently, and the condition may still be false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Override
    public void onConnectSuccess(String address, int connectMode) {
        System.out.println("connected: " + address + ", mode " + connectMode);
    }

    @Override
    public void onDisConnect() {
        System.out.println("disconnected");
    }

    @Override
    public void onFirmErrors() {
        System.out.println("firmware error");
    }

    @Override
    public void onScan(String printerName, String ipAddress, int port) {
        System.out.println("found: " + printerName + " at " + ipAddress + ":" + port);
        foundAddress = ipAddress;
        foundPort = port;
    }

    @Override
    public void onScanFinish() {
    }

    @Override
    public void onBufferFree(int pageIndex, int queue) {
        // Only the first buffer-free callback of a job commits data, and each commit is a single
        // call covering the whole job.
        if (commit != null) {
            commit.run();
            commit = null;
        }
    }

    @Override
    public void onError(int code) {
        System.out.println("print error " + code);
    }

    @Override
    public void onError(int code, int state) {
        System.out.println("print error " + code + ", state " + state);
    }

    @Override
    public void onProgress(int pageIndex, int printed, HashMap<String, Object> extra) {
        // Each progress callback counts as one copy; the page index and printed count are not
        // used.
        copiesPrinted++;
    }

    @Override
    public void onCancelJob(boolean ok) {
    }
}
