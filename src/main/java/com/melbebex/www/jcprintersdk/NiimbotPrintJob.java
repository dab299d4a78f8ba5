/*
 * Runs one print job on a label printer over an input and output stream pair, as the shared
 * instance returned by getInstance. printPage opens the job on its first page, sends each page's
 * commands and image, then polls the stream for progress frames and turns each into a per-page
 * count and a progress report. cancelJob and endJob close the job. These paths share the inherited
 * printState integer and the stateLock monitor: 0 means no job is open, 1 a page is printing, 5
 * the page has finished, 3 follows a cancel and 4 an error. finishedCount and finishedTasks carry
 * totals from page to page, so the printer's running index can become a per-page count.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

public class NiimbotPrintJob extends BasePrintTask {

    /**
     * Created lazily by getInstance. It is volatile so the double-checked locking there gives
     * other threads a fully built object.
     */
    public static volatile NiimbotPrintJob instance;

    /**
     * Pages already added to finishedCount, so each page is counted once even when several paths
     * report it done.
     */
    public final HashSet<PrintPage> finishedTasks = new HashSet<>(); // 已完成的打印任务

    /**
     * Copies printed on earlier pages of this job, subtracted from each progress index. startJob
     * and resetState set it back to 0 for a new job.
     */
    public int finishedCount = 0; // 已完成的打印张数

    public LinkedBlockingDeque<PrintRunnable> taskQueue = new LinkedBlockingDeque<>();

    public static NiimbotPrintJob getInstance() {
        if (instance == null) {
            synchronized (NiimbotPrintJob.class) {
                if (instance == null) {
                    instance = new NiimbotPrintJob();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean sendEndJob() {
        // Makes up to 20 rounds. Each round sends the end-of-job command and scans every reply
        // packet. A -37 packet is checked for an error report, which throws. A -32 packet is a
        // progress frame and goes to handleProgressPacket, so copies printed meanwhile still
        // count. A -12 packet carries the status: 0x00 waits 500 ms and drops the rest of that
        // reply so the round is retried, and 0x01 ends with true. A round with no -12 packet also
        // uses up one try.
        int times = 0;
        while (times < 20) {
            try {
                boolean isFinished = false;
                NiimbotSppPacket[] packets = DataSend.sendRequest(10, outputStream, inputStream, PrinterConstants.END_PRINT_COMMAND);
                // An empty reply is not retried; it throws as a communication error.
                if (packets.length == 0) {
                    throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                }
                for (NiimbotSppPacket packet : packets) {
                    if (packet.getCommandWord() == -37) {
                        checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.getCommandWord() == -32) {      //进度响应帧
                        handleProgressPacket(packet);
                    }

                    if (packet.getCommandWord() == -12) {
                        byte[] data = packet.getData();
                        if (data != null) {
                            if (data[0] == 0x00) {
                                SystemClock.sleep(500);
                                break;
                            }
                            if (data[0] == 0x01) {
                                isFinished = true;
                            }
                        }
                    }
                }
                if (isFinished) {
                    return true;
                }
                times++;
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            }
        }
        return false;
    }

    @Override
    public void sendEndPage() {
        // Same retry scheme as sendEndJob, with a limit of 10 and reply command -28. Running out of
        // attempts returns silently.
        int times = 0;
        while (times < 10) {
            try {
                boolean isFinished = false;
                NiimbotSppPacket[] packets = DataSend.sendRequest(10, outputStream, inputStream, PrinterConstants.END_PAGE_COMMAND);
                if (packets.length == 0) {
                    throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                }
                for (NiimbotSppPacket packet : packets) {
                    if (packet.getCommandWord() == -37) {
                        checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.getCommandWord() == -32) {      //进度响应帧
                        handleProgressPacket(packet);
                    }

                    if (packet.getCommandWord() == -28) {
                        byte[] data = packet.getData();
                        if (data != null) {
                            if (data[0] == 0x00) {
                                SystemClock.sleep(500);
                                break;
                            }
                            if (data[0] == 0x01) {
                                isFinished = true;
                            }
                        }
                    }
                }
                if (isFinished) {
                    return;
                }
                times++;
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            }
        }
    }

    /**
     * 处理进度响应
     *
     * @param packet  返回数据
     */
    public final void handleProgressPacket(NiimbotSppPacket packet) {
        ProgressResult progressResult = parseProgressResponse(packet.toBytes());
        if (progressResult != null) {
            // The index is counted across the job, so subtracting finishedCount gives this page's
            // count. If an earlier page printed 3 copies, index 5 means 2 copies of this page.
            pagePrintTask.setProgress(progressResult.index - finishedCount);
            double carbon = (pageData.orientation != 90 && pageData.orientation != 270) ? pageData.carbonUsed : pageData.rotatedCarbonUsage; // 根据打印方向选择碳带用量
            HashMap<String, Object> result = new HashMap<>(1);
            // The RFID is added only when the frame carried one; carbonUsed is always reported.
            if (!TextUtils.isEmpty(progressResult.rfid)) {
                result.put("rfid", progressResult.rfid);
            }
            result.put("carbonUsed", carbon);
            reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted(), result);
            // A page with all its copies is counted, and state 5 lets printPage accept the next
            // page.
            if (pagePrintTask.isDone()) {
                updateFinishedCount();
                printState.set(5);
            }
        }
    }

    /**
     * Height comes before width, as DataSend.sendPageSize takes them. -3 is mapped to 6144, and
     * any other non-zero code is thrown as is.
     */
    public final void sendPageSizeChecked(int height, int width) {
        int resultCode = DataSend.sendPageSize(height, width, outputStream, inputStream, callback);
        if (resultCode == -3) {
            throw new JCPrinter.PrinterException(6144);
        }
        if (resultCode != 0) {
            throw new JCPrinter.PrinterException(resultCode);
        }
    }

    /**
     * Same retry scheme with reply command -48 and a limit of 10, returning false when no 0x01
     * status arrives. cancelJob calls it while holding stateLock.
     */
    public boolean cancelPrint() {
        SdkLog.info(NiimbotPrintJob.class.getSimpleName(), "cancelPrint", "call method");
        int times = 0;
        while (times < 10) {
            try {
                boolean isFinished = false;
                NiimbotSppPacket[] packets = DataSend.sendRequest(10, outputStream, inputStream, PrinterConstants.CANCEL_PRINT_COMMAND);
                if (packets.length == 0) {
                    throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                }
                for (NiimbotSppPacket packet : packets) {
                    if (packet.getCommandWord() == -37) {
                        checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.getCommandWord() == -32) {      //进度响应帧
                        handleProgressPacket(packet);
                    }

                    if (packet.getCommandWord() == -48) {
                        byte[] data = packet.getData();
                        if (data != null) {
                            if (data[0] == 0x00) {
                                SystemClock.sleep(500);
                                break;
                            }
                            if (data[0] == 0x01) {
                                isFinished = true;
                            }
                        }
                    }
                }
                if (isFinished) {
                    return true;
                }
                times++;
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            }
        }
        return false;
    }

    /**
     * cancelJob calls this last. With pagePrintTask null, waitProgressResponse returns at once.
     */
    public void resetState() {
        finishedTasks.clear();
        finishedCount = 0;
        pagePrintTask = null;
    }

    /**
     * The current page has printed all its copies: it is counted and the job moves to state 5, so
     * the next page may start.
     */
    public void finishPrint() {
        updateFinishedCount();
        synchronized (stateLock) {
            printState.set(5);
        }
    }

    /**
     * HashSet.add returns false for a page already in the set. So a page's copies are added only
     * once, however many of handleProgressPacket, waitProgressResponse and finishPrint report it.
     */
    public void updateFinishedCount() {
        if (pagePrintTask != null) {
            if (finishedTasks.add(pagePrintTask)) {
                finishedCount += pagePrintTask.getPrinted();
            }
        }
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "updateFinishedCount",  "finishedPrintCount: " + finishedCount);
    }

    @Override
    public int[] computeImageCrop(int labelType, int angle, double width, double height) {
        int[] crop;
        // Trimming for both sides is checked against getMaxWidth, and the same trim fills the
        // second and fourth entries. The third entry is the per-label-type margin converted from
        // millimetres to pixels.
        int trim = BitmapFileUtils.getTrimming(angle, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trim > 0) {
            crop = new int[] {0, trim, mm2Pix(getMarginMm(labelType)), trim};
        } else {
            crop = new int[] {0, 0, mm2Pix(getMarginMm(labelType)), 0};
        }
        return crop;
    }

    /**
     * Bottom margin in millimetres for a label type: 1 mm for type 2, otherwise none.
     */
    public double getMarginMm(int labelType) {
        if (labelType == 2) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getMaxWidth() {
        return 856;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81F;
    }

    @Override
    public PageData createPageData(byte[] data, int width, int height, boolean horizontal, boolean smear) {
        // The horizontal and smear arguments are ignored; pages are always built with both false.
        return super.createPageData(data, width, height, false, false);
    }

    @Override
    public void startJob(PrintCallback printCallback, InputStream in, OutputStream out) {
        // Totals are cleared after the base start, so an index from the new job is not offset by
        // the old one.
        super.startJob(printCallback, in, out);
        finishedTasks.clear();
        finishedCount = 0;
    }

    /**
     * The printer reports progress per page, so the job total is not used.
     */
    @Override
    public void setTotalQuantityOfPrints(int total) {
    }

    @Override
    public HashSet<Integer> getIgnoredErrors() {
        return new HashSet<>();
    }

    /**
     * Prints the current pagePrintTask with pageData and blocks until its copies are reported or
     * the state leaves 1. A printer error from any step ends in state 4.
     */
    @Override
    public void printPage() {
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "printPage", "method begin");
        // PrinterSwitch stays off until endJob, cancelJob or PrinterSettings.setLabelType turns it
        // back on.
        DataProcess.setIgnoredErrors(new byte[0]);
        PrinterSwitch.getInstance().setEnabled(false);
        if (printState.get() == 2) {
            SdkLog.debug(P1PrintTask2.class.getSimpleName(), "printPage", "开始任务之前点击了暂停");
            return;
        }
        try {
            synchronized (stateLock) {
                SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "printPage", "start print begin");
                int currentState = printState.get();
                // A page starts only from state 0 (no job open) or state 5 (previous page done);
                // any other state returns without sending.
                if (currentState != 0
                        && currentState != 5) {
                    SdkLog.error(NiimbotPrintJob.class.getSimpleName(), "printPage", "failed to start print cause of wrong state:" + currentState);
                    return;
                }
                // Only the first page sends the start-of-job command; later pages arrive in state
                // 5 and skip it.
                if (printState.get() == 0) {
                    sendStartJob();
                }
                printState.set(1);
                SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "printPage", "send page data begin");
                currentState = printState.get();
                // Commands go out in a fixed order: page start, an RFID write (only on printer
                // types 2050 and 2052, and only when the page has a payload), page size as height
                // then width, the copies still due, the image, and page end.
                if (currentState == 1) {
                    sendPageStart();
                    if (null != pagePrintTask.payload && pagePrintTask.payload.length > 0 && (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType)) {
                        sendWriteRfid(pagePrintTask.payload);
                    }
                    sendPageSizeChecked(pageData.height, pageData.width);
                    sendPrintTimes(pagePrintTask.remain);
                    sendPageData(pageData);
                    sendEndPage();
                    try {
                        // Object.wait releases stateLock for up to 10 ms, so a thread blocked on
                        // it, such as cancelJob, can get in.
                        stateLock.wait(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "printPage", "send page data end");
                } else {
                    SdkLog.error(NiimbotPrintJob.class.getSimpleName(), "printPage", "failed to send page data cause of wrong state:" + currentState);
                    taskQueue.clear();
                }
            }
            // sendEndPage may already have seen the final progress frame and set state 5, in which
            // case no polling is needed. A cancel or an error skips polling as well.
            if (printState.get() == 1) {
                waitProgressResponse(true);
            }
        } catch (JCPrinter.PrinterException e) {
            printState.set(4);
            handleException(e);
        }
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "printPage", "end");
    }

    /**
     * A finished page is counted and moved to state 5 straight away. Otherwise up to three reads
     * are tried, stopping early on state 3 or 4 or on the first read that yields progress. When
     * printNext is true and the state is still 1, the method calls itself again, and this
     * continues until a later call finds the page done or the state has changed. cancelJob passes
     * false so only one pass is made.
     */
    public void waitProgressResponse(boolean printNext) {
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "waitProgressResponse", "begin isContinue:" + printNext);
        if (pagePrintTask == null) {
            return;
        }
        if (pagePrintTask.isDone()) {
            updateFinishedCount();
            synchronized (stateLock) {
                printState.set(5);
            }
            return;
        }
        int times = 0;
        while (times < 3) {
            if (printState.get() == 3 || printState.get() == 4) {
                break;
            }
            // Each read can block for several seconds in waitPrintQuantityResponse. It returns
            // null when no progress frame arrived.
            ProgressResult progress = readProgressResponse(printNext);
            if (progress != null) {
                SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "waitProgressResponse", "progress:" + progress);
                // This is the same per-page conversion as handleProgressPacket; the done check
                // happens at the start of the next call.
                pagePrintTask.setProgress(progress.index - finishedCount);
                SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "waitProgressResponse", "progress response:" + progress.index + ", task remain quantity:" + pagePrintTask.remain);
                double carbon = (pageData.orientation != 90 && pageData.orientation != 270) ? pageData.carbonUsed : pageData.rotatedCarbonUsage; // 根据打印方向选择碳带用量
                HashMap<String, Object> result = new HashMap<>(1);
                if (!TextUtils.isEmpty(progress.rfid)) {
                    result.put("rfid", progress.rfid);
                }
                result.put("carbonUsed", carbon);
                reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted(), result);
                break;
            }
            times++;
        }
        if (printNext && printState.get() == 1) {
            waitProgressResponse(true);
        }
    }

    /**
     * Waits for input, then reads every byte available at that moment into one buffer. It throws
     * if the buffer holds an error report; otherwise it parses it. It returns null when the wait
     * ended with nothing to read. check is passed through so a paused, cancelled or failed job
     * stops waiting early.
     */
    public ProgressResult readProgressResponse(boolean check) {
        byte[] reply;
        try {
            waitPrintQuantityResponse(0, 0, check);
            if (inputStream.available() > 0) {
                reply = new byte[inputStream.available()];
                DataSend.readData(inputStream, reply);
                checkAbnormalResponse(reply);
                return parseProgressResponse(reply);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
        return null;
    }

    /**
     * Searches the reply for the error frames that DataGenerator builds for codes 1 to 8, then
     * 0x0A, 0x0E and 0x0F, and throws on the first match after setting state 4. Codes 1 to 8
     * become the code shifted left by 8 (code 3 gives 768), and only these codes set
     * printerErrorOccurred. A reply with none of these frames returns normally.
     */
    public final void checkAbnormalResponse(byte[] data) {

        for (int i = 1; i <= 8; i++) {
            byte[] bytes = DataGenerator.generateAbnormalResponse(i);
            if (DataCheck.isContainData(data, bytes)) {
                printState.set(4);
                PrinterConstants.printerErrorOccurred = true;
                throw new JCPrinter.PrinterException(i << 8);
            }
        }

        byte[] bytes = DataGenerator.generateAbnormalResponse(0x0A);
        if (DataCheck.isContainData(data, bytes)) {
            printState.set(4);

            throw new JCPrinter.PrinterException(5120);
        }

        bytes = DataGenerator.generateAbnormalResponse(0x0E);
        if (DataCheck.isContainData(data, bytes)) {
            printState.set(4);
            throw new JCPrinter.PrinterException(3328);
        }

        bytes = DataGenerator.generateAbnormalResponse(0x0F);
        if (DataCheck.isContainData(data, bytes)) {
            printState.set(4);
            throw new JCPrinter.PrinterException(3072);
        }
    }

    /**
     * Polls inputStream.available, waiting up to 50 ms on stateLock between polls so the lock
     * stays free, until bytes are ready. times and len seed the counters, and a non-zero len skips
     * the wait entirely. With check true in state 2, 3 or 4, it gives up after 50 polls. After 150
     * polls it throws 5644 if still in state 1, and otherwise returns with nothing read.
     */
    public void waitPrintQuantityResponse(int times, int len, boolean check) throws IOException {
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait begin, printState: " + printState);
        int readLen = len;
        while (readLen == 0) {
            int currentState = printState.get();
            // 已取消、暂停或失败时，等待一段时间后不再等待
            if ((currentState == 3 || currentState == 2 || currentState == 4) && check && times >= 50) {
                SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait interrupt, printState: " + printState);
                break;
            }
            readLen = inputStream.available();
            if (++times <= 150) {
                synchronized (stateLock) {
                    try {
                        stateLock.wait(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                continue;
            }
            if (printState.get() == 1) {
                SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait timeout");
                throw new JCPrinter.PrinterException(5644);
            }
            break;
        }
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait end, printState: " + printState);
    }

    /**
     * Returns the first usable progress frame (type -32). The first payload byte is the high part
     * of the count and the second the low part, so 0x01 0x02 gives 258. A 14-byte payload adds the
     * 12 RFID bytes that follow the count. A 2-byte payload has no RFID and returns null at once
     * when the page writes an RFID on printer type 2050 or 2052. Other lengths are passed over,
     * and type -58 is only logged. pagePrintTask must be set when a 2-byte frame arrives.
     */
    public final ProgressResult parseProgressResponse(byte[] data) {
        for (PrinterFrame frame : PrinterFrame.parseFrames(data)) {
            if (frame.type == -32) {
                if (frame.payload.length == 2) {
                    if (null != pagePrintTask.payload && pagePrintTask.payload.length > 0 && (JCPrinter.printerType == 2050 || JCPrinter.printerType == 2052)) {
                        return null;
                    }
                    return new ProgressResult((ByteUtil.byte2int(frame.payload[0]) << 8) + ByteUtil.byte2int(frame.payload[1]), new byte[0]);
                }
                if (frame.payload.length == 14) {
                    return new ProgressResult((ByteUtil.byte2int(frame.payload[0]) << 8) + ByteUtil.byte2int(frame.payload[1]), Arrays.copyOfRange(frame.payload, 2, 14));
                }
            } else if (frame.type == -58) {
                SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "byteToProgress", "reset timeout");
            }
        }
        return null;
    }

    /**
     * Only a result of -3 stops the page, as error 5120. Any other non-zero result and any I/O
     * error are just logged, and printing continues.
     */
    public final void sendWriteRfid(byte[] rfidBytes) {
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "sendWriteRFID", ByteUtil.toHexLog(rfidBytes));
        try {
            int resultCode = DataSend.sendWriteRFID(rfidBytes, outputStream, inputStream, callback);
            if (resultCode == -3) {
                throw new JCPrinter.PrinterException(5120);
            } else if (resultCode == 0) {
                SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "sendWriteRFID", "success");
                return;
            }
        } catch (IOException ignored) {
        }
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "sendWriteRFID", "fail");
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream in, PrintCallback callback) {
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "cancelJob", "begin");
        int currentState;
        synchronized (stateLock) {
            SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "cancelJob", "synchronized begin");
            currentState = printState.get();
            if (currentState == 1) {
                cancelPrint();
                printState.set(3);
                SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "cancelJob", "set state:PRINT_STATE_CANCEL");
            }
            SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "cancelJob", "synchronized end");
        }

        if (currentState == 6) {
            printState.set(0);
        } else if (printState.get() == 4
                || printState.get() == 5) {
            endJob(out, in, callback);
            printState.set(0);
        } else if (printState.get() == 3) {
            if (null != pagePrintTask && !pagePrintTask.isDone()) {
                try {
                    // false limits this to a single pass of up to three reads.
                    waitProgressResponse(false);
                } catch (JCPrinter.PrinterException ignored) {
                }
            }
            endJob(out, in, callback);
            printState.set(0);
        }
        resetState();
        PrinterSwitch.getInstance().setEnabled(true);
        taskQueue.clear();
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "cancelJob", "end");
        return true;
    }

    @Override
    public boolean endJob(OutputStream out, InputStream in, PrintCallback callback) {
        synchronized (stateLock) {
            // With no job open, this returns before the try, so the finally block does not run and
            // PrinterSwitch is left as it is.
            if (printState.get() == 0) {
                return true;
            }
        }
        try {
            // The false result of sendEndJob after running out of retries is not checked, and the
            // state still returns to 0.
            sendEndJob();
            printState.set(0);
        } catch (JCPrinter.PrinterException e) {
            // The state is not reset on failure; cancelJob sets 0 itself after calling this.
            handleException(e);
            return false;
        } finally {
            PrinterSwitch.getInstance().setEnabled(true);
        }
        return true;
    }

    public static abstract class PrintRunnable implements Runnable {
        public PrintRunnable(String tag) {

        }
    }

    /**
     * Holds one parsed progress frame: the printer's copy index and the RFID converted to a string
     * by ByteUtil.
     */
    public static class ProgressResult {

        public int index; // 当前打印张数
        public String rfid; // RFID
        public int reserved = 0; // 保留

        public ProgressResult(int index, byte[] rfidBytes) {
            this.index = index;
            this.rfid = ByteUtil.convertRFIDBytesToString(rfidBytes);
        }

        @Override
        public String toString() {
            return "index:" + this.index + "rfid:" + this.rfid;
        }
    }
}
