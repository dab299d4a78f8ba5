/*
 * Drives page printing on V4-protocol printers. Each page is sent as start, size, an optional RFID
 * write, page data and end. queryProgress is polled to read page records from the printer, advance
 * the queue of page tasks, report progress and turn device error bytes into exceptions.
 * applyConfig sets the width, cutting side and resolution, and stores the config whose slicer and
 * superRfid flags turn slicing and RFID handling on. Sending stops once the shared printState,
 * read under stateLock, is 0, 3 or 4.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * @Description: V4协议打印任务
 */
public class ProtocolV4PrinterTask extends ColorPrintTask {
    /**
     * Default print width in dots, returned by getMaxWidth and replaced by applyConfig.
     */
    public int printerWidth = 384;
    /**
     * Stays at 8 dots per mm until applyConfig switches it to 11.81 for printers at 300 dpi or
     * more.
     */
    public float dotsPerMm = 8.0f;

    /**
     * Side that image trimming applies to; applyConfig maps printerPosition 1, 2 and 3 to left,
     * both sides and right.
     */
    public int cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
    /**
     * Margin in dots, applied only to labelType 2 through getMarginForType.
     */
    public int labelMargin = 8;
    /**
     * While this is null, slicing is never requested and isSuperRfid returns false.
     */
    public ConfigBean config;

    /**
     * Writes RFID bytes only when superRfid is enabled. A -3 result raises 5120, and 0 logs
     * success and returns. Any other result, an IOException, or superRfid being off falls through
     * to the fail log without throwing.
     */
    public final void writeRfid(byte[] rfid) {
        SdkLog.debug("ProtocolV4PrinterTask", "sendWriteRFID", ByteUtil.toHexLog(rfid));
        try {
            if(isSuperRfid()) {
                int result = DataSend.sendWriteRFID(rfid, outputStream, inputStream, callback);
                if(result == -3) {
                    throw new JCPrinter.PrinterException(5120);
                } else if(result == 0) {
                    SdkLog.debug("ProtocolV4PrinterTask", "sendWriteRFID", "success");
                    return;
                }
            }
        } catch (IOException ignored) {
        }

        SdkLog.debug("ProtocolV4PrinterTask", "sendWriteRFID", "fail");
    }

    @Override
    public void sendPageInfo(final PrintPage task) {
        // Check task is running or not, if not running, do nothing !
        synchronized (stateLock) {
            SdkLog.debug("ProtocolV4PrinterTask", "sendPageInfo", "获得printLock锁");
            // States 0, 3 and 4 stop the page before anything is sent. This check and the start,
            // size and RFID steps run as one block under stateLock, against any other code that
            // takes the same lock.
            if (printState.get() == 0
                || printState.get() == 3
                || printState.get() == 4) {
                SdkLog.debug("ProtocolV4PrinterTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            //start page
            sendPageStart();
            sendPageSize(task);
            byte[] payload = task.payload;
            // The RFID write comes after the size command and before the page data; a null or
            // empty payload skips it.
            if(payload != null && payload.length > 0){
                writeRfid(payload);
            }
        }
        // Page data is sent without holding stateLock, so the state may change meanwhile; it is
        // checked again before the end-of-page command.
        sendPageData((PageData) task.owner);
        // Check task is running or not, if not running, do nothing !
        synchronized (stateLock) {
            if (printState.get() == 0
                || printState.get() == 3
                || printState.get() == 4) {
                SdkLog.debug("ProtocolV4PrinterTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            //print page
            sendEndPage();
        }
    }

    @Override
    public void sendPageSize(PrintPage task) {
        PageData page = (PageData) task.owner;
        int count;
        // Uses the same count rule as PageSizeSender: with task.remain 3, a narrow page sends
        // count 3, and a page at or above maxPacket sends 1.
        if (page.width >= maxPacket) {
            count = 1;
        } else {
            count = task.remain;
        }
        synchronized (DataSend.sendDataLock) {
            // Slicing is requested only when config exists, its slicer string starts with '1', and
            // the page has sliceEnabled. A nonzero send result raises 5642.
            if(DataSend.sendPageSize(page.width, page.height, count, 0,
                    config != null && !TextUtils.isEmpty(config.slicer) && config.slicer.charAt(0) == '1' && page.sliceEnabled,
                    outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    /**
     * Returns true when polling should stop, because the task is no longer running or an error or
     * disconnect was reported, and false to poll again. It is synchronized, so polls on this
     * object update lastPage, emptyCount and timeoutCount one at a time.
     */
    @Override
    public synchronized boolean queryProgress(boolean countTimeout) {
        // if task is cancelled or finished
        if (printState.get() == 0 || printState.get() == 3
            || printState.get() == 4) {
            return true;
        }
        SdkLog.debug("ProtocolV4PrinterTask", "waitProgress", "开始发送数据a3");
        byte[] info = DataSend.printWaitPageNumber(outputStream, inputStream);
        // A null reply sets the cancel flag and reports a communication error without returning at
        // once.
        if (info == null) {
            //The communication is interrupted
            PrinterConstants.cancelled = true;
            handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
        } else if (Arrays.equals(info, new byte[30])) {
            emptyCount += 1;
            SdkLog.debug("ProtocolV4PrinterTask", "waitProgress", "emptyCount:" + emptyCount);
            //持续无消息就认为打印机异常断开了
            //It is believed that the printer is abnormally disconnected if there are no messages
            if (emptyCount >= 5) {
                //set cancel flag
                PrinterConstants.cancelled = true;
                //print exception
                handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
                return true;
            }
        } else {
            //清空
            emptyCount = 0;
        }

        // Check task is running or not, if not running, do nothing !
        if (printState.get() == 0 || printState.get() == 3
            || printState.get() == 4) {
            return true;
        }

        // From recordIndex, a page record holds header bytes at 0 to 2 and the length len at 3. It
        // then holds the page number at 4 and 5, status at 6, spare packets at 8 and 9, the error
        // byte at 10 and printer status at 11. The RFID length is at 12, with RFID bytes from 13,
        // and two 0xaa trailer bytes sit at len + 5 and len + 6.
        int recordIndex = DataResolveUtil.getByteIndexOf(info, PrinterConstants.PAGE_RECORD_HEADER);
        if(recordIndex != -1) {
            //首字节等于85 第二个字节等于85 包头等于b3
            try{
                if (info[recordIndex] == (byte) 0x55 && info[recordIndex + 1] == (byte) 0x55
                    && info[recordIndex + 2] == (byte) 0xb3) {
                    byte len = info[recordIndex + 3];
                    //Determine package completeness
                    if (info[recordIndex + len + 5] == (byte) 0xaa && info[recordIndex + len + 6] == (byte) 0xaa) {
                        if(info.length >= recordIndex + 8) {
                            //多出的使用包
                            sparePacket = ByteUtil.byte2int(info[recordIndex + 8]) << 8;
                            sparePacket = sparePacket + ByteUtil.byte2int(info[recordIndex + 9]);
                            SdkLog.debug("ProtocolV4PrinterTask", "waitProgress", "sparePacket is " + sparePacket);
                        }

                        int page;
                        if(info.length >= recordIndex + 6) {
                            // The high page byte is shifted as a signed byte while the low one is
                            // read unsigned, so bytes 0x00 and 0x05 give page 5.
                            page = info[recordIndex + 4] << 8;
                            page = page + ByteUtil.byte2int(info[recordIndex + 5]);
                            //打印机状态
                            int currentStatus = ByteUtil.byte2int(info[recordIndex + 6]);
                            //打印机状态是否发生变化
                            if (currentStatus != lastStatus) {
                                lastStatus = currentStatus;
                                //重置计时器（防止没必要抛出的打印机响应间隔超时错误）
                                timeoutCount = 0;
                            }

                            //判断是否已有页打印完毕
                            if (page != lastPage) {
                                timeoutCount = 0;
                                SdkLog.info("ProtocolV4PrinterTask", "waitProgress",
                                    "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(info));
                                int newPages = page - lastPage;
                                lastPage = page;
                                SdkLog.info("ProtocolV4PrinterTask", "waitProgress", "   设置lastPage:" + lastPage);
                                // 添加打印完成的页数
                                if (pagePrintTask != null) {
                                    for (int i = 0; i < newPages; i++) {
                                        pagePrintTask.consumeOne();
                                        totalPrints -- ;
                                        SdkLog.info("ProtocolV4PrinterTask", "waitProgress",
                                            "pagePrintTask:" + pagePrintTask.toString());
                                        SystemClock.sleep(10);
                                        final HashMap<String, Object> extra = new HashMap<>();
                                        extra.put("time", 0);
                                        // RFID data is read only when superRfid is on and len is
                                        // above 8. For example, rfidLength 4 takes bytes
                                        // recordIndex + 13 to + 16 and needs a reply longer than
                                        // recordIndex + 17. Only a non-empty decoded string adds
                                        // rfid and carbonUsed.
                                        if(isSuperRfid() && len > 8) {
                                            int rfidLength = info[recordIndex + 12];
                                            if (rfidLength > 0 && info.length > recordIndex + 13 + rfidLength) {
                                                byte[] rfidBytes = Arrays.copyOfRange(info, recordIndex + 13, recordIndex + 13 + rfidLength);
                                                String rfids = ByteUtil.convertRFIDBytesToString(rfidBytes);
                                                SdkLog.info("ProtocolV4PrinterTask", "waitProgress",
                                                    "   rfids:" + rfids);
                                                if(!TextUtils.isEmpty(rfids)) {
                                                    extra.put("rfid", rfids);
                                                    extra.put("carbonUsed", ((PageData)pagePrintTask.owner).carbonUsed);
                                                }
                                            }
                                        }
                                        onPageRecord(extra, info, recordIndex, len);
                                        // 报告进度
                                        reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted(), extra);
                                        //if pagePrintTask is done, remove it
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
                        // Printer status and the error byte are read from every complete record,
                        // even when the page number has not changed.
                        if(info.length >= recordIndex + 11) {
                            printerStatus = info[recordIndex + 11];
                        }
                        if(info.length >= recordIndex + 10) {
                            //存在异常
                            if(info[recordIndex + 10] > 0) {
                                // The error byte is shifted into the high byte and goes through
                                // handleError's remapping, so 0x11 gives 4352, which is reported
                                // as 3840.
                                handleError(new JCPrinter.PrinterException(info[recordIndex + 10] << 8));
                                return true;
                            }
                        }
                    } else {
                        SdkLog.debug("ProtocolV4PrinterTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(info));
                        if (printState.get() == 1 && countTimeout) {
                            timeoutCount++;
                        }
                        return false;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // a truncated record is ignored
            }
        }
        // An error record with header 0x55 0x55 0xdb carries its code at index 4. Unlike the page
        // record's error byte, this code goes straight to handleException without remapping.
        int errorIndex = DataResolveUtil.getByteIndexOf(info, PrinterConstants.ERROR_RECORD_HEADER);
        if(errorIndex != -1) {
            if(info.length > errorIndex + 4) {
                if (info[errorIndex] == 0x55 && info[errorIndex + 1] == 0x55 && info[errorIndex + 2] == (byte) 0xdb) {
                    //异常状态
                    handleException(new JCPrinter.PrinterException(info[errorIndex + 4] << 8));
                    return true;
                }
            }
        }
        // Only a running task polled with countTimeout counts toward the timeout. More than
        // maxTimeoutCount counted polls cancel and throw 5644.
        if (printState.get() == 1 && countTimeout) {
            timeoutCount++;
        }
        if (timeoutCount > maxTimeoutCount) {
            SdkLog.debug("ProtocolV4PrinterTask", "waitProgressAlways", "超时抛出异常：");
            PrinterConstants.cancelled = true;
            //未收到打印机信息
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }






    @Override
    public float getDotsPerMm() {
        return dotsPerMm;
    }

    @Override
    public void handleError(JCPrinter.PrinterException e) {
        // Only these four codes are remapped, each in a single step, so 4352 becomes 3840 and is
        // not mapped on to 3072. Every other code passes through unchanged.
        switch (e.errorCode) {
            case 4352:
                e.errorCode = 3840;
                break;
            case 3584:
                e.errorCode = 3328;
                break;
            case 3840:
                e.errorCode = 3072;
                break;
            case 2560:
                e.errorCode = 5120;
                break;
        }
        handleException(e);
    }


    @Override
    public int getMaxWidth() {
        return printerWidth;
    }


    /**
     * Returns four values: half the margin at indices 0 and 2, and the trimmed amount at index 1
     * for right-side cutting, at index 3 for left, or at both otherwise. With rotation 90 or 270
     * the width must reach the margin (else 6148); otherwise the height must (else 6145). E.g.
     * labelType 2 with the default margin 8 gives 4 at indices 0 and 2.
     */
    @Override
    public int[] computeImageCrop(int labelType, int rotate, double width, double height) {
        //可以进行裁切
        int trim = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height, cuttingPosition, getMaxWidth());
        // For labels other than type 2 the margin is 0, so the size checks below reject only
        // negative dimensions.
        int minPadding = getMarginForType(labelType);
        if (rotate == 90 || rotate == 270) {
            //需要进行左右方向的留边判断
            if (width < minPadding) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (height < minPadding) {
                throw new JCPrinter.PrinterException(6145);
            }
        }
        if (trim > 0) {
            if (cuttingPosition == BitmapFileUtils.CUTTING_POSITION_RIGHT) {
                return new int[]{minPadding / 2, trim, minPadding / 2, 0};
            } else if (cuttingPosition == BitmapFileUtils.CUTTING_POSITION_LEFT) {
                return new int[]{minPadding / 2, 0, minPadding / 2, trim};
            }
            return new int[]{minPadding / 2, trim, minPadding / 2, trim};
        } else {
            return new int[]{minPadding / 2, 0, minPadding / 2, 0};
        }
    }

    public void applyConfig(ConfigBean config) {
        printerWidth = config.printerWidth;
        // printerPosition is first stored as given, so any value other than 1, 2 or 3 becomes the
        // cutting position without mapping.
        cuttingPosition = config.printerPosition;
        if (config.printerPosition == 1) {
            cuttingPosition = BitmapFileUtils.CUTTING_POSITION_LEFT;
        } else if (config.printerPosition == 2) {
            cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
        } else if (config.printerPosition == 3) {
            cuttingPosition = BitmapFileUtils.CUTTING_POSITION_RIGHT;
        }
        this.config = config;
        // Below 300 dpi the code uses 8 dots per mm; otherwise it uses 11.81, which is 300 dpi
        // divided by 25.4 mm per inch.
        if(config.printerDpi < 300) {
            dotsPerMm = 8;
        } else {
            dotsPerMm = 11.81f;
        }
    }


    /**
     * Only labelType 2 gets the margin. Every other value gets 0.
     */
    public int getMarginForType(int labelType) {
        if (labelType == 2) {
            return labelMargin;
        } else {
            return 0;
        }
    }

    public void setLabelMargin(int labelMargin) {
        this.labelMargin = labelMargin;
    }

    public final boolean isSuperRfid() {
        // Only a superRfid string whose first character is '1' turns on RFID writes and the
        // reading of RFID bytes from page records.
        return config != null && !TextUtils.isEmpty(config.superRfid) && config.superRfid.charAt(0) == '1';
    }
}
