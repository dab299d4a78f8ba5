/*
 * Drives printing of a page for this printer. printPage sends job start on the first page, then
 * page start, an optional RFID write, page height, copy count, bitmap data and page end. It then
 * blocks in waitProgressResponse, which calls waitForProgress repeatedly until pagePrintTask is
 * done or the state leaves 1. printPage runs all of this under pageLock and reads or changes the
 * inherited printState. Its short pageLock.wait(10) calls release the lock, so cancelJob on
 * another thread can get in and end the job. The remaining overrides fix the geometry: 864 dots of
 * width at 11.81 dots per mm.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class B32NewPrintTask extends PageDataPrintTask {

    /**
     * Lazily created shared instance; volatile lets the double-checked locking in getInstance hand
     * a fully built object to other threads.
     */
    public static volatile B32NewPrintTask instance = null;

    /**
     * Set by cancelJob and cleared at the start of printPage; while true, waitProgressResponse
     * logs the errors from waitForProgress and drops them instead of rethrowing.
     */
    public boolean cancelRequested = false;

    public static B32NewPrintTask getInstance() {
        if (instance == null) {
            synchronized (B32NewPrintTask.class) {
                if (instance == null) {
                    instance = new B32NewPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * A result of -3 throws PrinterException 5120, which printPage catches to fail the page; 0
     * logs success; any other result or an IOException only logs a failure, and printing
     * continues.
     */
    public final void writeRfid(byte[] data) { // 写RFID
        SdkLog.debug("B32NewPrintTask", "sendWriteRFID", ByteUtil.toHexLog(data));
        int result;
        try {
            result = DataSend.sendWriteRFID(data, outputStream, inputStream, callback);
            if (result == -3) {
                throw new JCPrinter.PrinterException(5120);
            }
            if (result == 0) {
                SdkLog.debug("B32NewPrintTask", "sendWriteRFID", "success");
                return;
            }
        } catch (IOException e) {

        }
        SdkLog.debug("B32NewPrintTask", "sendWriteRFID", "fail");
    }

    /**
     * Sets cancelRequested before taking pageLock, so a progress loop already running sees it. In
     * state 2 or 6 it only runs DataCheck.checkEndJob and returns. Otherwise, if the state is 1,
     * it sends the cancel instruction and waits 10 ms; it then sends end job, leaves the state at
     * 3 and re-enables PrinterSwitch, which printPage disabled. Both exits return true.
     */
    @Override
    public boolean cancelJob(final OutputStream outputStream, final InputStream inputStream, final PrintCallback callback) {
        SdkLog.debug("B32NewPrintTask", "cancelJob", " begin");
        cancelRequested = true;

        synchronized (pageLock) {
            if (printState.get() == 2
                    || printState.get() == 6) {
                // 结束打印任务
                try {
                    // A failing end-job check is printed and ignored, so the cancel still returns
                    // true.
                    DataCheck.checkEndJob(15, outputStream, inputStream, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        synchronized (pageLock) {
            if (printState.get() == 1) {
                // 停止打印
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    // wait(10) releases pageLock for up to 10 ms, so a thread blocked on it, such
                    // as printPage, can run in between.
                    pageLock.wait(10);
                    printState.set(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 结束打印任务
            sendEndJob();
            // State 3 makes waitForProgress return false, and it ends the waitProgressResponse
            // loop, which needs state 1.
            printState.set(3);
        }


        PrinterSwitch.getInstance().setEnabled(true);
        SdkLog.debug("B32NewPrintTask", "cancelJob", " end");
        return true;
    }

    /**
     * Clears the ignored-error list, disables PrinterSwitch and resets cancelRequested before
     * anything is sent. Job start goes out only in state 0, where lastPage is also reset so page
     * counts start again. The page itself goes out only if the state is then 1; otherwise the call
     * just logs. Any PrinterException, including those rethrown from the progress wait, sets state
     * 4 and goes to handleException.
     */
    @Override
    public void printPage() {
        SdkLog.debug("B32NewPrintTask", "printPage", "method begin");
        DataProcess.setIgnoredErrors(new byte[]{});
        PrinterSwitch.getInstance().setEnabled(false);
        cancelRequested = false;
        try {
            synchronized (pageLock) {
                SdkLog.debug("B32NewPrintTask", "printPage", "start print begin");
                if (printState.get() == 0) {
                    lastPage = 0;
                    // 开始打印任务
                    sendStartJob();
                }
                if (printState.get() == 1) {


                    sendPageStart();


                    byte[] rfidData = pagePrintTask.payload;
                    // The RFID write needs a non-empty payload and printer type 2050 or 2052, and
                    // it runs between page start and page height.
                    if (rfidData != null && rfidData.length > 0) { // 写RFID
                        if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                            writeRfid(pagePrintTask.payload); // 写RFID
                        }
                    }


                    // The page goes out in this fixed sequence: height, remaining copies from
                    // pagePrintTask.remain, bitmap data, then end page.
                    sendPageHeight(pageData);
                    sendPrintTimes(pagePrintTask.remain);
                    sendPageData(pageData);
                    sendEndPage();
                    try {
                        // Releases pageLock briefly before polling; an interrupt here is ignored.
                        pageLock.wait(10);
                    } catch (Exception e) {
                    }
                    waitProgressResponse();

                } else {
                    SdkLog.error("B32NewPrintTask", "printPage", "failed to send page data cause of wrong state:" + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            printState.set(4);
            handleException(e);
        }
        SdkLog.debug("B32NewPrintTask", "printPage", "end");
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 s plus I/O time). It returns true on the first
     * reply that shows a new page count, and false once the state is 2 or 3. A null reply, an
     * error frame or 300 polls without a new count set state 4 and throw; an error frame and the
     * timeout also set PrinterConstants.errorOccurred. The progress header is looked for only when
     * no error header is found.
     */
    @Override
    public boolean waitForProgress() {
        int tryCount = 0;
        while (tryCount < 300) {


            byte[] buffer = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (buffer == null) {
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            } else {

                // The state is checked after the read, so a cancel that set state 2 or 3 stops
                // polling on the next reply.
                if (printState.get() == 2
                        || printState.get() == 3) {
                    return false;
                }

                // 下面解析buffer


                //  如果有状态报警，上报状态报警
                int index = indexOfBytes(buffer, PrinterConstants.PRINT_ERROR_HEAD);
                if (index != -1) {
                    // The error code byte sits four bytes past the header index; a reply too short
                    // to hold it throws 5644 instead of reading past the end.
                    if (buffer[index] == 85 && buffer[index + 1] == 85 && buffer[index + 2] == (byte) 219) {
                        PrinterConstants.errorOccurred = true;
                        printState.set(4);
                        index = index + 4;
                        if (index >= buffer.length) {
                            throw new JCPrinter.PrinterException(5644);
                        }
                        // Three raw codes are remapped, then the code is shifted into the high
                        // byte: 0x0E becomes 0x0D, giving 0x0D << 8 = 3328 as the exception code.
                        if (buffer[index] == 0x0E) {
                            buffer[index] = 0x0D;
                        } else if (buffer[index] == 0x0F) {
                            buffer[index] = 0x0C;
                        } else if (buffer[index] == 0x0A) {
                            buffer[index] = 0x14;
                        }
                        int errorValue = buffer[index] << 8;
                        throw new JCPrinter.PrinterException(errorValue);
                    }
                } else {
                    // 进度
                    index = indexOfBytes(buffer, PrinterConstants.PAGE_PROGRESS_HEAD);
                    if (index != -1) {
                        if (buffer[index] == 85 && buffer[index + 1] == 85 && buffer[index + 2] == (byte) 179) {
                            if (buffer.length >= 6) {
                                // The page number is big-endian over offsets 4 and 5 from the
                                // header, with the low byte read unsigned: bytes 0x01, 0x02 give
                                // 256 + 2 = 258.
                                int page = (buffer[index + 4] << 8) + ByteUtil.byte2int(buffer[index + 5]);
                                if (page != lastPage) {
                                    SdkLog.info("B32NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                    // Each page advanced since the last reply consumes one copy
                                    // and reports progress: lastPage 2 and page 5 give three
                                    // consumeOne and reportProgress calls.
                                    int count = page - lastPage;
                                    lastPage = page;
                                    for (int i = 0; i < count; i++) {
                                        // 得到了进度
                                        pagePrintTask.consumeOne();
                                        reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted());
                                    }
                                    try {
                                        pageLock.wait(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tryCount++;
        }

        PrinterConstants.errorOccurred = true;
        printState.set(4);
        // 无进度上报
        throw new JCPrinter.PrinterException(5644);
    }

    /**
     * Errors go back to printPage unless cancelRequested is set; then they are only logged and the
     * loop condition is checked again, so the loop ends once cancelJob moves the state off 1.
     */
    public final void waitProgressResponse() {
        SdkLog.debug("B32NewPrintTask", "waitProgressResponse", "begin");
        while (pagePrintTask != null && !pagePrintTask.isDone() && printState.get() == 1) {
            try {
                waitForProgress();
            } catch (JCPrinter.PrinterException e) {
                SdkLog.debug("B32NewPrintTask", "waitProgressResponse", "error:" + e.errorCode);
                if (!cancelRequested) {
                    throw e;
                }
            } catch (Exception e) {
                SdkLog.debug("B32NewPrintTask", "waitProgressResponse", "error:" + e.getMessage());
                if (!cancelRequested) {
                    throw e;
                }
            }
        }
        SdkLog.debug("B32NewPrintTask", "waitProgressResponse", "end");
    }

    /**
     * Returns four values: 0, the trimming BitmapFileUtils computes against getMaxWidth, the
     * margin in dots, then the trimming again. A trimming of 0 or less is replaced by 0.
     */
    @Override
    public int[] computeImageCrop(int labelType, int angle, double width, double height) {
        int trim = BitmapFileUtils.getTrimming(angle, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        int[] area;
        if (trim > 0) {
            area = new int[]{0, trim, mm2Pix(getMarginMm(labelType)), trim};
        } else {
            area = new int[]{0, 0, mm2Pix(getMarginMm(labelType)), 0};
        }
        return area;
    }

    /**
     * Always passes false for fitPage and lastColHasDot, whatever the caller gave.
     */
    @Override
    public PageData createPageData(byte[] data, int orientation, int dpi, boolean fitPage, boolean lastColHasDot) {
        return super.createPageData(data, orientation, dpi, false, false);
    }

    /**
     * 1 mm only for label type 2, 0 otherwise; at getDotsPerMm's rate that 1 mm spans 11.81 dots
     * before mm2Pix converts it.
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
        return 864;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }
}
