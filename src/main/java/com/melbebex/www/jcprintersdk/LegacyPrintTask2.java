/*
 * Runs a page-by-page print job for a printer 384 dots wide at 8 dots per mm, on top of
 * ProtocolV3PrintTask. enqueuePage queues a page; while the job runs, it calls sendPageInfo, which
 * sends page start and size. sendPageData then streams the page band by band, waiting for buffer
 * room reported by queryProgress and confirming each band through sendLineData, before the
 * end-page command. queryProgress parses the printer's status reply to update sparePacket, count
 * finished copies against pagePrintTask and raise error codes. printState is shared: 1 marks a
 * started job, 2 makes senders wait, and 0, 3 or 4 make them stop.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class LegacyPrintTask2 extends ProtocolV3PrintTask {
    public static volatile LegacyPrintTask2 instance;

    /**
     * Double-checked locking; the volatile field makes an instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static LegacyPrintTask2 getInstance() {
        if (instance == null) {
            synchronized (LegacyPrintTask2.class) {
                if (instance == null) {
                    instance = new LegacyPrintTask2();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PrintPage page) {
        // The command goes out under DataSend.sendDataLock. A page of at least maxPacket lines is
        // sent once per copy by enqueuePage, so its count is 1. A shorter page asks for
        // page.remain copies at once. A nonzero result throws 5642.
        PageData data = (PageData) page.owner;
        final int quantity = data.height >= maxPacket ? 1 : page.remain;
        synchronized (DataSend.sendDataLock) {
            int result = DataSend.sendPageSize(data.height, data.width,
                    quantity, outputStream, inputStream, callback);
            if (result != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    @Override
    public boolean cancelJob(OutputStream os, InputStream is, PrintCallback callback) {
        // Sets the cancel flag and state 3 before taking stateLock, so loops that poll printState
        // stop without the lock. It then cancels printing, interrupts the commit executor's
        // threads, waits one second, re-enables PrinterSwitch and clears the current page. It
        // always returns true; any exception inside is only logged.
        SdkLog.debug("B21C2BZXPrintTask", "cancelJob", "call method");
        DataSend.sCancelJob = true;
        printState.set(3);
        synchronized (stateLock) {
            SdkLog.debug("B21C2BZXPrintTask", "cancelJob", "获得printLock锁");
            try {
                cancelPrinting();
                ThreadPoolExecutor executor = commitExecutor;
                if (executor != null) {
                    executor.shutdownNow();
                }
                Thread.sleep(1000);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            SdkLog.debug("B21C2BZXPrintTask", "cancelJob", "end " + printState);
            PrinterSwitch.getInstance().setEnabled(true);
            pagePrintTask = null;
            return true;
        }
    }

    @Override
    public void sendStartJob() {
        // The start command with totalPrints goes out only when the state is not already 1. A
        // second call in a running job just keeps state 1. A nonzero result throws 2306 before the
        // state is set.
        if (printState.get() != 1) {
            final int result = DataSend.printStartInstructionSendV3(outputStream, inputStream, totalPrints);
            if (result != 0) {
                // 失败
                throw new JCPrinter.PrinterException(2306);
            }
        }
        SdkLog.info("B21C2BZXPrintTask", "sendPrintStart", "设置为PRINT_STATE_START");
        printState.set(1);
    }

    @Override
    public void enqueuePage(PrintPage page) {
        // Under stateLock, the first page becomes pagePrintTask, which queryProgress counts copies
        // against. In state 4 the page is handed back through needDataCallBack.onError and is not
        // queued.
        synchronized (stateLock) {
            if (pagePrintTask == null) {
                pagePrintTask = page;
            }
            if (page == null) {
                SdkLog.debug("B21C2BZXPrintTask", "sendPageData", "无数据");
                return;
            }
            SdkLog.debug("B21C2BZXPrintTask", "sendPageData", "printTask:" + page + " page_height:" + ((PageData) page.owner).height + "   maxPacket:" + this.maxPacket);

            if (printState.get() == 4) {
                List<PrintPage> notSend = new ArrayList<>();
                notSend.add(page);
                needDataCallBack.onError(new ArrayList<>(notSend));
                return;
            }
            pageTasks.add(page);
        }
        // The state is checked again outside the lock. A page of at least maxPacket lines is sent
        // quantity times, with the state checked before each copy; a shorter page is sent once.
        // need() then asks for more data. A PrinterException goes to handleException.
        if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
            try {
                if (((PageData) page.owner).height >= this.maxPacket) {
                    for (int i = 0; i < page.quantity; i++) {
                        if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                            sendPageInfo(page);
                        } else {
                            return;
                        }
                    }
                } else {
                    sendPageInfo(page);
                }
                if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                    this.needDataCallBack.need();
                }
            } catch (JCPrinter.PrinterException exception) {
                handleException(exception);
            }

        }
    }

    @Override
    public void sendPageInfo(PrintPage task) {

        // In state 2 this loops about every 110 ms while holding stateLock; wait(10) gives the
        // lock up briefly each round. Start and size go out under the lock. Page data is sent with
        // the lock released, and end-page is sent under the lock again. Each step is skipped once
        // the job has stopped.
        synchronized (stateLock) {
            SdkLog.debug("B21C2BZXPrintTask", "sendPageInfo", "获得printLock锁");
            while (printState.get() == 2) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }

                try {
                    stateLock.wait(10);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }

            }
            if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                sendPageStart();
                sendPageSize(task);
            } else {
                SdkLog.debug("B21C2BZXPrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
        }
        sendPageData((PageData) task.owner);
        synchronized (stateLock) {
            if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                sendEndPage();
            } else {
                SdkLog.debug("B21C2BZXPrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
        }
    }

    @Override
    public int sendLineData(int packId, PageData.PageBand band) {
        // Asks the printer to check band packId up to 10 times. The last argument is true only in
        // state 0. Result 1 confirms the band. Result 3 resends all of the band's blocks and
        // checks again. Any other result simply retries. Ten attempts without a 1 throw 1539.
        for (int i = 0; i < 10; i++) {
            int result = 0;
            synchronized (DataSend.sendDataLock) {
                result = DataCheck.printCheckDataDataResend(outputStream, inputStream, packId, printState.get() == 0);
            }
            SdkLog.info("B21C2BZXPrintTask", "sendPrintData", "result:" + result);
            if (result == 1) {
                return 1;
            } else if (result == 3) { // 重新发送本段数据
                PageData.DataBlock[] dataBlocks = band.blocks;
                for (PageData.DataBlock dataBlock : dataBlocks) {
                    writeChunk(dataBlock);
                }
            }
        }
        throw new JCPrinter.PrinterException(1539);
    }

    @Override
    public PageData createPageData(byte[] data, int imageWidth, int imageHeight, boolean mergeRows, boolean fixHead) {
        // Builds the page from the image with this task's packetSize and its 384-dot width.
        return ImageDataUtil.createPageData(data, imageWidth, imageHeight, packetSize, getMaxWidth(), mergeRows, fixHead);
    }

    @Override
    public void sendPageData(PageData pageData) {

        // remainLine counts lines not yet confirmed; bandNumber is a 1-based band counter used for
        // packId.
        int remainLine = pageData.height;
        int bandNumber = 1;
        SdkLog.debug("B21C2BZXPrintTask", "sendPrintData", "pageHeight is " + remainLine);
        PageData.PageBand[] bands = pageData.bands;
        // For each band, the loop waits until the job is active and the printer has room, writes
        // the band's blocks, then confirms the band. A stop state seen while waiting returns and
        // leaves the remaining bands unsent.
        for (PageData.PageBand band : bands) {
            while (true) {
                boolean ready = false;
                try {
                    while (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                        // firstPage lets a band through without the room check; it is cleared once
                        // a band has been written.
                        if (firstPage) {
                            ready = true;
                            break;
                        }
                        // 2: 暂停
                        if (printState.get() == 2) {
                            Thread.sleep(100);
                            synchronized (stateLock) {
                                stateLock.wait(5);
                            }
                            continue;
                        }
                        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                            break;
                        }
                        queryProgress(false);
                        // sparePacket, just refreshed by queryProgress(false), must exceed any one
                        // of these three values. With packetSize 16 and sparePacket 20, a band of
                        // 30 blocks is still sent.
                        if (sparePacket > band.blocks.length || sparePacket > packetSize || sparePacket > pageData.height) {
                            ready = true;
                            break;
                        }
                        //空间不足则等待
                        SdkLog.debug("B21C2BZXPrintTask", "sendPrintData", "空间不足 " + sparePacket);
                        Thread.sleep(100);
                        synchronized (stateLock) {
                            stateLock.wait(5);
                        }
                        Thread.sleep(50);
                    }
                } catch (InterruptedException exception) {

                    exception.printStackTrace();
                    // An interrupt restarts the wait for the same band.
                    continue;
                }
                // ready stays false only when the wait loop ended on state 0, 3 or 4.
                if (!ready) {
                    SdkLog.debug("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                    return;
                }

                while (printState.get() == 2) {
                    try {
                        Thread.sleep(100);
                        synchronized (stateLock) {
                            stateLock.wait(5);
                        }
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                    SdkLog.debug("B21C2BZXPrintTask", "sendPrintData", "暂停等待中： " + printState.get());
                }
                if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                    SdkLog.debug("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                    return;
                }
                firstPage = false;
                PageData.DataBlock[] dataBlocks = band.blocks;
                for (PageData.DataBlock dataBlock : dataBlocks) {
                    writeChunk(dataBlock);
                }
                int packId;
                // packId is the number of page lines reached after this band. With height 100 and
                // packetSize 32, bands 1 to 3 get 32, 64 and 96. Before band 4, remainLine is 100
                // - 96 = 4, which is below 32, so band 4 gets 100.
                if (remainLine < packetSize) {
                    packId = pageData.height;
                } else {
                    packId = bandNumber * packetSize;
                }

                // The local decrease makes the next band wait unless queryProgress reports fresh
                // room.
                sparePacket -= packetSize;

                SdkLog.debug("B21C2BZXPrintTask", "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + this.maxPacket);
                // Here sendLineData either returns 1 or throws, so remainLine always advances.
                if (sendLineData(packId, band) == 1) {
                    remainLine -= packetSize;
                }
                bandNumber++;
                break;
            }
        }
    }

    /**
     * Polls the printer once and updates sparePacket, copy counts, errors and the timeout count.
     * Returns true if the job was stopped on entry or an error was handled. It synchronizes on
     * this, a different monitor from stateLock.
     */
    @Override
    public synchronized boolean queryProgress(boolean countTimeout) {
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        SdkLog.debug("B21C2BZXPrintTask", "waitProgress", "开始发送数据a3");
        // A null reply marks the link lost and reports a communication error.
        byte[] data = DataSend.printWaitPageNumber(this.outputStream, this.inputStream);
        //空包计数
        if (data == null) {
            PrinterConstants.disconnected = true;
            handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
            return true;
        } else {

            // A reply of 30 zero bytes counts as empty; five in a row mark the link lost. Any
            // other reply resets the count.
            if (Arrays.equals(data, new byte[30])) {
                emptyCount++;
                SdkLog.debug("B21C2BZXPrintTask", "waitProgress", "emptyCount:" + emptyCount);
                if (emptyCount >= 5) {
                    PrinterConstants.disconnected = true;
                    handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
                    return true;
                }
            } else {
                emptyCount = 0;
            }
        }

        // A job stopped during the query returns false, unlike a job already stopped on entry,
        // which returns true.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return false;
        }

        int index = DataResolveUtil.getByteIndexOf(data, PrinterConstants.progressHeader);
        if (index != -1 && data[index] == 0x55 && data[index + 1] == 0x55 && data[index + 2] == (byte) 0xB3) {
            // Bytes index+8 and index+9 form a big-endian count; for example, 0x01 then 0x2C gives
            // 300.
            if (data.length > index + 9) {
                sparePacket = ByteUtil.byte2int(data[index + 8]) << 8;
                sparePacket = sparePacket + ByteUtil.byte2int(data[index + 9]);
                SdkLog.debug("B21C2BZXPrintTask", "waitProgress", "sparePacket is " + sparePacket);
            }
            if (data.length >= index + 6) {
                int page = data[index + 4] << 8;
                page = page + ByteUtil.byte2int(data[index + 5]);
                // A change in the page counter resets timeoutCount and consumes that many copies
                // from pagePrintTask, lowering totalPrints and reporting progress once per copy.
                // Going from lastPage 3 to page 5 consumes two. A finished page leaves pageTasks,
                // and the next queued page, if any, becomes current.
                if (page != lastPage) {
                    timeoutCount = 0;
                    SdkLog.info("B21C2BZXPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(data));
                    int pageDelta = page - lastPage;
                    lastPage = page;
                    SdkLog.info("B21C2BZXPrintTask", "waitProgress", "   设置lastPage:" + lastPage);
                    if (pagePrintTask != null) {
                        for (int i = 0; i < pageDelta; i++) {
                            pagePrintTask.consumeOne();
                            totalPrints--;
                            SdkLog.info("B21C2BZXPrintTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException exception) {
                                exception.printStackTrace();
                            }
                            reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted());
                            if (pagePrintTask.isDone()) {
                                pageTasks.remove(pagePrintTask);
                                if (pageTasks.size() > 0) {
                                    pagePrintTask = pageTasks.get(0);
                                } else {
                                    synchronized (stateLock) {
                                        if (pagePrintTask != null) {
                                            pagePrintTask = null;

                                        }
                                        if (pageTasks.size() > 0) {
                                            pagePrintTask = pageTasks.get(0);
                                        }

                                    }
                                }
                            }
                        }
                    }

                }
            }

            // A positive byte at index+10 is raised as a PrinterException whose code is that byte
            // shifted left by 8; 0x03 gives 768.
            if (data.length > index + 10 && data[index + 10] > 0) {
                handleException(new JCPrinter.PrinterException(data[index + 10] << 8));
                return true;
            }

        }

        //错误码
        int errorIndex = DataResolveUtil.getByteIndexOf(data, PrinterConstants.errorHeader);
        // A separate frame starting 0x55 0x55 0xDB carries its error byte at +4, shifted the same
        // way.
        if (errorIndex != -1 && data.length > errorIndex + 4) {
            if (data[errorIndex] == 0x55 && data[errorIndex + 1] == 0x55 && data[errorIndex + 2] == (byte) 0xDB) {
                handleException(new JCPrinter.PrinterException(data[errorIndex + 4] << 8));
                return true;
            }

        }
        // Only calls with countTimeout true in state 1 count. More than 200 such calls without a
        // page change mark the link lost and throw 5644.
        if (printState.get() == 1) {
            if (countTimeout) {
                timeoutCount++;
            }
        }

        if (timeoutCount > 200) {
            PrinterConstants.disconnected = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    @Override
    public int getMaxWidth() {
        return 384;
    }

    @Override
    public int[] computeImageCrop(int labelType, int angle, double width, double height) {
        // Returns {0, trim, mm2Pix(margin), trim}; a trim of 0 or less gives zero side crops.
        int trim = BitmapFileUtils.getTrimming(angle, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trim > 0) {
            return new int[]{0, trim, mm2Pix(getMarginByType(labelType)), trim};
        }
        return new int[]{0, 0, mm2Pix(getMarginByType(labelType)), 0};
    }

    /**
     * Margin in millimetres: 1.0 for label type 2, otherwise 0. computeImageCrop converts it with
     * mm2Pix.
     */
    public double getMarginByType(int labelType) {
        if (labelType == 2) {
            return 1.0;
        } else {
            return 0;
        }
    }

    /**
     * At 8 dots per mm, the 384-dot width covers 48 mm.
     */
    @Override
    public float getDotsPerMm() {
        return 8;
    }

}
