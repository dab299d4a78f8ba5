/*
 * Prints one page image on a printer with 11.81 dots per millimetre and a 672-dot maximum width.
 * printPage measures the blank rows above and below the content to get the top margin and the
 * printed length. Under stateLock it then sends, in order, start job and page number (first page
 * only), page start, top margin, page height, copy count, band data and end page. It then polls
 * progress replies until pagePrintTask is done or printState leaves 1. The shared printState goes
 * to 1 once the page number is accepted, 4 on failure and 3 on cancel; cancelJob takes the same
 * lock, which waitForProgress gives up while it waits between polls.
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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * P1系列的打印任务
 */
public class P1PrintTask extends PageDataPrintTask {
    /**
     * Volatile so that the double-checked lock in getInstance never hands out a partly built
     * object.
     */
    public static volatile P1PrintTask instance;
    /**
     * Counts pages the printer confirms through progress replies; reset by startJob, sent as the
     * page number, and raised once per page step in waitForProgress.
     */
    public int pagesPrinted = 0;
    /**
     * Set through setTotalQuantityOfPrints; printPage throws 24737 before sending anything unless
     * it is positive.
     */
    public int totalQuantity;
    /**
     * Blank leading dot rows, sent to the printer as the top margin rather than printed.
     */
    public int marginTop;
    public int marginBottom;
    /**
     * Dot rows between the blank top and bottom, used as the page height sent to the printer and
     * for the carbonUsed progress value.
     */
    public int printLength;
    /**
     * True only while a page's end has been sent and its progress is awaited; cancelJob sends the
     * cancel instruction only while this is set.
     */
    public boolean isWaitingProgress;
    /**
     * Set by cancelJob so that waitProgressResponse swallows the exceptions raised while the job
     * is being torn down.
     */
    public boolean cancelled = false;

    public static P1PrintTask getInstance() {
        if (instance == null) {
            synchronized (P1PrintTask.class) {
                if (instance == null) {
                    instance = new P1PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Converts millimetres to dots and rounds up any fractional part above 1e-10: 1.5 mm gives
     * 17.715 and so 18 dots, 1 mm gives 11.81 and so 12, and 0 gives 0.
     */
    @Override
    public int mm2Pix(double value) {
        double result = value * 11.81;
        if(result - Math.floor(result) >= 1e-10){
            return (int)result + 1;
        }else {
            return (int)result;
        }
    }

    @Override
    public PageData createPageData(byte[] imageArray, int width, int height, boolean startNewBatch, boolean isEndOfImage) {
        return ImageDataUtil.createPageData(imageArray, width, height, 200, getMaxWidth(), startNewBatch, isEndOfImage);
    }

    @Override
    public void prepareMargin(int rotation, JSONObject info, double width, double length) throws JSONException {
        if(info.has("margin")){
            JSONArray margin = info.getJSONArray("margin");
            if(margin.length() != 4){
                throw new JCPrinter.PrinterException(5376);
            }
            for(int i = 0; i < margin.length(); i++){
                if(margin.getDouble(i) < 0){
                    throw new JCPrinter.PrinterException(5376);
                }
            }
            // Trimming uses the dimensions before rotation, in dots; a positive value means both
            // sides lose that many dots to cutting.
            int trimming = BitmapFileUtils.getTrimming(rotation, mm2Pix(width), mm2Pix(length),
                    BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
            // Swapping width and length for 90 and 270 degrees makes the check below compare each
            // margin with the rotated page side it applies to.
            if ((rotation == 90) || (rotation == 270)) {
                double temp = width;
                width = length;
                length = temp;
            }
            // Margins that together reach the whole length or width are rejected; for a 10 mm
            // length, top 5 plus bottom 5 throws because the comparison includes equality.
            if ((length  <= margin.getDouble(0) + margin.getDouble(2))
                    || (width <= margin.getDouble(1) + margin.getDouble(3))) {
                throw new JCPrinter.PrinterException(5376);
            }
            // With no trimming, each margin is raised to at least 1.5 mm, so a 0.5 mm entry
            // becomes 18 dots.
            if (trimming <= 0) {
                for(int i = 0; i < margin.length(); i++){
                    margin.put(i, mm2Pix(Math.max(margin.getDouble(i), 1.5)));
                }
            } else {
                // With trimming, the side margins take the larger of their dot value and trimming
                // plus 18. For trimming 20 and a 1 mm side, that is max(12, 38) = 38 dots, while
                // top and bottom keep the 1.5 mm floor.
                margin.put(0, mm2Pix(Math.max(margin.getDouble(0), 1.5)))
                        .put(1, Math.max(mm2Pix(margin.getDouble(1)), trimming + 18))
                        .put(2, mm2Pix(Math.max(margin.getDouble(2), 1.5)))
                        .put(3, Math.max(mm2Pix(margin.getDouble(3)), trimming + 18));
            }
        }else {
            JSONArray margin = new JSONArray();
            int defaultMargin = mm2Pix(1.5);
            margin.put(defaultMargin).put(defaultMargin).put(defaultMargin).put(defaultMargin);
            info.put("margin", margin);
        }
    }

    @Override
    public int getMaxWidth() {
        // Shared by createPageData, prepareMargin and computeImageCrop as the head width in dots.
        return 672;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }

    @Override
    public HashSet<Integer> getIgnoredErrors() {
        return new HashSet<>();
    }

    /**
     * Sent only while printState is not 1. Success moves the state to 1, which printPage needs
     * before it sends page content; a non-zero result sets state 4 and becomes the exception code.
     */
    public void sendPageNumber(int page, int total) {
        if (printState.get() != 1) {
            int result = DataSend.printPageNumberInstructionSend(page, total, outputStream, inputStream, callback);
            if (result == 0) {
                printState.set(1);
            } else {
                printState.set(4);
                throw new JCPrinter.PrinterException(result);
            }
        }
    }

    /**
     * Sends the number of copies; like sendMarginTop, any non-zero result sets state 4 and is
     * thrown as the error code.
     */
    public void sendPrintTimes2(int times) {
        int result = DataSend.printTimesInstructionSend(times, outputStream, inputStream, callback);
        if (result == 0) {
        } else {
            printState.set(4);
            throw new JCPrinter.PrinterException(result);
        }
    }

    public void sendMarginTop(int margin) {
        int result = DataSend.printMarginTopInstructionSend(margin, outputStream, inputStream, callback);
        if (result == 0) {
        } else {
            printState.set(4);
            throw new JCPrinter.PrinterException(result);
        }
    }

    /**
     * Writes every block of every band. After each band it requests a data check while at least
     * one chunkHeight of printLength remains unchecked. With printLength at 2.5 chunk heights,
     * checks follow bands 1 and 2 (page numbers 1 and 2) but not band 3.
     */
    @Override
    public void sendPageData(PageData pageData) {
        int page = 1;
        int printed = this.printLength;
        for (PageData.PageBand pageBand: pageData.bands) {
            for (PageData.DataBlock dataBlock: pageBand.blocks) {
                this.writeChunk(dataBlock);
            }
            if (printed >= BasePrintTask.chunkHeight) {
                // The last argument is true only in state 0; printPage calls this only in state 1,
                // so from there it is false. A failed check sets state 4 and throws 1539.
                boolean checked = DataCheck.printCheckData200(this.outputStream, this.inputStream, page++, printState.get() == 0);
                printed -= BasePrintTask.chunkHeight;
                if (!checked) {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    @Override
    public void printPage() {
        // Clears the flags of the previous page and disables PrinterSwitch, which in this class
        // only cancelJob turns back on.
        this.cancelled = false;
        isWaitingProgress = false;
        DataProcess.setIgnoredErrors(new byte[0]);
        PrinterSwitch.getInstance().setEnabled(false);
        PageData pageData = this.pageData;
        // 获取打印的走纸长度
        this.marginTop = ImageDataUtil.countLeadingBlankRows(pageData.data, pageData.width);
        int bottomMargin = ImageDataUtil.countTrailingBlankRows(pageData.data, pageData.width);
        this.marginBottom = bottomMargin;
        // For example, a 500-row image with 40 blank rows on top and 60 at the bottom gives a
        // printLength of 400.
        this.printLength = pageData.height - this.marginTop - bottomMargin;
        PageData printData;
        // A trailing blank count equal to the full height means the image has no content. In place
        // of it, a 60-row, 30-wide placeholder built from one zero-byte row is sent, with a 30-row
        // top margin.
        if (pageData.height == this.marginBottom) {
            List<List<List<Byte>>> bands = new ArrayList<>();
            this.printLength = 60;
            List<List<Byte>> lines = new ArrayList<>();
            lines.add(ImageDataUtil.buildRow(this.printLength, (byte) 0, (byte) 0));
            bands.add(lines);
            printData = ImageDataUtil.toPageData(bands);
            printData.height = 60;
            printData.width = 30;
            this.marginTop = 30;
        } else {
            printData = this.createPageData(pageData.data, pageData.width, pageData.height, true, true);
        }
        // Rejects margins larger than the image, or no rows left to print, with 6145 before
        // anything is sent.
        if (this.marginTop > pageData.height || this.marginBottom > pageData.height || this.printLength <= 0) {
            throw new JCPrinter.PrinterException(6145);
        }
        if (this.totalQuantity <= 0) {
            throw new JCPrinter.PrinterException(24737);
        }
        try {
            // The whole send sequence holds stateLock, so cancelJob can step in only during the
            // wait calls below.
            synchronized(this.stateLock) {
                SdkLog.debug(P1PrintTask.class.getSimpleName(), "printPage", "sendPageStart Queue :" + printState);
                // Only the first page of a job is in state 0. After sendPageNumber succeeds the
                // state is 1, so later pages go straight to page start.
                if (printState.get() == 0) {
                    this.sendStartJob();
                    this.sendPageNumber(this.pagesPrinted, this.totalQuantity);
                }
                if (printState.get() == 1) {
                    this.sendPageStart();
                    this.sendMarginTop(this.marginTop);
                    this.sendPageHeight(printData);
                    // The copy count is the number of prints pagePrintTask still has left.
                    this.sendPrintTimes2(pagePrintTask.remain);
                    this.sendPageData(printData);
                    this.sendEndPage();
                    try {
                        // Set before the short wait so that a cancelJob that gets the lock during
                        // it sends the printer's cancel instruction.
                        isWaitingProgress = true;
                        stateLock.wait(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    waitProgressResponse();
                } else {
                    // Any other state only logs the problem; no page data is sent.
                    SdkLog.error(B32NewPrintTask.class.getSimpleName(), "printPage", "failed to send page data cause of wrong state:" + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Send failures are not rethrown. They set state 4 and go to handleException.
            printState.set(4);
            this.handleException(e);
        }
    }

    /**
     * Repeats waitForProgress until pagePrintTask is done or printState leaves 1. Once cancelled
     * is set, errors are swallowed and the loop condition decides whether to go on; for example,
     * state 4, set by most throw paths, ends it.
     */
    public final void waitProgressResponse() {
        SdkLog.debug("P1NewPrintTask", "waitProgressResponse", "begin");
        while (pagePrintTask != null && !pagePrintTask.isDone() && printState.get() == 1) {
            try {
                waitForProgress();
            } catch (JCPrinter.PrinterException e) {
                if (!cancelled) throw e;
            } catch (Exception e) {
                if (!cancelled) throw e;
            }
        }
        SdkLog.debug("P1NewPrintTask", "waitProgressResponse", "end");
    }

    /**
     * Polls up to 300 times with a 100 ms wait between polls, about 30 seconds, before failing
     * with 5644 and state 4. Returns false in state 2 or 3 and true as soon as the printed page
     * number changes. A null reply also fails with 5644.
     */
    @Override
    public boolean waitForProgress() {
        final byte[] errorFlag = PrinterConstants.errorResponseFlag;
        final byte[] pageFlag = PrinterConstants.pageResponseFlag;
        int i = 0;
        byte[] array;
        while (i < 300) {
            array = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (array == null) {
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
            if (printState.get() == 2 || printState.get() == 3) {
                return false;
            }
            // An error reply carries its code four bytes after the flag. Codes 10, 15 and 14 are
            // remapped to 20, 12 and 13, then shifted left 8 bits, so a raw 10 becomes exception
            // code 5120.
            int index = indexOfBytes(array, errorFlag);
            if (index != -1) {
                if (array[index] == 85 && array[index + 1] == 85 && array[index + 2] == -37) {
                    PrinterConstants.printFailed = true;
                    printState.set(4);
                    final int errorCodeIndex = index + 4;
                    // A reply cut off before the code byte is reported as the generic 5644
                    // instead.
                    if (errorCodeIndex >= array.length) {
                        isWaitingProgress = false;
                        throw new JCPrinter.PrinterException(5644);
                    }
                    switch (array[errorCodeIndex]) {
                        case 10:
                            array[errorCodeIndex] = 20;
                            break;
                        case 15:
                            array[errorCodeIndex] = 12;
                            break;
                        case 14:
                            array[errorCodeIndex] = 13;
                            break;
                    }
                    isWaitingProgress = false;
                    throw new JCPrinter.PrinterException(array[errorCodeIndex]<<8);
                }
            } else {
                // Page replies are looked for only when no error flag was found. The page number
                // is the byte four after the flag shifted left 8, plus byte2int of the next byte.
                final int pageIndex = indexOfBytes(array, pageFlag);
                if (pageIndex != -1 && array[pageIndex] == 85 && array[pageIndex + 1] == 85 && array[pageIndex + 2] == -77 && array.length >= pageIndex + 6) {
                    int page = array[pageIndex + 4]<<8;
                    page += ByteUtil.byte2int(array[pageIndex + 5]);
                    if (page != lastPage) {
                        SdkLog.info("P1NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                        // Every page step since the last reply is reported separately: going from
                        // 2 to 5 consumes three copies and sends three progress reports. A lower
                        // number only updates lastPage.
                        int pageGap = page - lastPage;
                        lastPage = page;
                        for (int j = 0; j < pageGap; j++) {
                            this.pagesPrinted++;
                            this.pagePrintTask.consumeOne();
                            HashMap<String, Object> map = new HashMap<String, Object>(1);
                            // The carbon used per page is printLength in millimetres, rounded up
                            // by pixelsToMm.
                            map.put("carbonUsed", pixelsToMm(printLength));
                            this.reportProgress(this.pagePrintTask.getPageIndex(), this.pagePrintTask.getPrinted(), map);
                        }
                        if (this.pagePrintTask.isDone()) {
                            isWaitingProgress = false;
                        }
                        try {
                            stateLock.wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            }
            try {
                // Releases stateLock while waiting, so cancelJob can run between polls.
                stateLock.wait(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
        }
        // Reached only after 300 polls with no page change, error or stop state.
        PrinterConstants.printFailed = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }

    @Override
    public void sendStartJob() {
        // Skipped in state 1. A failure throws 2306 without changing the state; printPage's catch
        // then sets state 4.
        if (printState.get() != 1) {
            int result = DataSend.printStartInstructionSend(outputStream, inputStream);
            if (result != 0) {
                throw new JCPrinter.PrinterException(2306);
            }
        }
    }

    @Override
    public void sendPageHeight(PageData pageData) {
        // The height sent is printLength, not the image height, so blank margin rows are not
        // included; for an empty page it is 60 by 30.
        int result = DataSend.sendPageSize(printLength, pageData.width, outputStream, inputStream, callback);
        if (result != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(result);
        }
    }

    @Override
    public int[] computeImageCrop(int labelType, int rotation, double w, double h) {
        int trimming = BitmapFileUtils.getTrimming(rotation, (int)w, (int)h,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming <= 0) {
            trimming = 0;
        }
        return new int[]{0, trimming, 0, trimming};
    }

    public double pixelsToMm(double dot) {
        // Rounds up to two decimals: 400 dots is 33.8696 mm and is reported as 33.87.
        return new BigDecimal(dot / 11.81).setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    @Override
    public void sendEndPage() {
        int checkEndPage = DataCheck.checkEndPage(20, this.outputStream, this.inputStream, this.callback);
        SdkLog.info(BasePrintTask.class.getCanonicalName(), "sendEndPage", "receive response");
        // A non-zero check result throws 5638; printPage's catch turns that into state 4.
        if (checkEndPage != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    @Override
    public void startJob(PrintCallback callback, InputStream in, OutputStream out) {
        super.startJob(callback, in, out);
        // Reset after the base setup so that page numbering restarts with each job.
        pagesPrinted = 0;
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantity) {
        this.totalQuantity = totalQuantity;
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream in, PrintCallback callback) {
        SdkLog.debug("P1NewPrintTask", "cancelJob", " begin");
        // Set before taking the lock so that the printing thread stops rethrowing errors even
        // before cancelJob gets in.
        cancelled = true;
        synchronized(stateLock) {
            // In states 2 or 6 only the end-of-job exchange is done, and the switch is turned back
            // on.
            if (printState.get() == 2 || printState.get() == 6) {
                DataCheck.checkEndJob(15, out, in, callback);
                PrinterSwitch.getInstance().setEnabled(true);
                return true;
            }
        }
        synchronized(stateLock) {
            // The cancel instruction is sent only mid-page, while the printer's progress is
            // awaited. The 10 ms wait briefly releases stateLock before the state becomes 3.
            if (printState.get() == 1 && isWaitingProgress) {
                DataSend.cancelPrintInstructionSend(out, in);
                try{
                    stateLock.wait(10L);
                    printState.set(3);
                }catch (Exception e) {
                }
            }
            // End job is sent in every case that reaches here, and the state ends at 3 before the
            // switch is enabled again. Every path returns true.
            sendEndJob();
            printState.set(3);
        }
        PrinterSwitch.getInstance().setEnabled(true);
        SdkLog.debug("P1NewPrintTask", "cancelJob", " end");
        return true;
    }
}
