/*
 * Print task for a 672-dot-wide head at 11.81 dots per mm, built on ProtocolV3PrintTask.
 * sendPageInfo trims blank side columns from each page and sends page start, size, data and end.
 * It quits whenever printState turns idle, cancelled or error. queryProgress polls the printer for
 * page records and advances pagePrintTask by the pages the printer reports, moving to the next
 * entry of pageTasks when one is done. It raises printer errors, an abort after five empty replies
 * in a row, or a timeout. handleError remaps three codes before handleException.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// print states: 0 idle, 1 printing, 3 cancelled, 4 error
public class Label672PrintTask extends ProtocolV3PrintTask {
    
    public static final String TAG = "g4";
    /**
     * Marked volatile so the double-checked getInstance publishes a fully built instance to other
     * threads.
     */
    public static volatile Label672PrintTask instance;

    public static Label672PrintTask getInstance() {
        if (instance == null) {
            synchronized (Label672PrintTask.class) {
                if (instance == null) {
                    instance = new Label672PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Pages at least maxPacket wide are sent with a count of 1. Narrower pages carry
     * remainingCopies, which the caller passes as the page's remaining copies. Any nonzero send
     * result throws 5642.
     */
    public void sendPageSize(PageData pageData, int imageWidth, int horizontalMargin, int remainingCopies) {

        int count;
        if (pageData.width >= maxPacket) {
            count = 1;
        } else {
            count = remainingCopies;
        }
        // Holding DataSend.sendDataLock keeps the size command and its reply from interleaving
        // with any other sender that takes the same lock.
        synchronized (DataSend.sendDataLock) {
            int sendResult = DataSend.sendPageSize(imageWidth, pageData.height, count, horizontalMargin, false, outputStream, inputStream, callback);
            if (sendResult != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    @Override
    public void sendPageInfo(PrintPage currentPage) {
        PageData pageData;
        // stop if the job is no longer running
        synchronized (pageLock) {
            SdkLog.debug(TAG, "sendPageInfo", "获得printLock锁");
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                SdkLog.debug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            }
            // currentPage.owner must hold a PageData with the raw image; any other type fails the
            // cast with ClassCastException.
            PageData sourcePage = (PageData) currentPage.owner;
            byte[] content = sourcePage.data;
            // get picture cutting parameters
            int rows = sourcePage.height;
            // Blank columns on the left and right are cut from the width. For example, a 672-dot
            // page with 40 and 32 blank columns gives imageWidth 600.
            int marginLeft = ImageDataUtil.getLeftMargin(content, rows);
            int marginRight = ImageDataUtil.getRightMargin(content, rows);
            int imageWidth = sourcePage.width;
            imageWidth = imageWidth - marginLeft - marginRight;

            // When the right margin spans the whole width, a single 36-dot line of zero bytes is
            // sent instead. It is 30 rows tall and no left margin.
            if (sourcePage.width == marginRight) {
                List<List<List<Byte>>> data = new ArrayList<>();
                imageWidth = 36;
                List<List<Byte>> block = new ArrayList<>();
                block.add(ImageDataUtil.buildRow(imageWidth, (byte) 0, (byte) 0));
                data.add(block);
                pageData = ImageDataUtil.toPageData(data);
                pageData.width = imageWidth;
                pageData.height = 30;
                // With no left margin here, the size command's horizontal margin falls back to
                // mm2Pix(1.5), the floor applied to every page.
                marginLeft = 0;
            } else {
                // create print data
                pageData = createPageData(content, sourcePage.width,
                        sourcePage.height, true, true
                );
                // createPageData receives the full source width. Afterwards the width field is
                // overwritten with the trimmed width that sendPageSize compares against maxPacket.
                pageData.width = imageWidth;
            }

            // send page start
            sendPageStart();
            // send the canvas size
            sendPageSize(pageData, imageWidth, Math.max(marginLeft, mm2Pix(1.5)), currentPage.remain);
        }

        // send the page data
        sendPageData(pageData);
        // send end page
        synchronized (pageLock) {
            // sendPageData runs outside pageLock, so the state can change while data is sent. The
            // end-page command goes out only after this recheck.
            if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                sendEndPage();
            } else {
                SdkLog.debug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            }
        }
    }

    @Override
    public Object generatePageData(int printerOrientation, byte[] data, int desWidthPix, int desHeightPix, int marginTop, int marginLeft, int marginBottom, int marginRight, int pageOrientation) {
        // Top and bottom margins are raised to at least 1.5 and passed through mm2Pix, so 0
        // becomes mm2Pix(1.5) and 3 becomes mm2Pix(3). Side margins pass unchanged.
        return super.generatePageData(printerOrientation, data, desWidthPix, desHeightPix, mm2Pix(Math.max(marginTop, 1.5)), marginLeft, mm2Pix(Math.max(marginBottom, 1.5)), marginRight, pageOrientation);
    }

    /**
     * Queries the printer's page record and updates the print progress.
     */
    @Override
    public synchronized boolean queryProgress(boolean needTimeoutProcess) {
        // nothing to query once the job is idle, cancelled or failed
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }

        SdkLog.debug(TAG, "waitProgress", "开始发送数据a3：" + printState.get());
        // A null reply is treated as a communication failure, and an all-zero 30-byte reply as
        // empty.
        byte[] data = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (data == null) {
            PrinterConstants.aborted = true;
            handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
        } else if (Arrays.equals(data, new byte[30])) {
            emptyCount++;
            SdkLog.debug(TAG, "waitProgress", "emptyCount:" + emptyCount);
            // Five empty replies in a row, counted across calls in the inherited emptyCount, abort
            // the job. Any non-empty reply resets the count.
            if (emptyCount >= 5) {
                PrinterConstants.aborted = true;
                handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
                return true;
            }
        } else {
            emptyCount = 0;
        }

        // The state is read again because it may have changed during the exchange. Once the job is
        // no longer printing, the reply is not parsed.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return false;
        }

        int startIndex = DataResolveUtil.getByteIndexOf(data, PrinterConstants.pageRecordPattern);
        // mainboard printing records
        if (startIndex != -1) {
            // Reads past the end of a short reply throw IndexOutOfBoundsException, which is caught
            // and ignored. The reply is then only checked for an end-of-page error and the
            // timeout.
            try {
                // A page record starts with 0x55 0x55 0xb3, byte +3 is its length, and it must end
                // with 0xaa 0xaa at startIndex+length+5 and +6. For example, length 10 at offset 2
                // puts the tail at 17 and 18.
                if (data[startIndex] == (byte) 0x55 && data[startIndex + 1] == (byte) 0x55 && data[startIndex + 2] == (byte) 0xb3) {
                    byte len = data[startIndex + 3];
                    int end = startIndex + len + 5;
                    // An incomplete record counts toward the timeout only while printing with
                    // timeout handling on. The method then returns and waits for the next poll.
                    if (data[end] != (byte) 0xaa || data[end + 1] != (byte) 0xaa) {
                        SdkLog.debug(TAG, "waitProgress", "包不完整：" + ByteUtil.toHexLog(data));
                        if (printState.get() == 1 && needTimeoutProcess) {
                            timeoutCount++;
                        }
                        return false;
                    }
                    if (data.length >= (startIndex + 8)) {
                        // Bytes +8 and +9 form a big-endian sparePacket count; 0x01 0x2c gives
                        // 300.
                        sparePacket = ByteUtil.byte2int(data[startIndex + 8]) << 8;
                        sparePacket = sparePacket + ByteUtil.byte2int(data[startIndex + 9]);
                        SdkLog.debug(TAG, "waitProgress", "sparePacket is " + sparePacket);
                    }
                    if (data.length >= (startIndex + 6)) {
                        // Bytes +4 and +5 give the printed-page counter and +6 a status byte. A
                        // change in either resets timeoutCount, so only a printer whose record
                        // stays unchanged can time out.
                        int page = (data[startIndex + 4] << 8) + ByteUtil.byte2int(data[startIndex + 5]);
                        int statusCode = ByteUtil.byte2int(data[startIndex + 6]);
                        if (statusCode != lastStatus) {
                            lastStatus = statusCode;
                            timeoutCount = 0;
                        }
                        if (page != lastPage) {
                            timeoutCount = 0;
                            SdkLog.info(TAG, "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(data));
                            // One copy is consumed and reported per page advanced, e.g. lastPage 3
                            // and page 5 give two reports. A counter that goes down updates
                            // lastPage without reporting.
                            int diff = page - lastPage;
                            lastPage = page;
                            SdkLog.info(TAG, "waitProgress", "   设置lastPage:" + lastPage);
                            if (pagePrintTask != null) {
                                // The loop also stops once pagePrintTask becomes null, which
                                // happens after the last task in pageTasks is done.
                                for (int i = 0; i < diff && pagePrintTask != null; i++) {
                                    pagePrintTask.consumeOne();
                                    totalPrints--;
                                    SdkLog.info(TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    HashMap<String, Object> extra = new HashMap<>();
                                    extra.put("time", 0);
                                    onPageRecord(extra, data, startIndex, len);
                                    // Each step reports progress with time 0 plus whatever
                                    // onPageRecord adds from the record.
                                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted(), extra);
                                    // A finished task is removed and the next queued one becomes
                                    // current. When the queue is empty, the field is cleared and
                                    // the queue is checked once more under pageLock.
                                    if (pagePrintTask.isDone()) {
                                        pageTasks.remove(pagePrintTask);
                                        if (pageTasks.size() > 0) {
                                            pagePrintTask = pageTasks.get(0);
                                        } else {
                                            synchronized (pageLock) {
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

                    // status code
                    if (data.length >= (startIndex + 11)) {
                        printerStatus = data[startIndex + 11];
                    }
                    // 异常
                    if (data.length >= (startIndex + 10) && data[startIndex + 10] > 0) {
                        // A positive byte +10 is a printer error, shifted into the high byte and
                        // sent through handleError. For example, 0x0e becomes 3584 and is reported
                        // as 3328.
                        handleError(new JCPrinter.PrinterException(data[startIndex + 10] << 8));
                        return true;
                    }
                }
            } catch (IndexOutOfBoundsException e) {

            }
        }

        // end-of-page error response
        int endIndex = DataResolveUtil.getByteIndexOf(data, PrinterConstants.pageEndPattern);
        if (endIndex != -1) {
            // The two ++ comparisons leave endIndex on the 0xdb byte, so the error code is read
            // two bytes further on. A record at 5 reads its code from index 9, which the length
            // check guarantees exists. The code goes to handleException directly, without
            // handleError's remapping.
            if (data.length > (endIndex + 4) && data[endIndex] == (byte) 0x55 && data[++endIndex] == (byte) 0x55 && data[++endIndex] == (byte) 0xdb) {
                int errorCode = data[endIndex + 2] << 8;
                handleException(new JCPrinter.PrinterException(errorCode));
                return true;
            }
        }
        // Each running poll without progress counts. Passing the inherited maxTimeoutCount limit
        // sets aborted and throws 5644.
        if (printState.get() == 1 && needTimeoutProcess) {
            timeoutCount++;
        }
        if (timeoutCount > maxTimeoutCount) {
            SdkLog.debug(TAG, "waitProgressAlways", "超时抛出异常：");
            PrinterConstants.aborted = true;
            // Unlike the other error paths, this one throws to the caller of queryProgress instead
            // of going through handleException.
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    @Override
    public void handleError(JCPrinter.PrinterException e) {
        int errorCode = e.errorCode;
        // Three codes are remapped in place: 3584 to 3328, 3840 to 3072 and 2560 to 5120. Only one
        // branch runs, so a remapped code is not remapped again.
        if (errorCode == 3584) {
            e.errorCode = 3328;
        } else if (errorCode == 3840) {
            e.errorCode = 3072;
        } else if (errorCode == 2560) {
            e.errorCode = 5120;
        }
        handleException(e);
    }
    
    @Override
    public PageData createPageData(byte[] data, int width, int height, boolean mergeRows, boolean fixHead) {
        // Rows are split using the inherited packetSize and the 672-dot head width.
        return ImageDataUtil.createPageData(data, width, height, packetSize, getMaxWidth(), mergeRows, fixHead);
    }

    @Override
    public int[] computeImageCrop(int labelType, int rotate, double width, double height) {
        // The page size is truncated to whole dots, e.g. 1.9 becomes 1. The same crop length
        // goes to both sides and the top and bottom crop is always zero.
        int cropLength = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (cropLength > 0) {
            return new int[]{0, cropLength, 0, cropLength};
        }
        return new int[]{0, 0, 0, 0};
    }

    @Override
    public int getMaxWidth() {
        // 672 dots at 11.81 dots per mm is about 56.9 mm of printable width.
        return 672;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }
    
}
