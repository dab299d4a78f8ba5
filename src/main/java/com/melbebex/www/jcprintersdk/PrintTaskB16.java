/*
 * Runs a print job for a printer 96 dots wide at 8 dots per mm, through one shared instance. Under
 * stateLock, printPage runs the start-job step for a new job. While the state is 1 it then sends
 * the page header, copies, data and end-page commands, and polls the printer's page counter until
 * the page task is done. cancelJob can only take stateLock while waitForProgress sleeps in
 * stateLock.wait. It sets the cancelled flag so poll errors are dropped, and moves the state to 3
 * so polling stops. lastPage and stuckCount keep the printer's page total and the run of empty
 * replies between polls.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * B16打印任务
 */
public class PrintTaskB16 extends PageDataPrintTask {
    /**
     * Volatile so the double-checked getInstance hands out a fully built task; every caller shares
     * this object and its job state.
     */
    public static volatile PrintTaskB16 instance;
    //B16 特殊处理cancel/flag
    public boolean cancelled = false;

    public static PrintTaskB16 getInstance() {
        if (null == instance) {
            synchronized (PrintTaskB16.class) {
                if (null == instance) {
                    instance = new PrintTaskB16();
                }
            }
        }
        return instance;
    }

    /**
     * Adds nothing to the inherited behaviour; the page height goes out exactly as the parent
     * sends it.
     */
    @Override
    public void sendPageHeight(PageData page) {
        super.sendPageHeight(page);
    }

    /**
     * 取消打印任务
     *
     * @param os            OutputStream
     * @param is            InputStream
     * @param printCallback PrintCallback
     * @return 总是返回true
     */
    @Override
    public boolean cancelJob(OutputStream os, InputStream is, PrintCallback printCallback) {
        SdkLog.debug("B16NewPrintTask", "cancelJob", " begin");
        // Set before taking stateLock, so a poll failure that happens while this thread waits for
        // the lock is already dropped by waitProgressResponse.
        cancelled = true;
        synchronized (stateLock) {
            // In state 2 or 6 the job is ended with checkEndJob and the method returns at once, so
            // the reset below is skipped; the switch printPage turned off is turned back on.
            if (printState.get() == 2 || printState.get() == 6) {
                DataCheck.checkEndJob(15, os, is, printCallback);
                printState.set(3);
                PrinterSwitch.getInstance().setEnabled(true);
                return true;
            }
        }
        // Reached for every state other than 2 and 6. In state 1 a cancel command goes to the
        // printer, and the 10 ms wait lets go of stateLock briefly. Whatever the state, it ends as
        // 3 with the page counters cleared.
        synchronized (stateLock) {
            if (printState.get() == 1) {
                DataSend.cancelPrintInstructionSend(os, is);
                try {
                    stateLock.wait(10);
                    printState.set(3);
                } catch (Exception e) {
                    //等待失败时忽略
                }
            }
            resetPrintState();
            printState.set(3);
        }
        // Undoes the setEnabled(false) done at the start of printPage.
        PrinterSwitch.getInstance().setEnabled(true);
        SdkLog.debug("B16NewPrintTask", "cancelJob", " end");
        return true;
    }

    @Override
    public void printPage() {
        SdkLog.debug("B16NewPrintTask", "printPage", "begin");
        try {
            // Cleared for each page so a cancel from an earlier job does not hide errors of this
            // one.
            cancelled = false;
            PrinterSwitch.getInstance().setEnabled(false);
            //忽略错误码0x0a
            DataProcess.setIgnoredErrors(new byte[]{0x0a});
            // The whole page, progress polling included, runs while holding stateLock; another
            // thread gets in only during the stateLock.wait calls in waitForProgress.
            synchronized (stateLock) {
                if (printState.get() == 0) {
                    //新任务从第0页开始计数
                    lastPage = 0;
                    // The state-1 check below is a separate if, so when the start-job step leaves
                    // the state at 1 the first page is sent in this same call.
                    sendStartJob();
                }
                if (printState.get() == 1) {
                    verifyPrinter();
                    sendPageStart();
                    sendPageHeight(pageData);
                    // Sends the number of copies still remaining in the page task.
                    sendPrintTimes(pagePrintTask.remain);
                    sendPageData(pageData);
                    sendEndPage();
                    waitProgressResponse();
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // A printer failure marks the job as state 4 before the shared handler runs.
            printState.set(4);
            handleException(e);
        } finally {
            synchronized (stateLock) {
                // Wakes threads waiting on stateLock whether the page ended normally, failed or
                // was cut short.
                stateLock.notifyAll();
            }
            SdkLog.debug("B16NewPrintTask", "printPage", "end");
        }
    }

    public void verifyPrinter() {
        int result = allowPrintClear(softwareVersion, outputStream, inputStream, callback);
        // A result of -3 or -1 from the clear check stops the page before any page data is sent,
        // as exception 5632.
        if (result == -3 || result == -1) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public final void waitProgressResponse() {
        SdkLog.debug("B16NewPrintTask", "waitProgressResponse", "begin");
        // A cancel sets state 3, so after a dropped exception this check ends the loop.
        while (pagePrintTask != null && !pagePrintTask.isDone() && printState.get() == 1) {
            try {
                waitForProgress();
            } catch (JCPrinter.PrinterException e) {
                // Once cancelled, a failed poll is dropped instead of reaching the handler in
                // printPage.
                if (!cancelled) {
                    throw e;
                }
            } catch (Exception e) {
                if (!cancelled) {
                    throw e;
                }
            }
        }
        SdkLog.debug("B16NewPrintTask", "waitProgressResponse", "end");
    }

    /**
     * 等待打印进度
     *
     * @return 页码有更新时返回true，打印状态为2或3时返回false
     */
    @Override
    public boolean waitForProgress() {
        // Counts consecutive all-zero replies within this call only.
        stuckCount = 0;
        // At most 300 polls; only non-zero replies with nothing new wait 100 ms, so zero replies
        // follow each other with no pause.
        for (int timeout = 0; timeout < 300; timeout++) {
            byte[] reply = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (reply == null) {
                PrinterConstants.printFailed = true;
                printState.set(4);
                //0x160C
                throw new JCPrinter.PrinterException(5644);
            }

            // A reply equal to 30 zero bytes counts as no answer; five in a row fail the job with
            // 5644, and any other reply resets the run.
            if (Arrays.equals(reply, new byte[30])) {
                stuckCount++;
                if (stuckCount == 5) {
                    PrinterConstants.printFailed = true;
                    printState.set(4);
                    //0x160C
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                stuckCount = 0;
                // Check print state
                if (printState.get() == 2 || printState.get() == 3) {
                    return false;
                }

                // An error head takes precedence: once it is found the progress head is not
                // searched. If the three bytes at it are not 55 55 db, the reply is only waited
                // on.
                int position = indexOfBytes(reply, PrinterConstants.errorResponseHead);
                if (position != -1) {
                    if ((reply[position] & 0xff) == 0x55 && (reply[position + 1] & 0xff) == 0x55 && (reply[position + 2] & 0xff) == 0xdb) {
                        PrinterConstants.printFailed = true;
                        printState.set(4);
                        // The code is the byte four places after the head shifted left by 8, e.g.
                        // 0x05 gives 0x500 (1280); a reply too short to hold it gives 5644.
                        if (position + 4 < reply.length) {
                            throw new JCPrinter.PrinterException(reply[position + 4] << 8);
                        }
                        //0x160C
                        throw new JCPrinter.PrinterException(5644);
                    }
                } else {
                    position = indexOfBytes(reply, PrinterConstants.pageProgressHead);
                    // The reply must hold six bytes from the head on, so the page-count bytes at
                    // offsets 4 and 5 exist.
                    if (position != -1 && (reply[position] & 0xff) == 0x55 && (reply[position + 1] & 0xff) == 0x55 && (reply[position + 2] & 0xff) == 0xb3 && reply.length >= position + 6) {
                        // High byte shifted by 8 plus the low byte, e.g. 0x01 and 0x02 give 258.
                        int page = (reply[position + 4] << 8) + ByteUtil.byte2int(reply[position + 5]);
                        if (page != lastPage) {
                            //正常响应数据处理
                            SdkLog.info("B16NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                            // The printer reports a running total, so the difference is the number
                            // of newly finished copies: lastPage 2 and page 5 consume and report
                            // three.
                            int printedNum = page - lastPage; //新增打印的页数
                            lastPage = page;
                            for (int i = 0; i < printedNum; ++i) {
                                pagePrintTask.consumeOne();
                                reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted());
                                pagePrintTask.isDone();
                            }

                            try {
                                // Lets go of stateLock briefly before returning so a waiting
                                // cancelJob can run.
                                stateLock.wait(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            return true;
                        }
                    }
                }

                // Also reached when the page number has not changed or the error head's bytes do
                // not match.
                try {
                    // Each non-zero reply with no new page waits 100 ms, releasing stateLock so
                    // cancelJob can run. The 300-try limit bounds the total wait.
                    stateLock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // All 300 polls passed with no new page, no error and no state change, so the job fails
        // with 5644.
        PrinterConstants.printFailed = true;
        printState.set(4);
        //0x160C
        throw new JCPrinter.PrinterException(5644);
    }

    /**
     * Forgets the printer's page count of the job, so the next job counts from zero.
     */
    public void resetPrintState() {
        lastPage = 0;
        stuckCount = 0;
    }

    /**
     * Check whether to clear
     *
     * @param id           未使用
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @param callback     PrintCallback
     * @return 发送结果
     */
    public int allowPrintClear(String id, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // The id is not passed on; only the streams and callback reach the clear instruction.
        return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, callback);
    }

    /**
     * 裁切原图
     *
     * @param labelType 标签类型
     * @param angle     旋转角度
     * @param width     图片原始宽度
     * @param height    图片原始高度
     * @return 裁切参数
     */
    @Override
    public int[] computeImageCrop(int labelType, int angle, double width, double height) {
        // The trim is measured against getMaxWidth with cutting on both sides; a result of zero or
        // less means no cut.
        int trim = BitmapFileUtils.getTrimming(angle, (int) width, (int) height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getMaxWidth());

        if (trim > 0) {
            // The trim fills the second and fourth entries; the third entry, a margin in other
            // print tasks, is always 0 here.
            return new int[]{0, trim, 0, trim};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public int getMaxWidth() {
        // 96 dots at 8 dots per mm gives 12 mm of print width.
        return 96;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
