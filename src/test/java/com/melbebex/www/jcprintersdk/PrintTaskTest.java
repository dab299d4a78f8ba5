package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.StandInPrinter;
import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * The print tasks on their own: page building, reply parsing, and a page printed or cancelled
 * against the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintTaskTest {

    private final ErrorRecorder callback = new ErrorRecorder();
    private final List<Integer> errors = callback.errors;
    private StandInPrinter printer;

    @After
    public void tearDown() {
        if (printer != null) {
            printer.stop();
        }
    }

    /** Starts a job of {@code task} on a link to the printer stand-in. */
    private void startOnPrinter(BasePrintTask task) throws IOException {
        printer = new StandInPrinter(256, 1);
        PipedOutputStream toPrinter = new PipedOutputStream();
        PipedOutputStream toSdk = new PipedOutputStream();
        PipedInputStream fromSdk = new PipedInputStream(toPrinter, 1 << 16);
        printer.start(fromSdk, toSdk);
        task.startJob(callback, new PipedInputStream(toSdk, 1 << 16), toPrinter);
    }

    /** A link whose far end answers with {@code reply} once something was written. */
    private static InputStream answerAfterWrite(final ByteArrayOutputStream written, final byte[] reply) {
        return new InputStream() {
            private int pos;

            @Override
            public int available() {
                return written.size() > 0 ? reply.length - pos : 0;
            }

            @Override
            public int read() {
                return available() > 0 ? reply[pos++] & 0xFF : -1;
            }
        };
    }

    @Test
    public void progressReplyAfterOtherBytesIsRead() {
        B32V3PrintTask task = new B32V3PrintTask();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        byte[] progress = DataGenerator.buildFrame((byte) 0xB3, (byte) 0, (byte) 3, (byte) 1, (byte) 0,
                (byte) 0x03, (byte) 0xE8, (byte) 0, (byte) 0, (byte) 0);
        byte[] reply = new byte[progress.length + 2];
        System.arraycopy(progress, 0, reply, 2, progress.length);
        task.outputStream = written;
        task.inputStream = answerAfterWrite(written, reply);
        task.printState.set(1);

        task.queryProgress(true);

        assertEquals(3, task.lastPage);
    }

    @Test
    public void gapShorterThanTheGapOffsetInPixelsIsRefused() {
        // Label type 2 crops 6 mm (48 dots); a 40-dot gap cannot hold it.
        try {
            new B3sPrintTask().computeImageCrop(2, 0, 400, 40);
            fail("crop of 48 dots accepted on a 40-dot gap");
        } catch (JCPrinter.PrinterException e) {
            assertEquals(6145, e.errorCode);
        }
    }

    @Test
    public void cropLeavingNoImageIsReportedAsAnError() {
        B3sPrintTask task = new B3sPrintTask();
        task.callback = callback;
        task.orientation = 2;
        Bitmap bitmap = Bitmap.createBitmap(48, 240, Bitmap.Config.ARGB_8888);

        // Turned by 90 degrees, the 6 mm wide page is all gap offset (48 dots) for label type 2.
        Object page = task.generatePageData(90, bitmap, 6, 30, 0, 0, 0, 0, 0);

        assertNull(page);
        assertEquals(1, errors.size());
    }

    @Test
    public void patternEndingAtTheEndIsFound() {
        B3sPrintTask task = new B3sPrintTask();
        byte[] source = {0x10, 0x55, 0x55, (byte) 0xE0};

        assertEquals(1, task.indexOfBytes(source, PrinterConstants.PAGE_STATUS_PATTERN, 0, source.length));
    }

    @Test
    public void failureInsidePageIsReported() throws IOException {
        B3sPrintTask task = new B3sPrintTask();
        startOnPrinter(task);

        // A page without page data: the height step fails with a NullPointerException.
        task.commitData(new PrintPage(1, null, 1), "1.00", "1.00");

        assertEquals(4, task.printState.get());
        assertEquals(1, errors.size());
    }

    @Test
    public void cancelWhileCopiesAreAwaitedEndsThePage() throws IOException {
        PageProgressPrintTask task = new PageProgressPrintTask() {
            @Override
            public int readPrintResponse(InputStream inputStream) {
                // The user cancels while the copies of the page are awaited.
                cancelJob(outputStream, inputStream, callback);
                return 0;
            }
        };
        startOnPrinter(task);
        task.softwareVersion = "1.00";
        task.pageData = task.createPageData(new byte[8 * 8], 8, 8, false, true);
        task.pagePrintTask = new PrintPage(1, task.pageData, 2);

        task.printPage();

        assertNull(task.pagePrintTask);
        assertEquals(1, printer.getJobsEnded());
    }

    @Test
    public void cancelWhileBitmapIsDrawnEndsTheJob() {
        final BitmapPrintJob[] job = new BitmapPrintJob[1];
        zpBluetoothPrinter zp = new zpBluetoothPrinter(RuntimeEnvironment.getApplication()) {
            @Override
            public synchronized boolean drawBitmap(Bitmap bitmap, int x, int y, int width, int height,
                                                   int rotate, int labelType) {
                // The user cancels while the label is drawn.
                job[0].cancelJob(null, null, callback);
                return true;
            }
        };
        job[0] = new BitmapPrintJob(zp);
        job[0].startJob(callback, null, null);
        PrintPage page = new PrintPage(1, Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888), 3);

        job[0].commitData(page, "", "");

        assertEquals(1, page.getPrinted());
    }

    @Test
    public void statusReplyWithBadCountIsInvalid() {
        BluetoothConnection status = new BluetoothConnection(BluetoothAdapter.getDefaultAdapter(), "00:11:22:33:44:55");
        byte[] reply = ("\u0002" + "X 0 00 00        " + "\r\r\n").getBytes(StandardCharsets.US_ASCII);
        status.inputStream = new ByteArrayInputStream(reply);
        SnbcPrintTask task = new SnbcPrintTask(new PrinterCommandSet(), status);

        int result = task.queryStatus(new int[1], new int[1], new byte[2]);

        assertEquals(-1, result);
    }
}
