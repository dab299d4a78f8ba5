/*
 * Runs a print job over a pair of streams. printPage resets the per-job state and starts a
 * single-thread commit executor that sends the job start, asks needDataCallBack for data and then
 * polls progress until the job ends. Pages handed to enqueuePage are queued in pageTasks and sent
 * as page start, page size, banded image data and page end; between bands the sender waits for the
 * free buffer space (sparePacket) that queryProgress reads from the printer. queryProgress also
 * advances the current PrintPage for each printed copy, reports progress and moves on to the next
 * queued page. printState is shared by these threads: states 0, 3 and 4 end the polling and
 * sending loops, cancelJob sets 3 and handleException sets 4, while stream writes are serialised
 * on DataSend.sendDataLock and queue and state changes on stateLock.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Protocol V3 普通打印任务
 */
public abstract class ProtocolV3PrintTask extends BasePrintTask {
    /**
     * Counts consecutive polls without progress and is compared against maxTimeoutCount.
     */
    public int timeoutCount = 0;

    /**
     * Last page number read from a progress frame; the difference to a new number gives how many
     * copies were printed since the previous poll.
     */
    public volatile int lastPage = 0;

    /**
     * Last status byte read from a progress frame; a change counts as progress and clears
     * timeoutCount.
     */
    public volatile int lastStatus = 0;

    /**
     * Free buffer space on the printer, read from each progress frame and lowered by packetSize
     * after every band sent, so the sender's estimate shrinks until the next poll refreshes it.
     */
    public volatile int sparePacket;

    /**
     * Replaced on every printPage and shut down by cancelJob; its thread sends the job start and
     * then does the progress polling.
     */
    public ThreadPoolExecutor commitExecutor;

    /**
     * Lets the very first band of the job go out without waiting for buffer space; it is set only
     * in printPage, so later pages of the same job do wait.
     */
    public boolean firstPage = true;

    /**
     * Consecutive all-zero replies to the progress query; the fifth in a row fails the job with a
     * communication error, and any other reply resets it.
     */
    public int emptyCount = 0;

    /**
     * Status byte read from offset 11 of the progress frame; the value 2 together with printState
     * 2 holds sendPageData before it writes the next band.
     */
    public int printerStatus = 0;

    /**
     * Rows per band and the unit that sentRows and sparePacket are counted in; set through
     * setPacketSize before pages are built.
     */
    public int packetSize = 200;

    /**
     * Height threshold: pages at least this tall are sent one copy per page start, smaller ones
     * once with all remaining copies; sparePacket also starts at this value in printPage.
     */
    public int maxPacket =  0;
    /**
     * Copy of maxPacket as passed to setPacketSize.
     */
    public int initialMaxPacket =  0;

    /**
     * Copies still to be printed; lowered by one for each copy queryProgress sees printed, and 0
     * ends waitProgress and the send loops.
     */
    public int totalPrints;

    public int twoColorMaxPacket = 0;

    /**
     * need() asks the caller for the next page, once after the job start and again after each
     * enqueued page is sent; onError gets pages that arrive after the job has failed.
     */
    public NeedDataCallBack needDataCallBack;

    /**
     * Pages already sent but not fully printed, in order; the head becomes pagePrintTask when the
     * current one is done.
     */
    public ArrayList<PrintPage> pageTasks = new ArrayList<>();
    public long lastErrorTime;
    /**
     * With mSendDelay 0 a band goes out in one write; otherwise it is cut into chunks of
     * mSendBlockSize bytes with mSendDelay ms between them.
     */
    public int mSendBlockSize = 1024;
    public int mSendDelay = 1;

    /**
     * Prepares a new job and hands the start, data request and polling to a fresh executor thread,
     * so this call returns without waiting for the printer.
     */
    @Override
    public void printPage() {

        // Gives the stream 100 ms to appear when it is not yet set; the method carries on either
        // way.
        if (outputStream == null) {
            SystemClock.sleep(100);
        }
        pagePrintTask = null;


        try {
            DataProcess.setIgnoredErrors(new byte[0]);
            if (shouldStartPrinting()) {
                // Disabled here and re-enabled in cancelJob or endJob.
                PrinterSwitch.getInstance().setEnabled(false);
            }
            // The reset runs under stateLock so enqueuePage, which queues and sets the current
            // page under the same lock, cannot interleave with it.
            synchronized (stateLock) {
                lastPage = 0;
                lastStatus = 0;
                firstPage = true;
                pageTasks.clear();
                // The free space estimate starts at maxPacket until the first progress frame
                // reports the real value.
                sparePacket = maxPacket;
                // An executor left from an earlier job is stopped before a new one is made; the
                // random suffix keeps the thread names of different jobs apart.
                if (commitExecutor != null) {
                    try {
                        commitExecutor.shutdownNow();
                        commitExecutor = null;
                    } catch (Exception e) {
                    }
                }
                commitExecutor = ThreadUtil.getSingleThreadPool("CommitDataExecutor-" + UUID.randomUUID());
                // Start, data request and polling run in this order on the one thread; a
                // PrinterException from any of them goes to handleException, other exceptions are
                // only logged.
                commitExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendStartJob();
                            needDataCallBack.need();
                            waitProgress();
                        } catch (JCPrinter.PrinterException jcEx) {
                            handleException(jcEx);
                        } catch (Exception e){
                            SdkLog.debug("ProtocolV3PrinterTask", "waitProgress","Exception......... "+e.getMessage());
                        }
                        SdkLog.debug("ProtocolV3PrinterTask", "waitProgress","waitProgress......... end");
                    }
                });
            }
        } catch (JCPrinter.PrinterException jcEx) {
            handleException(jcEx);
        }
        SdkLog.debug("ProtocolV3PrinterTask", "printPage", "end state:" + printState);
    }

    @Override
    public void sendEndPage() {
        // The command and its reply are held under sendDataLock so band writes from another thread
        // cannot mix into the exchange; a non-zero result fails with 5638.
        synchronized (DataSend.sendDataLock) {
            int result = DataCheck.checkEndPage(0x0F, this.outputStream, this.inputStream, this.callback);
            SdkLog.info(BasePrintTask.class.getSimpleName(), "sendEndPage", "receive response");
            if (result != 0) {
                throw new JCPrinter.PrinterException(5638);
            }
        }
    }

    @Override
    public void sendPageStart() {
        int result;
        // A non-zero result from the page start command fails with 5637.
        synchronized (DataSend.sendDataLock) {
            result = DataSend.printPageStartInstructionSend(outputStream, inputStream, callback);
            if (result != 0) {
                throw new JCPrinter.PrinterException(5637);
            } else {
                SdkLog.info("ProtocolV3PrinterTask", "sendPageStart", "页开始成功");
            }
        }
    }

    @Override
    public void sendStartJob() {
        // When the state is already 1 the start command is skipped, so a second call sends
        // nothing; a failure throws 2306 before the state is set.
        if (printState.get() != 1) {
            int result = DataSend.printStartInstructionSendV3(outputStream, this.inputStream, this.totalPrints);
            if (result != 0) {
                throw (new JCPrinter.PrinterException(2306));
            }
        }

        SdkLog.info("ProtocolV3PrinterTask", "startJob", "设置为PRINT_STATE_START");
        printState.set(1);
    }

    /**
     * Polls the printer on the commit thread until the job is stopped, failed or cancelled, or no
     * copies remain; timeouts counted by queryProgress surface here as 5644.
     */
    public void waitProgress() {
        timeoutCount = 0;
        emptyCount = 0;
        while (printState.get() != 0 && printState.get() != 3 && printState.get() != 4 && totalPrints != 0) {

            queryProgress(true);
            try {
                // Wait between polls: 1000 ms in state 2, 2000 ms while printing, 50 ms otherwise,
                // so progress is read often only while the job is getting started.
                int pollInterval;
                if (printState.get() == 2) {
                    pollInterval = 1000;
                } else if (printing) {
                    pollInterval = 2000;
                } else {
                    pollInterval = 50;
                }

                synchronized (stateLock){
                    // Waits at most 5 ms on stateLock, then sleeps in 10 ms steps until the chosen
                    // interval has passed since startTime.
                    stateLock.wait(5);
                }
                long startTime = System.currentTimeMillis();
                long elapsedTime = 0;

                // poll interval before the next progress query
                while (elapsedTime < pollInterval) {
                    elapsedTime = System.currentTimeMillis() - startTime;
                    Thread.sleep(10);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // As in queryProgress, the state is left for handleException, which sets state 4 and
            // reports the timeout.
            if (timeoutCount > this.maxTimeoutCount) {
                SdkLog.debug("ProtocolV3PrinterTask", "waitProgressAlways", "超时抛出异常：");
                PrinterConstants.errorOccurred = true;
                throw (new JCPrinter.PrinterException(5644));
            }
        }
        SdkLog.debug("ProtocolV3PrinterTask", "waitProgress","waitProgress......... end  mTotalQuantityOfPrints:"+totalPrints );



    }

    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Cleared before the base class starts the job so the first progress frame is not diffed
        // against the page number of a previous job.
        lastPage = 0;
        lastStatus = 0;
        SdkLog.debug("ProtocolV3PrinterTask","sendPrintData","lastPage ="+lastPage);
        super.startJob(callback, inputStream, outputStream);
        SdkLog.info("ProtocolV3PrinterTask","waitDataCommitNew","outputStrem4:"+this.inputStream+"   ");
    }

    /**
     * Must be called before pages are built, since createPageData uses packetSize and sendPageData
     * counts rows and buffer space in the same unit.
     */
    public void setPacketSize(int maxPacket, int packetSize) {
        this.packetSize = packetSize;
        this.initialMaxPacket = maxPacket;
        this.maxPacket = maxPacket;
    }

    @Override
    public PageData createPageData(byte[] data, int width, int height, boolean mergeRows, boolean fixHead) {
        // packetSize and getMaxWidth are passed through to ImageDataUtil, which builds the bands
        // that sendPageData and sendLineData write.
        return ImageDataUtil.createPageData(data, width, height, packetSize, getMaxWidth(), mergeRows,fixHead);
    }

    /**
     * Checks that the printer accepted the band just sent, up to 10 attempts; result 1 returns 1,
     * result 3 writes the whole band again before the next check, any other result simply checks
     * again, and 10 attempts without a 1 throw 1539.
     */
    public int sendLineData(int sentRows, PageData.PageBand band) {
        int start = 0;
        int end = 0;
        int frag;
        for (int attempt = 0; attempt < 10; attempt++) {
            // sentRows tells the printer how far the page has been sent; the last argument is true
            // only when the state is 0.
            int result = DataCheck.printCheckDataDataResend(outputStream, inputStream, sentRows, printState.get() == 0);
            SdkLog.info("ProtocolV3PrinterTask", "checkLine", "result:" + result);
            switch (result) {
                case 1:
                    return 1;
                case 3:
                    // the printer asked for the band again
                    ByteArrayOutputStream boutput = null;
                    try {
                        boutput = new ByteArrayOutputStream();

                        for (PageData.DataBlock datablock : band.blocks) {
                            boutput.write(datablock.data);
                        }

                        byte[] allData = boutput.toByteArray();
                        SdkLog.debug(DataSend.class.getSimpleName(), "writeData", "    allData length:" + allData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));
                        if (mSendDelay == 0) {
                            outputStream.write(allData);
                        } else {
                            // A zero chunk size is replaced with 200. Example: 450 bytes with
                            // chunks of 200 give frag 3 and the ranges 0–200, 200–400 and 400–450,
                            // the last cut short by the length.
                            if (mSendBlockSize == 0) mSendBlockSize = 200;
                            frag = (int) Math.ceil((float) allData.length / mSendBlockSize);
                            for (int i = 0; i < frag; i++) {
                                start = mSendBlockSize * i;
                                end = mSendBlockSize * (i + 1);
                                if (end > allData.length) {
                                    end = allData.length;
                                }
                                byte[] send = Arrays.copyOfRange(allData, start, end);
                                SdkLog.debug(DataSend.class.getSimpleName(), "writeData", "    sendData length:" + send.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(send)));
                                this.outputStream.write(send);
                                SystemClock.sleep(mSendDelay);
                            }
                        }
                    } catch (IOException e) {
                        // A failed resend is only printed; the loop goes on and checks again,
                        // using up one of the 10 attempts.
                        e.printStackTrace();
                    } finally {
                        try {
                            if (boutput != null) {
                                boutput.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
            }
        }
        throw (new JCPrinter.PrinterException(1539));

    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
        // A value of 0 makes waitProgress return at once and stops sendPageData before its next
        // band.
        totalPrints = totalQuantityOfPrints;

    }

    /**
     * Synchronized on this task because both the polling thread and the sending thread (through
     * sendPageData) query the printer, and their request and reply must not interleave. Returns
     * true when the job is already over or an error ended it, false otherwise.
     */
    public synchronized boolean queryProgress(boolean countTimeout) {
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        SdkLog.debug("ProtocolV3PrinterTask", "waitProgress", "开始发送数据a3：" + printState.get());
        // An absent reply fails the job; the state check below then returns before parsing.
        byte[] inBuffer = DataSend.printWaitPageNumber(this.outputStream, this.inputStream);
        if (inBuffer == null) {
            PrinterConstants.errorOccurred = true;
            handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
        } else if (Arrays.equals(inBuffer, new byte[30])) {
            emptyCount++;
            SdkLog.debug("ProtocolV3PrinterTask", "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                PrinterConstants.errorOccurred = true;
                handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
                return true;
            }
        } else {
            emptyCount = 0;
        }

        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return false;
        }
        // A progress frame starts with 0x55 0x55 0xB3, has its length at offset 3 and ends with
        // 0xAA 0xAA at offsets len+5 and len+6; a frame without that trailer counts as a poll
        // without progress.
        int index = DataResolveUtil.getByteIndexOf(inBuffer, PrinterConstants.progressHeader);
        if (index != -1) {
            try {
                if (inBuffer[index] == 0x55 && inBuffer[index + 1] == 0x55 && inBuffer[index + 2] == (byte) 0xB3) {
                    int len = inBuffer[index + 3];
                    if (inBuffer[index + len + 5] != (byte) 0xAA || inBuffer[index + len + 6] != (byte) 0xAA) {
                        SdkLog.debug("ProtocolV3PrinterTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(inBuffer));
                        if (printState.get() == 1 && countTimeout) {
                            this.timeoutCount++;
                        }
                        return false;
                    }
                    if (inBuffer.length >= index + 8) {
                        // Free space is the unsigned big-endian value at offsets 8 and 9, for
                        // example bytes 0x01 and 0x2C give 300.
                        sparePacket = ByteUtil.byte2int(inBuffer[index + 8]) << 8;
                        sparePacket += ByteUtil.byte2int(inBuffer[index + 9]);
                        SdkLog.debug("ProtocolV3PrinterTask", "waitProgress", "sparePacket is " + sparePacket);
                    }


                    if (inBuffer.length >= index + 6) {
                        //  正在打印第几页：数值
                        int pageNumber = inBuffer[index + 4] << 8;
                        pageNumber += ByteUtil.byte2int(inBuffer[index + 5]);

                        int status = ByteUtil.byte2int(inBuffer[index + 6]);
                        if (status != lastStatus) {
                            lastStatus = status;
                            this.timeoutCount = 0;
                        }

                        if (pageNumber != lastPage) {
                            this.timeoutCount = 0;

                            SdkLog.info("ProtocolV3PrinterTask", "waitProgress", "page:" + pageNumber + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(inBuffer));

                            // Example: lastPage 3 and pageNumber 5 give step 2, so the current
                            // page consumes two copies, totalPrints drops by two and two progress
                            // reports go out.
                            int step = pageNumber - lastPage;
                            lastPage = pageNumber;

                            SdkLog.info("ProtocolV3PrinterTask", "waitProgress", "   设置lastPage:" + lastPage);
                            if (pagePrintTask != null) {

                                for (int i = 0; i < step; i++) {
                                    pagePrintTask.consumeOne();
                                    SdkLog.info("ProtocolV3PrinterTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                    totalPrints--;
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // onPageRecord may fill the map from the raw frame before it
                                    // goes out with the progress report.
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("time", 0);
                                    onPageRecord(map, inBuffer, index, len);
                                    reportProgress(pagePrintTask.getPageIndex(),
                                            pagePrintTask.getPrinted(), map);
                                    // A finished page leaves the queue and the next queued page
                                    // becomes current; with the queue empty the current page is
                                    // cleared under stateLock and the queue checked again, in case
                                    // enqueuePage added a page in between.
                                    if (pagePrintTask.isDone()) {
                                        pageTasks.remove(pagePrintTask);
                                        if (pageTasks.size() > 0) {
                                            this.pagePrintTask = pageTasks.get(0);
                                        } else {
                                            synchronized (stateLock) {
                                                if (pagePrintTask != null) {
                                                    pagePrintTask = null;
                                                }
                                                if (pageTasks.size() > 0) {
                                                    this.pagePrintTask = pageTasks.get(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }


                        }
                    }
                    if (inBuffer.length >= index + 11) {
                        printerStatus = inBuffer[index + 11];
                    }
                    // A non-zero error byte at offset 10 becomes a code shifted eight bits up, for
                    // example 3 gives 768, and ends the poll with true.
                    if (inBuffer.length >= index + 10 && inBuffer[index + 10] > 0) {
                        handleError(new JCPrinter.PrinterException(inBuffer[index + 10] << 8));
                        return true;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // truncated response, checked below as an error frame
            }
        }

        // An error frame starts with 0x55 0x55 0xDB and carries its code at offset 4, shifted
        // eight bits up.
        index = DataResolveUtil.getByteIndexOf(inBuffer, PrinterConstants.errorHeader);
        if (index != -1 && inBuffer.length > index + 4) {
            if (inBuffer[index] == 0x55 && inBuffer[index + 1] == 0x55 && inBuffer[index + 2] == (byte) 0xDB) {
                handleException(new JCPrinter.PrinterException(inBuffer[index + 4] << 8));
                return true;
            }
        }

        // Counted even after progress was seen, so a poll that reset timeoutCount to 0 leaves it
        // at 1; only the polling thread passes countTimeout true.
        if (printState.get() == 1 && countTimeout) {
            this.timeoutCount++;
        }


        // timeoutCount counts consecutive polls without progress. Once it exceeds maxTimeoutCount
        // the job fails with 5644.
        if (timeoutCount > this.maxTimeoutCount) {
            SdkLog.debug("ProtocolV3PrinterTask", "waitProgressAlways", "超时抛出异常：");
            PrinterConstants.errorOccurred = true;
            throw (new JCPrinter.PrinterException(5644));
        }
        return false;
    }

    /**
     * Tells the printer to drop the job: the cancel command, then the end of the job.
     */
    public void cancelPrinting() {
        // The cancel command is held under sendDataLock so it cannot land in the middle of a band
        // write.
        synchronized (DataSend.sendDataLock) {
            DataSend.cancelPrintInstructionSend(outputStream, inputStream);
        }
        sendEndJob();
    }

    public void handleError(JCPrinter.PrinterException ex) {
        handleException(ex);
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        SdkLog.debug("ProtocolV3PrinterTask", "cancelJob", "call method");
        // The state is set to 3 before stateLock is taken, so send and poll loops stop at their
        // next check and handleException ignores errors raised by the cancel itself.
        DataSend.sCancelJob = true;
        printerStatus = 0;
        printState.set(3);
        synchronized (stateLock) {
            SdkLog.debug("ProtocolV3PrinterTask", "cancelJob", "获得printLock锁");
            try {
                cancelPrinting();

                if (commitExecutor != null) {
                    // shutdownNow interrupts the commit thread; its wait loops then see state 3
                    // and end.
                    commitExecutor.shutdownNow();
                }
                // Holding stateLock for a second keeps enqueuePage and sendPageInfo out while the
                // printer handles the cancel; the switch is then re-enabled and the current page
                // cleared. Errors are only printed and the result is true.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }


            SdkLog.debug("ProtocolV3PrinterTask", "cancelJob", "end " + printState);
            PrinterSwitch.getInstance().setEnabled(true);
            pagePrintTask = null;
        }
        return true;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // The current page is dropped so no late progress frame is counted against it.
        pagePrintTask = null;
        return super.endJob(outputStream, inputStream, callback);
    }

    /**
     * Empty hook for subclasses.
     */
    public void onStatusCode(int statusCode) {
    }

    /**
     * Empty hook, called once per printed copy with the progress frame, its start index and its
     * length byte.
     */
    public void onPageRecord(HashMap map, byte[] inBuf, int index, int len) {

    }

    @Override
    public void handleException(JCPrinter.PrinterException e) {
        // An error within a second of lastErrorTime is delayed by one second before it is handled.
        long sinceLastError = System.currentTimeMillis() - lastErrorTime;
        if (sinceLastError < 1000) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // After a cancel errors are dropped; otherwise errorOccurred is set and only the first
        // error, the one that moves the state to 4, reaches the base handler.
        if (printState.get() == 3) {
            SdkLog.info("ProtocolV3PrinterTask", "handleException", "取消后抛异常return:");
            return;
        }
        PrinterConstants.errorOccurred = true;
        if (printState.get() == 4) {
            return;
        }
        printState.set(4);
        super.handleException(e);

    }

    public void setNeedDataCallBack(NeedDataCallBack needDataCallBack) {
        this.needDataCallBack = needDataCallBack;
    }

    /**
     * 设置发送参数
     */
    public void setSendParams(int sendBlockSize, int sendDelay) {
        // A zero block size is replaced with 200; a zero delay sends each band in a single write.
        if (sendBlockSize == 0) {
            sendBlockSize = 200;
        }
        this.mSendBlockSize = sendBlockSize;
        this.mSendDelay = sendDelay;
    }

    /**
     * Queues a page and sends it; the first page with no current page becomes current. Example
     * with maxPacket 600 and 3 copies: a page 800 rows high is sent three times with count 1, a
     * page 300 rows high once with its remaining count.
     */
    public void enqueuePage(PrintPage pageTask) {
        synchronized (stateLock) {
            if (this.pagePrintTask == null) {
                this.pagePrintTask = pageTask;
            }

            if (pageTask == null) {
                SdkLog.debug("ProtocolV3PrinterTask", "sendPageData", "无数据");
                return;
            }
            SdkLog.debug("ProtocolV3PrinterTask", "sendPageData", "printTask:" + pageTask + " page_height:" + ((PageData) pageTask.owner).height + "   maxPacket:" + maxPacket);
            // After a failure the page is handed back through onError instead of being queued.
            if (printState.get() == 4) {
                ArrayList list = new ArrayList<>();
                list.add(pageTask);
                needDataCallBack.onError(new ArrayList<>(list));
                return;
            }

            pageTasks.add(pageTask);
        }

        // Sending runs outside stateLock so cancelJob and the page switch in queryProgress can
        // take the lock during the long data transfer.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return;
        }

        try {
            if (((PageData) pageTask.owner).height >= maxPacket) {
                for (int i = 0; i < pageTask.quantity; i++) {
                    if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                        return;
                    }
                    sendPageInfo(pageTask);
                }
            } else {
                sendPageInfo(pageTask);
            }

            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                return;
            }
            // Asks for the next page only when the job is still running after this one was sent.
            needDataCallBack.need();
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /**
     * Page start and size go out under stateLock, the band data outside it, and the end command
     * only when the job has not stopped meanwhile.
     */
    public void sendPageInfo(PrintPage pageTask) {
        synchronized (stateLock) {
            SdkLog.debug("ProtocolV3PrinterTask", "sendPageInfo", "获得printLock锁");
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                SdkLog.debug("ProtocolV3PrinterTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendPageStart();
            sendPageSize(pageTask);
        }

        sendPageData((PageData) pageTask.owner);

        synchronized (stateLock) {
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                SdkLog.debug("ProtocolV3PrinterTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
        }
    }

    public void sendPageSize(PrintPage pageTask) {
        PageData page = (PageData) pageTask.owner;
        // pages taller than maxPacket are sent one copy at a time
        int count = page.height >= maxPacket ? 1 : pageTask.remain;
        // A non-zero result from the size command fails with 5642.
        synchronized (DataSend.sendDataLock) {
            if (DataSend.sendPageSize(page.height, page.width, count, outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    /**
     * Sends the page band by band: wait for printer buffer space, hold while the printer is
     * paused, write the band, then have sendLineData check it.
     */
    @Override
    public void sendPageData(PageData page) {
        int pageHeight = page.height;
        SdkLog.debug("ProtocolV3PrinterTask", "sendPrintData", "pageHeight is " + pageHeight);
        int printerUsedPacket = 0;
        int sentRows = 0;
        PageData.PageBand[] bands = page.bands;
        int bandCount = bands.length;
        int bandIndex = 0;

        while (bandIndex < bandCount) {
            PageData.PageBand band = bands[bandIndex];


            while (true) {
                boolean canSend = false;
                try {
                    // Ends with canSend still false when the job stops or no copies remain, which
                    // makes the method return below.
                    while (printState.get() != 0 && printState.get() != 3 && printState.get() != 4 && totalPrints != 0) {
                        // the first band is sent without waiting for printer buffer space
                        if (this.firstPage) {
                            canSend = true;
                            break;
                        }
                        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                            SdkLog.debug("ProtocolV3PrinterTask", "sendPrintData", "state： " + printState.get());
                            return;
                        }

                        SdkLog.debug("ProtocolV3PrinterTask", "sendPrintData", "剩余空间 " + this.sparePacket);
                        queryProgress(false);
                        // Any one of three tests lets the band go, for example sparePacket 150
                        // with packetSize 200 and a band of 120 blocks passes because 150 exceeds
                        // 120.
                        if (sparePacket > band.blocks.length || sparePacket > packetSize || sparePacket > page.height) {
                            canSend = true;
                            break;
                        }
                        SdkLog.debug("ProtocolV3PrinterTask", "sendPrintData", "空间不足 " + this.sparePacket);
                        Thread.sleep(100);
                        synchronized (stateLock){
                            stateLock.wait(5);
                        }
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt retries the same band; after a cancel the state check then ends
                    // the loop.
                    continue;
                }

                if (!canSend) {
                    SdkLog.debug("ProtocolV3PrinterTask", "sendPrintData", "state： " + printState.get());
                    return;
                }

                // Holds while both the printer status byte and printState are 2, unless no copies
                // remain.
                while (printerStatus == 2 && printState.get() == 2) {
                    if (totalPrints == 0) break;
                    try {
                        Thread.sleep(100);
                        synchronized (stateLock){
                            stateLock.wait(5);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    SdkLog.debug("ProtocolV3PrinterTask", "sendPrintData", "暂停等待中： " +printState.get());
                }


                if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                    SdkLog.debug("ProtocolV3PrinterTask", "sendPrintData", "state： " + printState.get());
                    return;
                }

                this.firstPage = false;
                // The write and its check share sendDataLock so no other command can slip between
                // a band and its acknowledgement.
                synchronized (DataSend.sendDataLock) {
                    ByteArrayOutputStream boutput = null;
                    try {
                        boutput = new ByteArrayOutputStream();
                        SdkLog.debug("ProtocolV3PrinterTask", "sendPrintData", "生成包数据前： ");
                        for (PageData.DataBlock datablock : band.blocks) {
                            boutput.write(datablock.data);
                        }
                        SdkLog.debug("ProtocolV3PrinterTask", "sendPrintData", "生成包数据后： ");

                        byte[] allData = boutput.toByteArray();
                        SdkLog.debug(DataSend.class.getSimpleName(), "writeData", "    allData length:" + allData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));
                        if (mSendDelay == 0) {
                            outputStream.write(allData);
                        } else {
                            if (mSendBlockSize == 0) mSendBlockSize = 200;
                            int frag = (int) Math.ceil((float) allData.length / mSendBlockSize);
                            for (int i = 0; i < frag; i++) {
                                int start = mSendBlockSize * i;
                                int end = mSendBlockSize * (i + 1);
                                if (end > allData.length) {
                                    end = allData.length;
                                }
                                byte[] chunk = Arrays.copyOfRange(allData, start, end);
                                SdkLog.debug(DataSend.class.getSimpleName(), "writeData", "start:" + start + "  end:" + end + "    sendData. length:" + chunk.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(chunk)));
                                this.outputStream.write(chunk);
                                SystemClock.sleep(mSendDelay);
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (boutput != null) {
                                boutput.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // sentRows tells the printer how far the page has been sent. With packetSize
                    // 200 and a 450-line page, the bands report 200, then 400. For the last band
                    // pageHeight has dropped to 50, so it reports the full 450.
                    if (pageHeight < this.packetSize) {
                        sentRows = page.height;
                    } else {
                        sentRows = this.packetSize * (printerUsedPacket + 1);
                    }
                    printerUsedPacket++;

                    // Lowered locally so the next wait sees less space even before a poll
                    // refreshes the printer's figure.
                    this.sparePacket -= this.packetSize;

                    SdkLog.debug("ProtocolV3PrinterTask", "sendPrintData", "sparePacket is " + this.sparePacket + " packetsize:" + this.packetSize + "   maxPacket:" + maxPacket);
                    // sendLineData either returns 1 or throws, so the band counts as accepted here
                    // and its rows are taken off pageHeight.
                    int checkResult = sendLineData(sentRows, band);
                    if (checkResult == 1) {
                        pageHeight -= this.packetSize;
                    }
                    ++bandIndex;
                }
                // Leaves the retry loop and moves on to the next band.
                break;
            }
        }
    }
}
