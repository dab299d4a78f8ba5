/*
 * Turns the printer's page-number replies into progress reports or errors, as a lazily created
 * singleton that extends PrintTaskB16. waitForProgress polls up to 300 times through
 * DataSend.printWaitPageNumber, sleeping 100 ms after each non-empty reply that brings no new
 * page. A reply with the abnormal header throws a code taken from the reply. A reply with the
 * page-number header and a new page consumes that many pages from pagePrintTask and reports each
 * one. It shares stuckCount, lastPage, printState and pagePrintTask with the parent task, and sets
 * printState to 4 and PrinterConstants.isAbnormal before each throw.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter.PrinterException;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.Arrays;

public class B18NewPrintTask extends PrintTaskB16 {

    public static volatile B18NewPrintTask instance;

    /**
     * Double-checked locking on the volatile field means concurrent first calls create only one
     * instance.
     */
    public static B18NewPrintTask getInstance() {
        if (instance == null) {
            synchronized (B18NewPrintTask.class) {
                if (instance == null) {
                    instance = new B18NewPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean waitForProgress() {
        // stuckCount is cleared here so that empty replies counted in an earlier call do not count
        // toward the limit of five.
        stuckCount = 0;
        // 查询打印进度
        for (int i = 0; i < 300; i++) {
            // A null reply is treated as a lost link and throws 0x160C at once, without retrying.
            byte[] reply = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (reply != null) {
                // A 30-byte all-zero reply counts as no data. stuckCount is reused here to
                // count such replies in a row, and five in a row throw.
                if (Arrays.equals(reply, new byte[30])) {
                    // 连续五次无数据返回判定为异常
                    stuckCount++;
                    if (stuckCount == 5) {
                        PrinterConstants.isAbnormal = true;
                        printState.set(4);
                        throw new PrinterException(0x160C);
                    }
                } else {
                    // Any reply that is not all zero breaks the run of empty replies.
                    stuckCount = 0;
                    // 如果暂停或者取消打印，不再获取进度
                    if (printState.get() == 2 || printState.get() == 3) {
                        return false;
                    }
                    // 判断是否异常
                    int offset;
                    // The abnormal header is searched first, so a reply holding both headers is
                    // handled as an error.
                    if ((offset = indexOfBytes(reply, PrinterConstants.ABNORMAL_HEADER)) != -1) {
                        if (reply[offset] == 0x55 && reply[offset + 1] == 0x55 && reply[offset + 2] == (byte) 0xdb) {
                            PrinterConstants.isAbnormal = true;
                            printState.set(4);
                            // The error code sits four bytes past the header, so a reply that ends
                            // before that byte throws the generic 0x160C.
                            if (offset + 4 >= reply.length) {
                                // 等待进度真实值返回失败
                                throw new PrinterException(0x160C);
                            }
                            // An error byte of 0x11 is reported as 0x0F, giving code 0x0F00.
                            if (reply[offset + 4] == 0x11) {
                                reply[offset + 4] = 0x0f;
                            }
                            // The error byte becomes the high byte of the code, e.g. 0x05 gives
                            // 0x0500 (1280).
                            throw new PrinterException(reply[offset + 4] << 8);
                        }
                    } else if ((offset = indexOfBytes(reply, PrinterConstants.PAGE_NUMBER_HEADER)) != -1) {
                        if (reply[offset] == 0x55 && reply[offset + 1] == 0x55 && reply[offset + 2] == (byte) 0xb3 && reply.length >= 6) {
                            // Page is high byte times 256 plus the low byte, e.g. 0x01 and 0x2C
                            // give 256 + 44 = 300.
                            int page = (reply[offset + 4] << 8) + ByteUtil.byte2int(reply[offset + 5]);
                            if (page != lastPage) {
                                SdkLog.info("B18NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                // If lastPage was 3 and page is 5, two pages are consumed and
                                // reported one by one.
                                int printedCount = page - lastPage;
                                lastPage = page;
                                for (int j = 0; j < printedCount; j++) {
                                    pagePrintTask.consumeOne();
                                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted());
                                    pagePrintTask.isDone();
                                }
                                try {
                                    stateLock.wait(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Returns true only when the page count changed; an unchanged page
                                // falls through to the sleep and the loop keeps polling.
                                return true;
                            }
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                PrinterConstants.isAbnormal = true;
                printState.set(4);
                throw new PrinterException(0x160C);
            }
        }
        // Reached after 300 polls without a page change, roughly 30 s of 100 ms sleeps plus the
        // reply time.
        PrinterConstants.isAbnormal = true;
        printState.set(4);
        throw new PrinterException(0x160C);
    }
}
