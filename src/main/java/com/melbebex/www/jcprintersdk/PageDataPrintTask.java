/*
 * Prints page by page under pageLock. It sends the job start once per job, then for each page
 * sends start, size, banded data with a per-band check, end, and polls until the printer's page
 * count moves. lastPage holds the last count the printer reported. It is reset by startJob and
 * after each job start, and each increase is consumed from pagePrintTask and reported as progress.
 * Failures surface as PrinterException, which printPage turns into state 4 plus handleException.
 * indexOfBytes finds the error and progress markers inside replies.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * v2协议打印任务
 */
public abstract class PageDataPrintTask extends BasePrintTask{

    /**
     * The page count from the last progress reply in this job. Progress is the difference from
     * this value.
     */
    public int lastPage = 0;
    /**
     * Counts back-to-back 30-byte all-zero replies. The fifth such reply aborts the job.
     */
    public int stuckCount = 0;//卡顿计数

    /**
     * 发送页面尺寸信息
     */
    @Override
    public void sendPageHeight(PageData pageData) {
        // Height is sent before width. Any non-zero reply throws 0x160A.
        int result = DataSend.sendPageSize(pageData.height, pageData.width,
                outputStream, inputStream, callback);
        if (result != 0) {
            throw new JCPrinter.PrinterException(0x160A);
        }
    }

    /**
     * 发送页面打印数据
     *
     * @param pageData 页面数据
     */
    @Override
    public void sendPageData(PageData pageData) {
        // This starts at the full page height and drops by chunkHeight after each band, because
        // sendPageCheck either returns 1 or throws.
        int remainingHeight = pageData.height;
        SdkLog.debug(BasePrintTask.class.getSimpleName(), "sendPrintData", "pageHeight is " + remainingHeight);

        // Each band check reports serial * 200 as the height: 200, 400, and so on. Once the
        // remaining height is below chunkHeight, the full page height is sent instead.
        final int step = 200;
        int serial = 1;
        for (PageData.PageBand band : pageData.bands) {
            for (PageData.DataBlock block : band.blocks) {
                // All blocks of a band are written before its check, and sendPageCheck may write
                // them again.
                writeChunk(block);
            }
            if (sendPageCheck(remainingHeight < BasePrintTask.chunkHeight ? pageData.height : serial * step, band) == 1) {
                remainingHeight -= BasePrintTask.chunkHeight;
            }
            serial++;
        }
    }

    @Override
    public void printPage() {
        try {
            // Ignored errors are cleared to an empty set before every page.
            DataProcess.setIgnoredErrors(new byte[0]);
            if (shouldStartPrinting()) {
				PrinterSwitch.getInstance().setEnabled(false);
			}
            synchronized (pageLock) {
                // State 0 means no job has started, so the start instruction is sent once per job.
                // lastPage restarts at 0 so that the first progress reply counts from zero.
                if (printState.get() == 0) {
                    /* 发送模板起始指令 */
                    sendStartJob();
                    lastPage = 0;
                }
                // The whole page is sent again for each loop. waitForProgress ends one pass after
                // a single count advance, returns false for states 2 or 3, or throws.
                while (!pagePrintTask.isDone() && printState.get() == 1) {    //本页逻辑
                    SdkLog.debug("ProtocolV2PrinterTask", "printPage", "send PageData begin");
                    sendPageStart();
                    sendPageHeight(pageData);
                    sendPageData(pageData);
                    sendEndPage();
                    waitForProgress();
                    SdkLog.debug("ProtocolV2PrinterTask", "printPage", "send PageData end, state:" + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Any PrinterException during the page sequence leaves the task in state 4 before it
            // is handled.
            printState.set(4);
            handleException(e);
        } finally {
            // wait needs the monitor it waits on.
            synchronized (pageLock) {
                try {
                    pageLock.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        SdkLog.debug("ProtocolV2PrinterTask", "printPage", "end state:" + printState);
    }

    /**
     * 查看当前标签打印进度
     */
    public boolean waitForProgress() {
        // At most 300 polls are made, with a 100 ms sleep after any poll that neither returns nor
        // sees an all-zero reply. That gives roughly 30 seconds before 0x160C.
        stuckCount = 0;
        for (int attemptCount = 0; attemptCount < 300; ++attemptCount) {
            byte[] result = DataSend.printWaitPageNumber(outputStream,inputStream);
            // A null reply aborts at once: the aborted flag is set, the state becomes 4, and
            // 0x160C is thrown.
            if (result == null) {
                PrinterConstants.aborted = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(0x160C);
            }
            // Only a reply of exactly 30 zero bytes counts as stuck. Such replies skip the sleep,
            // and any other reply resets the count.
            if (Arrays.equals(result,new byte[30])) {
                stuckCount++;
                if (stuckCount == 5) {
                    PrinterConstants.aborted = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(0x160C);
                }
                continue;
            } else {
                stuckCount = 0;
            }
            // States 2 and 3 end the wait with false and no error. This is checked only after the
            // reply passes the null and zero tests.
            if (printState.get() == 2 || printState.get() == 3) {
                return false;
            }
            //检查是否包含错误返回状态的数据
            int errorIndex = indexOfBytes(result,PrinterConstants.errorPattern);
            // When the error marker is found, the reply is not searched for progress.
            if (errorIndex != -1) {
                // A match starting 0x55 0x55 0xDB aborts the job. The byte 4 after the match,
                // shifted left by 8, becomes the code: 0x16 becomes 0x1600. A reply too short for
                // that byte gives 0x160C.
                if (result[errorIndex] == 0x55 && result[errorIndex + 1] == 0x55 && result[errorIndex + 2] == (byte) 0xDB) {
                    PrinterConstants.aborted = true;
                    printState.set(4);
                    if (errorIndex + 4 < result.length) {
                        throw new JCPrinter.PrinterException(result[errorIndex + 4] << 8);
                    }
                    throw new JCPrinter.PrinterException(0x160C);
                }
            } else {
                int index = indexOfBytes(result,PrinterConstants.progressPattern);
                // A progress match starts 0x55 0x55 0xB3. The page count is big-endian, with bytes
                // 4 and 5 after the match; for example 0x01, 0x2C gives 256 + 44 = 300.
                if (index != -1 && result[index] == 0x55 && result[index + 1] == 0x55 && result[index + 2] == (byte) 0xB3
                        && result.length >= index + 6) {
					int page = (result[index + 4] << 8) + ByteUtil.byte2int(result[index + 5]);
                    if (page != lastPage ){
                        SdkLog.info("ProtocolV2PrinterTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                        // Each page the printer finished since the last reply is consumed and
                        // reported one at a time. A lower count makes delta negative, so nothing
                        // is consumed, but lastPage still moves.
                        int delta = page - lastPage;
                        lastPage = page;
                        for (int a = 0; a < delta; a++) {
                            pagePrintTask.consumeOne();
                            reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted());
                        }
                        try {
                            // wait needs pageLock held, so waitForProgress must be called from
                            // inside synchronized (pageLock), as printPage does.
                            pageLock.wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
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

        // 300 polls without progress end the job the same way as a null reply.
        PrinterConstants.aborted = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(0x160C);
    }

    @Override
    public void startJob(PrintCallback printCallback, InputStream inputStream, OutputStream outputStream) {
        // The reset happens before super.startJob, so nothing it starts can see the previous job's
        // count.
        lastPage = 0;
        SdkLog.debug("ProtocolV2PrinterTask", "sendPrintData", "lastPage =" + lastPage);
        super.startJob(printCallback, inputStream, outputStream);
    }

    public final int sendPageCheck(int pageHeight, PageData.PageBand band) {
        // Up to ten checks are made. 1 succeeds, 3 rewrites the band's blocks first, and any other
        // value simply retries. Ten checks without 1 throw 0x603. The last argument is true only
        // while the job is still in state 0.
        for (int a = 0; a < 10; a++) {
            int result = DataCheck.printCheckDataDataResend(outputStream, inputStream, pageHeight,
                    printState.get() == 0);
            SdkLog.info("ProtocolV2PrinterTask", "sendPrintData", "result:" + result);
            if (result == 1) {
                return 1;
            } else if (result == 3) {
                for (PageData.DataBlock block : band.blocks) {
                    writeChunk(block);
                }
            }
        }
        throw new JCPrinter.PrinterException(0x603);
    }

    /**
     * Returns the first index where the whole pattern matches, or -1 for null or empty input. A
     * match must leave at least one byte after it: with 5 bytes and a 3-byte pattern, only starts
     * 0 and 1 are tried.
     */
    public static int indexOfBytes(byte[] bytes, byte[] pattern) {
        if (bytes == null || pattern == null || bytes.length == 0 || pattern.length == 0) {
            return -1;
        }

        int j = 0;

        for (int i = 0; i < bytes.length; i++) {

            j = 0;
            //只有pattern长度小于byte数组剩下的长度时才继续比较
            boolean roomAfter = (i + pattern.length) < bytes.length;
            if (bytes[i] == pattern[j] && roomAfter) {

                //pattern的每一个byte和byte数组比较
                while (j < pattern.length) {
                    if (bytes[i + j] != pattern[j]) {
                        break;
                    }
                    j++;
                }
                //pattern的每一个byte和byte数组比较完成了，说明包含了这个byte
                if (j == pattern.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The total is not stored or sent here.
     */
    @Override
    public void setTotalQuantityOfPrints(int total) {}
}
