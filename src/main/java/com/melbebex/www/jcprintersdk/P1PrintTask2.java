/*
 * Prints one rendered page on a printer with 11.81 dots per mm, as a lazily created singleton
 * NiimbotPrintJob. printPage trims leading and trailing blank rows, rebuilds the page data, then
 * queues start, page and progress runnables in taskQueue and runs them in order on the calling
 * thread. Each progress read parses a page index from inputStream, reports it with a carbon figure
 * and queues another read until the page task is done. cancelJob, sendEndJob and the error paths
 * share printState, taskQueue and the PrinterSwitch flag with that loop; the code uses state 1 for
 * printing, 2 for paused, 3 for cancelling, 4 for error and 0 after a cancel.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter.PrinterException;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P1PrintTask2 extends NiimbotPrintJob {

    public static volatile P1PrintTask2 instance;

    /**
     * Double-checked locking on the volatile field means concurrent first calls create only one
     * instance.
     */
    public static P1PrintTask2 getInstance() {
        if (instance == null) {
            synchronized (P1PrintTask2.class) {
                if (instance == null) {
                    instance = new P1PrintTask2();
                }
            }
        }
        return instance;
    }

    /**
     * Count of blank rows above the first printed row, set in printPage and sent as the top
     * margin.
     */
    public int headerLength;
    /**
     * Rows between the leading and trailing blank rows; it is sent as the page height, sets how
     * often sendPageData checks, and feeds the carbon figure.
     */
    public int printLength;
    /**
     * Set by setTotalQuantityOfPrints; printPage throws 24737 when it is zero or less.
     */
    public int totalQuantity;
    /**
     * Reset in startJob and raised once per progress report; sent as the page number when a job
     * starts.
     */
    public int printedCount;

    @Override
    public int getMaxWidth() {
        return 664;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81F;
    }

    @Override
    public int mm2Pix(double mm) {
        double mmToDots = mm * 11.81;
        // Rounds up unless the fraction is below 1e-10, e.g. 1.5 mm gives 17.715 and so 18 dots,
        // while 0 mm gives 0.
        return mmToDots - Math.floor(mmToDots) < 1e-10 ? (int) mmToDots : (int) mmToDots + 1;
    }

    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Clearing the queue and counter keeps runnables and counts left over from an earlier job
        // from running in this one.
        super.startJob(callback, inputStream, outputStream);
        taskQueue.clear();
        printedCount = 0;
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
        totalQuantity = totalQuantityOfPrints;
    }

    @Override
    public PageData createPageData(byte[] monoBitmap, int oriWidth, int oriHeight, boolean rotate, boolean background) {
        return ImageDataUtil.createPageData(monoBitmap, oriWidth, oriHeight, 200, getMaxWidth(), rotate, background);
    }

    public double toCarbonUnits(double dots) {
        // Converts dots back to mm and rounds up to two decimals, e.g. 100 dots gives 8.4674 and
        // so 8.47.
        BigDecimal raw = new BigDecimal(dots / 11.81);
        return raw.setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    @Override
    public HashSet<Integer> getIgnoredErrors() {
        // A new empty set on each call, so no printer error is ignored.
        return new HashSet<>();
    }

    @Override
    public void sendPageHeight(PageData pageData) {
        // The trimmed printLength, not the full page height, is sent with the page width.
        int response = DataSend.sendPageSize(printLength, pageData.width, outputStream, inputStream, callback);
        if (response != 0) {
            printState.set(4);
            throw new PrinterException(response);
        }
    }

    @Override
    public NiimbotPrintJob.ProgressResult readProgressResponse(boolean check) {
        try {
            // Blocks until bytes arrive or the wait gives up; the buffer is then sized from what
            // is available, so after a quiet timeout it can be empty and the parse yields -1.
            waitForPrintQuantity(0, 0);
            byte[] data = new byte[inputStream.available()];
            DataSend.readData(inputStream, data);
            NiimbotPrintJob.ProgressResult progress = parsePrintQuantity(data);
            SdkLog.debug(P1PrintTask2.class.getSimpleName(), "waitPrintQuantityResponse", "progress is null " + (progress.index == -1));
            // Checks abnormal responses 1 to 8; if several match, the highest k is kept in
            // reserved.
            for (int k = 1; k <= 8; k++) {
                if (DataCheck.isContainData(data, DataGenerator.generateAbnormalResponse(k))) {
                    progress.reserved = k;
                }
            }
            // With a valid index the abnormal code travels in reserved, and the caller throws it
            // later. Without an index the first matching k throws k << 8, e.g. 3 gives 0x0300. If
            // nothing matches, null is returned below.
            if (progress.index != -1) {
                return progress;
            } else {
                // 校验异常
                for (int k = 1; k <= 8; k++) {
                    if (DataCheck.isContainData(data, DataGenerator.generateAbnormalResponse(k))) {
                        PrinterConstants.isAbnormal = true;
                        printState.set(4);
                        throw new PrinterException(k << 8);
                    }
                }
            }
        } catch (IOException e) {
            printState.set(4);
            // 打印状态异常，获取打印进度异常
            throw new PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
        SdkLog.debug(P1PrintTask2.class.getSimpleName(), "waitPrintQuantityResponse", "progress return null");
        return null;
    }

    /**
     * Polls available() every 40 ms until data arrives. After 500 polls (about 20 s) it throws
     * 0x160C only while printState is 1 and otherwise just returns. A nonzero len skips the wait.
     */
    public void waitForPrintQuantity(int receiveTime, int len) throws IOException {
        SdkLog.debug(P1PrintTask2.class.getSimpleName(), "waitPrintQuantityResponse", "begin");
        while (len == 0) {
            len = inputStream.available();
            receiveTime++;
            try {
                if (receiveTime > 500) {
                    SdkLog.debug(P1PrintTask2.class.getSimpleName(), "waitPrintQuantityResponse", "timeout");
                    if (printState.get() == 1) {
                        printState.set(4);
                        // 等待进度真实值返回失败
                        throw new PrinterException(0x160C);
                    }
                    break;
                } else {
                    Thread.sleep(40);
                }
            } catch (InterruptedException e) {
                printState.set(4);
                SdkLog.debug(P1PrintTask2.class.getSimpleName(), "waitPrintQuantityResponse", "InterruptedException");
                // Restores the interrupt flag that the caught exception cleared, after marking the
                // job as failed.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        try {
            // Returns true unless sendEndJob throws, and its false result also gives true here.
            sendEndJob();
            PrinterSwitch.getInstance().setEnabled(true);
            return true;
        } catch (PrinterException e) {
            handleException(e);
            return false;
        }
    }

    @Override
    public void printPage() {
        // Clears ignored errors and disables PrinterSwitch for the print; sendEndJob, endJob and
        // cancelJob re-enable it.
        DataProcess.setIgnoredErrors(new byte[0]);
        PrinterSwitch.getInstance().setEnabled(false);
        PageData currentPageData = pageData;
        byte[] printData = currentPageData.data;
        headerLength = ImageDataUtil.countLeadingBlankRows(printData, currentPageData.width);
        int trailingLength = ImageDataUtil.countTrailingBlankRows(printData, pageData.width);
        // e.g. height 400 with 30 leading and 50 trailing blank rows gives printLength 320.
        printLength = pageData.height - headerLength - trailingLength;

        PageData processedPageData;
        // 整页空白时，发送一页最小的空白数据
        if (pageData.height == trailingLength) {
            List<List<Byte>> rows = new ArrayList<>();
            printLength = 60;
            List<Byte> emptyRow = ImageDataUtil.buildRow(printLength, (byte) 0, (byte) 0);
            rows.add(emptyRow);
            List<List<List<Byte>>> processed = new ArrayList<>();
            processed.add(rows);
            processedPageData = ImageDataUtil.toPageData(processed);
            processedPageData.height = printLength;
            processedPageData.width = 30;
            headerLength = 30;
        } else {
            SdkLog.debug(P1PrintTask2.class.getSimpleName(), "printPage", "重新组装打印数据开始");
            PageData before = pageData;
            // Non-blank pages are rebuilt from the original bitmap with rotate and background both
            // true.
            processedPageData = createPageData(before.data, before.width, before.height, true, true);
            SdkLog.debug(P1PrintTask2.class.getSimpleName(), "printPage", "重新组装打印数据结束");
        }
        try {
            wait(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rejects lengths that cannot fit the page with 6145; the blank-page path always passes
        // because printLength was set to 60.
        if (headerLength > pageData.height || trailingLength > pageData.height || printLength <= 0) {
            throw new PrinterException(6145);
        }

        if (totalQuantity <= 0) {
            throw new PrinterException(24737);
        }

        // 添加打印任务
        try {
            // If paused before anything was queued, nothing is sent and the job simply returns.
            if (printState.get() == 2) {
                SdkLog.debug(P1PrintTask2.class.getSimpleName(), "printPage", "开始任务之前点击了暂停");
                return;
            }
            // 起始页队列
            taskQueue.add(new NiimbotPrintJob.PrintRunnable("print_start") {
                @Override
                public void run() {
                    SdkLog.debug(P1PrintTask2.class.getSimpleName(), "printPage", "print_start Queue :" + printState);
                    sendStartJob();
                    P1PrintTask2.this.sendPageNumber(printedCount, totalQuantity);
                }
            });
            // 打印页队列
            final PageData finalProcessedPageData = processedPageData;
            // Order matters: page start, top margin, height, remaining copies, data, then end
            // page.
            taskQueue.add(new NiimbotPrintJob.PrintRunnable("print_page") {
                @Override
                public void run() {
                    SdkLog.debug(P1PrintTask2.class.getSimpleName(), "printPage", "sendPageStart Queue :" + printState);
                    P1PrintTask2.this.sendPageStart();
                    P1PrintTask2.this.sendMarginTop(headerLength);
                    P1PrintTask2.this.sendPageHeight(finalProcessedPageData);
                    P1PrintTask2.this.sendPrintTimes(pagePrintTask.remain);
                    P1PrintTask2.this.sendPageData(finalProcessedPageData);
                    P1PrintTask2.this.sendEndPage();
                }
            });
            // 打印状态队列
            taskQueue.add(new NiimbotPrintJob.PrintRunnable("wait_progress") {
                @Override
                public void run() {
                    SdkLog.debug(P1PrintTask2.class.getSimpleName(), "printPage", "wait_progress Queue :" + printState);
                    P1PrintTask2.this.waitProgressResponse(true);
                }
            });
            // 依次执行队列中的任务
            while (!taskQueue.isEmpty()) {
                SdkLog.debug(P1PrintTask2.class.getSimpleName(), "printPage", "printState :" + printState);
                taskQueue.poll().run();
            }

        } catch (PrinterException exception) {
            printState.set(4);
            taskQueue.clear();
            handleException(exception);
        }
    }

    @Override
    public boolean sendEndJob() {
        try {
            // The queue is cleared whatever the result, and the finally re-enables PrinterSwitch
            // even if the check throws; a nonzero response calls onError(5632, 3).
            int response = DataCheck.checkEndJob(15, outputStream, inputStream, callback);
            taskQueue.clear();
            if (response == 0) {
                return true;
            } else if (callback != null) {
                // 结束任务失败
                callback.onError(5632, 3);
            }
        } finally {
            PrinterSwitch.getInstance().setEnabled(true);
        }
        return false;
    }

    @Override
    public void sendPageData(PageData pageData) {
        // After each band, if at least chunkHeight rows remain, a numbered check is sent. For
        // example, with printLength 320 and chunkHeight 100, bands 1 to 3 are checked as packets 1
        // to 3, and then the remaining 20 rows skip the check.
        int remainingLength = printLength;
        int totalPacket = 1;
        // 发送页数据，每满一个数据块高度校验一次
        PageData.PageBand[] pageBands = pageData.bands;
        for (PageData.PageBand pageBand : pageBands) {
            for (int i = 0; i < pageBand.blocks.length; i++) {
                writeChunk(pageBand.blocks[i]);
            }
            if (remainingLength >= BasePrintTask.chunkHeight) {
                // The last argument tells the check whether the job is idle (state 0); a failed
                // check throws 0x0603.
                boolean checked = DataCheck.printCheckData200(outputStream, inputStream, totalPacket, printState.get() == 0);
                remainingLength = remainingLength - BasePrintTask.chunkHeight;
                if (checked) {
                    totalPacket++;
                } else {
                    printState.set(4);
                    throw new PrinterException(0x0603);
                }
            }
        }
    }

    @Override
    public void sendEndPage() {
        // Any nonzero end-page response becomes 0x1606.
        int response = DataCheck.checkEndPage(20, outputStream, inputStream, callback);
        SdkLog.info(BasePrintTask.class.getCanonicalName(), "sendEndPage", "receive response");
        if (response != 0) {
            // 结束页打印失败
            throw new PrinterException(0x1606);
        }
    }

    @Override
    public void sendStartJob() {
        // Skipped while printing (state 1), so it only goes out at the start of a job.
        if (printState.get() != 1) {
            int response = DataSend.printStartInstructionSend(outputStream, inputStream);
            if (response != 0) {
                // 开始打印任务失败
                throw new PrinterException(0x0902);
            }
        }
    }

    public void sendPageNumber(int pageNumber, int printNumber) {
        if (printState.get() != 1) {
            // Success moves printState to 1, which gates sendStartJob and the progress loop.
            int result = DataSend.printPageNumberInstructionSend(pageNumber, printNumber, outputStream, inputStream, callback);
            if (result != 0) {
                printState.set(4);
                throw new PrinterException(result);
            }
            printState.set(1);
        }
    }

    public void sendMarginTop(int marginTop) {
        int result = DataSend.printMarginTopInstructionSend(marginTop, outputStream, inputStream, callback);
        if (result != 0) {
            printState.set(4);
            throw new PrinterException(result);
        }
    }

    public void sendPrintTimes(int times) {
        int response = DataSend.printTimesInstructionSend(times, outputStream, inputStream, callback);
        if (response != 0) {
            printState.set(4);
            throw new PrinterException(response);
        }
    }

    @Override
    public void waitProgressResponse(boolean isContinue) {
        SdkLog.debug(P1PrintTask2.class.getSimpleName(), "waitProgress", "beginisContinue:" + isContinue + "   finishedPrintCount:" + finishedCount);
        if (pagePrintTask == null) {
            SdkLog.debug(P1PrintTask2.class.getSimpleName(), "waitProgress", "null == pagePrintTask");
            return;
        }
        if (printState.get() != 1 && isContinue) {
            return;
        }
        NiimbotPrintJob.ProgressResult result = readProgressResponse(isContinue);
        int progress = result == null ? -1 : result.index;
        if (-1 != progress) {
            // An index above the total counts as one page. Otherwise the page task's progress is set to the
            // difference from finishedCount.
            if (progress > pagePrintTask.quantity) {
                pagePrintTask.consumeOne();
            } else {
                pagePrintTask.setProgress(progress - finishedCount);
            }
            HashMap<String, Object> extra = new HashMap<>(1);
            // e.g. printLength 320 gives 320 / 11.81 = 27.0957, reported as 27.10.
            extra.put("carbonUsed", toCarbonUnits(printLength));
            reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted(), extra);
            printedCount++;
            // Once the page task is done, finishPrint runs and no further wait is queued.
            if (pagePrintTask.isDone()) {
                finishPrint();
                return;
            }
            // The cancel path reads progress once and stops here, before the reserved check.
            if (!isContinue) {
                return;
            }
            // An abnormal code carried with a valid index throws after the report, e.g. reserved 2
            // gives 0x0200.
            if (result.reserved != 0) {
                PrinterConstants.isAbnormal = true;
                printState.set(4);
                throw new PrinterException(result.reserved << 8);
            }
            // 继续等待下一次进度
            taskQueue.add(new NiimbotPrintJob.PrintRunnable("wait_progress") {
                @Override
                public void run() {
                    P1PrintTask2.this.waitProgressResponse(true);
                }
            });
        }
    }

    @Override
    public boolean cancelPrint() {
        try {
            // True only when the instruction returns 0; any exception is printed and gives false.
            int result = DataSend.cancelPrintInstructionSend(outputStream, inputStream);
            if (result == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "cancelJob", "begin" + "---printState:" + printState);
        try {
            // 已暂停时直接取消
            synchronized (stateLock) {
                if (printState.get() == 2) {
                    printState.set(0);
                    return true;
                }
            }
            if (printState.get() == 4) {
                boolean ok = endJob(outputStream, inputStream, callback);
                printState.set(0);
                PrinterSwitch.getInstance().setEnabled(true);
                return ok;
            }
            printState.set(3);
            DataSend.sCancelJob = true;
            final AtomicBoolean cancelled = new AtomicBoolean();
            final CountDownLatch latch = new CountDownLatch(1);
            taskQueue.add(new NiimbotPrintJob.PrintRunnable("cancel_job") {
                @Override
                public void run() {
                    if (!P1PrintTask2.this.cancelPrint()) {
                        cancelled.set(false);
                        latch.countDown();
                        return;
                    }
                    // With state 1 a timed-out progress wait throws 0x160C, and the empty catch
                    // below absorbs it so that endJob still runs.
                    printState.set(1);
                    // 要防止还没打印完，提前调用结束指令
                    if (pagePrintTask != null && !pagePrintTask.isDone()) {
                        try {
                            P1PrintTask2.this.waitProgressResponse(false);
                        } catch (PrinterException e) {
                            // 等待进度真实值返回失败
                        }
                    }
                    //结束打印任务
                    P1PrintTask2.this.endJob(outputStream, inputStream, callback);
                    PrinterSwitch.getInstance().setEnabled(true);
                    // 清除队列
                    resetState();
                    pagePrintTask = null;
                    taskQueue.clear();
                    printState.set(0);
                    cancelled.set(true);
                    latch.countDown();
                }
            });
            // If the cancel runnable is alone in the queue, no print loop is draining it, so it
            // runs here; otherwise the print loop runs it and this thread waits up to 5 s,
            // returning false on timeout.
            if (taskQueue.size() == 1) {
                taskQueue.poll().run();
            } else {
                try {
                    latch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            SdkLog.debug(NiimbotPrintJob.class.getSimpleName(), "cancelJob", "end");
            return cancelled.get();
        } finally {
            PrinterSwitch.getInstance().setEnabled(true);
        }
    }

    @Override
    public void prepareMargin(int angle, JSONObject param, double canvasWidth, double canvasHeight) throws JSONException {
        if (param.has("margin")) {
            JSONArray margin = param.getJSONArray("margin");

            // 边距传参错误
            if (margin.length() != 4) {
                throw new PrinterException(5376);
            }

            for (int index = 0; index < margin.length(); index++) {
                if (margin.getDouble(index) < 0) {
                    throw new PrinterException(5376);
                }
            }

            // Trimming is computed from the unswapped canvas size, before the swap for 90 and 270
            // degrees.
            int trimming = BitmapFileUtils.getTrimming(angle, mm2Pix(canvasWidth), mm2Pix(canvasHeight), BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
            final boolean rotated = (angle == 90 || angle == 270);
            if (rotated) {
                double temp = canvasHeight;
                canvasHeight = canvasWidth;
                canvasWidth = temp;
            }
            // 边距传参错误
            if (canvasHeight <= margin.getDouble(0) + margin.getDouble(2)
                    || canvasWidth <= margin.getDouble(1) + margin.getDouble(3)) {
                throw new PrinterException(5376);
            }

            if (trimming <= 0) { // 不裁剪
                for (int index = 0; index < margin.length(); index++) {
                    double currentValue = margin.getDouble(index);
                    // Each margin is raised to at least 1.5 mm, e.g. 1.0 mm becomes 18 dots.
                    if (currentValue < 1.5) {
                        currentValue = 1.5;
                    }
                    margin.put(index, mm2Pix(currentValue));
                }
            } else { // 裁剪
                // When trimming is positive, left and right become at least trimming + 18 dots,
                // e.g. 1 mm (12 dots) with trimming 10 gives 28. Only top and bottom get the 1.5
                // mm floor.
                margin
                        .put(0, mm2Pix(Math.max(margin.getDouble(0), 1.5)))
                        .put(1, Math.max(mm2Pix(margin.getDouble(1)), trimming + 18))
                        .put(2, mm2Pix(Math.max(margin.getDouble(2), 1.5)))
                        .put(3, Math.max(mm2Pix(margin.getDouble(3)), trimming + 18));
            }
        } else {
            // 默认边距1.5mm
            JSONArray margin = new JSONArray();
            // Without a margin key, all four sides get mm2Pix(1.5) = 18 dots.
            int defaultMargin = mm2Pix(1.5);
            margin.put(defaultMargin)
                    .put(defaultMargin)
                    .put(defaultMargin)
                    .put(defaultMargin);
            param.put("margin", margin);
        }
    }

    /**
     * Reads a big-endian 16-bit index four bytes past the header, e.g. 0x00 0x05 gives 5. The
     * result is -1 if the header is missing or the second byte is out of range.
     */
    public final NiimbotPrintJob.ProgressResult parsePrintQuantity(byte[] data) {
        SdkLog.info("P1PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(data));
        int index = -1;
        int offset;
        if ((offset = indexOfBytes(data, PrinterConstants.PRINT_QUANTITY_HEADER, 0, data.length)) != -1) {
            if ((offset + 4) + 1 < data.length) {
                index = ByteUtil.byte2int(data[offset + 4]) * 256 + ByteUtil.byte2int(data[offset + 4 + 1]);
            }
        }
        SdkLog.info("P1PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据"
                + "-解析完成页码为:" + index);
        return new NiimbotPrintJob.ProgressResult(index, new byte[0]);
    }

    @Override
    public int[] computeImageCrop(int labelType, int angle, double width, double height) {
        // Crops trimming dots from the right and left only, with a negative trimming treated as 0.
        int trimming = BitmapFileUtils.getTrimming(angle, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming <= 0) {
            trimming = 0;
        }
        return new int[]{0, trimming, 0, trimming};
    }
}
