/*
 * Runs a shared print session for a printer 864 dots wide at 11.81 dots per mm, on top of
 * ProtocolV3PrintTask. sendPageInfo frames each page with start, size, optional RFID payload, data
 * and end commands. queryProgress polls the printer, parses progress packets and moves
 * pagePrintTask through pageTasks as pages come out. Both methods take pageLock, and both return
 * early when printState is 0, 3 or 4. Error codes in progress packets are remapped by handleError,
 * while codes in a separate error packet go straight to handleException.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class B32V3PrintTask extends ProtocolV3PrintTask{

    public static volatile B32V3PrintTask instance = null;
    /**
     * Double-checked lazy creation: the outer null test skips locking once the instance exists,
     * and the inner test under the class lock stops two racing threads from each building one.
     */
    public static B32V3PrintTask getInstance()
    {
        if(instance==null)
        {
            synchronized (B32V3PrintTask.class) {
                if(instance == null)
                {
                    instance = new B32V3PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Maps the send result: 0 logs success, -3 throws PrinterException 5120, and any other result
     * or an IOException only logs failure and returns, so the page carries on.
     */
    public final void writeRfid(byte[] rfid) {
        SdkLog.debug("B32V3PrintTask","sendWriteRFID", ByteUtil.toHexLog(rfid));
        try {
            int rfidResult = DataSend.sendWriteRFID(rfid,outputStream,inputStream, callback);
            if(rfidResult==-3) {
                throw new JCPrinter.PrinterException(5120);
            }
            if(rfidResult==0) {
                SdkLog.debug("B32V3PrintTask","sendWriteRFID","success");
                return;
            }
        } catch (IOException ignored) {}
        SdkLog.debug("B32V3PrintTask","sendWriteRFID","fail");
    }

    @Override
    public void sendPageInfo(PrintPage page) {
        // If the state is already 0, 3 or 4, nothing is sent for this page. Otherwise start, size
        // and then, for printer types 2050 and 2052 with a non-empty payload, the RFID write go
        // out in that order.
        synchronized (pageLock) {
            SdkLog.debug("B32V3PrintTask","sendPageInfo","获得printLock锁");
            if(printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                SdkLog.debug("B32V3PrintTask","sendPageInfo","state： "+printState.get());
                return;
            }
            sendPageStart();
            sendPageSize(page);
            if(page.payload!=null && page.payload.length>0) {
                if(2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                    writeRfid(page.payload);
                }
            }
        }
        // Page data is sent with pageLock released, so queryProgress can take the lock to switch
        // tasks during the transfer.
        sendPageData((PageData) page.owner);
        synchronized (pageLock) {
            //在等待期间如果不需要发送结束指令了，打断发送
            if(printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                SdkLog.debug("B32V3PrintTask","sendPageInfo","state： "+printState.get());
                return;
            }
            sendEndPage();
        }
    }

    @Override
    public synchronized boolean queryProgress(boolean recordingTimeout) {

        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        SdkLog.debug("B32V3PrintTask","waitProgress","开始发送数据a3");
        byte[] received = DataSend.printWaitPageNumber(this.outputStream, this.inputStream);
        if (received == null) {
            PrinterConstants.cancelled = true;
            handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
        } else if (Arrays.equals(received, new byte[30])) {
            emptyCount++;
            SdkLog.debug("B32V3PrintTask","waitProgress","emptyCount:"+emptyCount);
            if (emptyCount >= 5) {
                PrinterConstants.cancelled = true;
                handleException(new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION));
                return true;
            }
        }else {
            emptyCount = 0;
        }

        // The state may change during the round trip; if it has, the reply is dropped with false.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return false;
        }
        int startIndex = DataResolveUtil.getByteIndexOf(received, PrinterConstants.PROGRESS_HEADER);
        // Fixed offsets can run past a short reply; the IndexOutOfBoundsException is swallowed, so
        // such a reply falls through to the error-packet check.
        try {
            if (startIndex != -1
                    && received[startIndex] == 0x55
                    && received[startIndex + 1] == 0x55
                    && received[startIndex + 2] == (byte) 0xB3) {

                // The footer sits after the header, the length byte, the payload and one more
                // byte. For example, with startIndex 0 and length 10 it is read at 15 and 16. A
                // partial packet counts toward the timeout like an idle poll.
                int length = received[startIndex + 3]; // 数据长度
                int footerIndex = startIndex + length + 5;
                // 校验尾部是否为 aa aa
                if (received[footerIndex] != (byte) 0xAA || received[footerIndex + 1] != (byte) 0xAA) {
                    SdkLog.debug("B32V3PrintTask","waitProgress","包不完整："+ByteUtil.toHexLog(received));
                    if (printState.get() == 1 && recordingTimeout) {
                        timeoutCount++;
                    }
                    return false;
                }

                if (received.length >= startIndex + 8) {
                    // Offsets 8 and 9 form sparePacket big-endian and unsigned, e.g. 0x01 0x2C
                    // gives 300.
                    sparePacket = ByteUtil.byte2int(received[startIndex + 8]) << 8;
                    sparePacket += ByteUtil.byte2int(received[startIndex + 9]);
                    SdkLog.debug("B32V3PrintTask","waitProgress","sparePacket is "+sparePacket);
                }

                if(received.length >= startIndex+6) {
                    // Page counter is offset 4 times 256 plus unsigned offset 5, e.g. 0x00 0x05
                    // gives 5. A change in it or in the offset-6 status resets timeoutCount.
                    int rawPage  = (received[startIndex+4] << 8) + ByteUtil.byte2int(received[startIndex+5]);
                    int progress = ByteUtil.byte2int(received[startIndex + 6]);
                    if(progress != lastStatus) {
                        lastStatus = progress;
                        timeoutCount = 0;
                    }
                    if(rawPage != lastPage) {
                        timeoutCount = 0;
                        SdkLog.info("B32V3PrintTask","waitProgress","page:"+rawPage+"   lastPage:"+lastPage +" byte："+ByteUtil.toHexLog(received));
                        // The counter is cumulative. With lastPage 3 and rawPage 5, two pages are
                        // consumed, totalPrints drops by two and progress is reported twice.
                        int newPages = rawPage - lastPage;
                        lastPage = rawPage;
                        SdkLog.info("B32V3PrintTask","waitProgress","   设置lastPage:"+lastPage);
                        if(pagePrintTask!=null) {
                            for(int i=0; i<newPages && pagePrintTask!=null; i++) {
                                pagePrintTask.consumeOne();
                                totalPrints--;
                                SdkLog.info("B32V3PrintTask","waitProgress","pagePrintTask:"+pagePrintTask.toString());
                                SystemClock.sleep(10);
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("time",0);
                                if(2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                                    // Offset 12 gives the RFID byte count, and the bytes follow
                                    // from offset 13. They enter the report with carbonUsed only
                                    // if the reply is long enough and the decoded string is not
                                    // empty.
                                    int rfidLength = received[startIndex+12];
                                    if(rfidLength>0 && received.length>(startIndex+13+rfidLength)) {
                                        String rfids = ByteUtil.convertRFIDBytesToString(Arrays.copyOfRange(received,startIndex+13,startIndex+13+rfidLength));
                                        SdkLog.info("B32V3PrintTask","waitProgress","   rfids:"+rfids);
                                        if(!TextUtils.isEmpty(rfids)) {
                                            map.put("rfid",rfids);
                                            map.put("carbonUsed",((PageData)pagePrintTask.owner).carbonUsed);
                                        }
                                    }
                                }
                                onPageRecord(map, received, startIndex, length);
                                reportProgress(pagePrintTask.getPageIndex(),pagePrintTask.getPrinted(),map);

                                // A finished task is removed and the next queued one becomes
                                // current. If none is queued, the clear and the recheck run under
                                // pageLock, so a task added since the size test is still picked
                                // up.
                                if (pagePrintTask.isDone()) {
                                    pageTasks.remove(pagePrintTask);
                                    if(pageTasks.size()>0){
                                        // 当前任务打印完，切换到下一个任务
                                        pagePrintTask = pageTasks.get(0);
                                    }else{
                                        // 只有完全执行完所有任务，才会切换到新的任务
                                        synchronized (pageLock) {
                                            if(pagePrintTask!=null) {
                                                pagePrintTask = null;
                                            }
                                            if(pageTasks.size()>0){
                                                // 当前任务打印完，切换到下一个任务
                                                pagePrintTask = pageTasks.get(0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if(received.length >= startIndex+11) {
                    printerStatus = received[startIndex+11];
                }

                if(received.length >= startIndex+10 ) {
                    // A non-zero offset 10 is shifted left by 8, e.g. 0x0E becomes 0xE00, which
                    // handleError turns into 0xD00.
                    if(received[startIndex+10]>0) {
                        handleError(new JCPrinter.PrinterException(received[startIndex+10] << 8));
                        return true;
                    }
                }
            }
        } catch (IndexOutOfBoundsException ignored) {}

        // An error packet starts 0x55 0x55 0xDB and carries its code at offset 4, shifted by 8,
        // without the handleError remapping.
        int errorIndex = DataResolveUtil.getByteIndexOf(received, PrinterConstants.ERROR_HEADER);
        if (errorIndex != -1
                && received.length > errorIndex + 4
                && received[errorIndex] == (byte) 0x55
                && received[errorIndex + 1] == (byte) 0x55
                && received[errorIndex + 2] == (byte) 0xDB
        ) {
            handleException(new JCPrinter.PrinterException(received[errorIndex + 4] << 8));
            return true;
        }

        // While state is 1 and recording, each poll without a new page or status adds one to
        // timeoutCount. Going past maxTimeoutCount cancels with 5644.
        if (printState.get() == 1 && recordingTimeout) {
            timeoutCount++;
        }

        // The test is strict, so with maxTimeoutCount 10 the eleventh counted poll throws.
        if(timeoutCount > maxTimeoutCount) {
            SdkLog.debug("B32V3PrintTask","waitProgressAlways","超时抛出异常：");
            PrinterConstants.cancelled = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    @Override
    public void handleError(JCPrinter.PrinterException exception) {
        // Remaps codes from progress packets before the shared handler: 0x1100 to 0xF00, 0xE00 to
        // 0xD00, 0xF00 to 0xC00 and 0xA00 to 0x1400. The else-if chain remaps a code at most once,
        // so 0x1100 ends as 0xF00, not 0xC00. Other codes pass unchanged.
        int errorCode = exception.errorCode;
        if(errorCode == 0x1100) {
            exception.errorCode = 0xF00;
        }else if(errorCode == 0xE00) {
            exception.errorCode = 0xD00;
        }else if(errorCode == 0xF00) {
            exception.errorCode = 0xC00;
        }else if(errorCode == 0xA00) {
            exception.errorCode = 0x1400;
        }
        handleException(exception);
    }

    @Override
    public int[] computeImageCrop(int labelType, int rotate, double width, double height) {
        // Four values are returned. The first and third come from getMarginByType; the second and
        // fourth are the trim when it is positive, else 0.
        int trim = BitmapFileUtils.getTrimming(rotate,(int)width, (int) height,BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if(trim >0) {
            return new int[]{mm2Pix(getMarginByType(labelType)), trim, mm2Pix(getMarginByType(labelType)), trim};
        }
        return new int[]{mm2Pix(getMarginByType(labelType)), 0, mm2Pix(getMarginByType(labelType)), 0};
    }


    @Override
    public void onPageRecord(HashMap map, byte[] received, int index, int length) {
    }

    @Override
    public int getMaxWidth() {
        // 864 dots at 11.81 dots per mm is about 73.2 mm of print width.
        return 864;
    }

    public double getMarginByType(int labelType) {
        // Only label type 2 gives 1.0; every other value gives 0, so the first and third crop
        // values are 0 pixels.
        if(labelType == 2) {
            return 1.0;
        }
        return 0;
    }


    @Override
    public float getDotsPerMm() {
        // 11.81 dots per mm is about 300 dots per inch (11.81 × 25.4).
        return 11.81f;
    }

}
