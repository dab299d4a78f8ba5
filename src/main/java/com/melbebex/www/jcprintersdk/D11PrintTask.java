/*
 * Drives one page of a D11 print job over the device's input and output streams and tracks the
 * replies. printPage turns PrinterSwitch off and sends the start-job command while the state is 0.
 * Then, under printLock, it clears the buffer and sends page start, height, copy count, data and
 * page end. It then polls replies in waitProgressResponse until the page task's copies are done or
 * the state leaves 1. Each poll waits for bytes, checks them for eight abnormal-response patterns
 * and parses a page number, and a positive number consumes one copy and reports progress.
 * cancelJob sets state 3 and runs endPrintWaitPage, which retries the cancel and end commands
 * while still counting page notices. It then clears the ignored errors, drops the page task and
 * turns PrinterSwitch back on.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * D11 设备打印任务
 */
public class D11PrintTask extends BasePrintTask {
    /**
     * Lazily created singleton; volatile so the double-checked creation in getInstance publishes a
     * fully built object to other threads.
     */
    public static volatile D11PrintTask instance;
    /**
     * Monitor shared by printPage, waitProgressResponse and cancelJob so the page send, reply
     * polling and cancel exchange do not interleave on the streams; also used for the short 10 ms
     * wait/notify pauses.
     */
    public final Object printLock = new Object();

    /**
     * The unlocked first check skips locking once the object exists; the second check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static D11PrintTask getInstance() {
        if (instance == null) {
            synchronized (D11PrintTask.class) {
                if (instance == null) {
                    instance = new D11PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * 解析打印回复数据
     *
     * @param inputStream 输入流
     */
    public int readPrintResponse(InputStream inputStream) {
        try {
            int times = 0; // 初始循环次数
            int count = 0; // 初始读取到数据长度
            byte[] readBuff = null;
            // Returns once bytes are available or the state becomes 4, or throws 5644 after about
            // 1000 polls; times and count start at 0 so the loop runs at least once.
            waitForData(inputStream, times, count);
            // The buffer is sized to what is available at this moment, so one call reads a single
            // burst of replies and later bytes are left for the next call.
            readBuff = new byte[inputStream.available()];
            DataSend.readData(inputStream, readBuff);
            // 打印错误检查 根据打印回复数据判断是否打印出现错误
            int flag = 0x01;
            // Tries abnormal-response codes 1 through 8 in turn; the first one found marks the job
            // abnormal, sets state 4 and throws the code shifted left 8 bits, e.g. flag 3 gives
            // error 768.
            while (flag <= 8) {
                if (DataCheck.isContainData(readBuff, DataGenerator.generateAbnormalResponse(flag))) {
                    // 打印出现错误
                    PrinterConstants.abnormalFlag = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(flag << 8);
                }
                ++flag;
            }
            // 解析打印数据响应，检查页码
            return checkPrintQuantity(readBuff);
        } catch (IOException e) {
            // Read failures surface as a communication PrinterException rather than an
            // IOException, so callers handle a single exception type.
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    /**
     * 调用此方法结束打印
     *
     * @return 是否成功
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        SdkLog.debug(D11PrintTask.class.getSimpleName(), "cancelJob", "begin");
        try {
            // cancelJob can take the lock while waitProgressResponse sits in printLock.wait(10),
            // which releases it; once the state is 3, that loop exits at its next check.
            synchronized (printLock) {
                printState.set(3);
                // Raises DataSend's static cancel flag before the cancel and end exchange starts.
                DataSend.sCancelJob = true;
                try {
                    return endPrintWaitPage(outputStream, inputStream);
                } catch (Exception e) {
                    SdkLog.debug("D11PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    // Any exception from the cancel or end exchange, including interruption, is
                    // turned into a communication error.
                    throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                }
            }
        } finally {
            // 恢复数据处理层默认忽略的通知
            DataProcess.setIgnoredErrors(new byte[0]);
            // These steps run on success and failure alike, undoing what printPage set at its
            // start.
            pagePrintTask = null;
            PrinterSwitch.getInstance().setEnabled(true);
            SdkLog.debug(D11PrintTask.class.getSimpleName(), "cancelJob", "end");
        }
    }

    /**
     * 重置页码后结束打印
     *
     * @return 结束打印是否成功
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Resets the page counter to 1 before the base class ends the job.
        pageIndex = 1;

        return super.endJob(outputStream, inputStream, callback);
    }

    @Override
    public void printPage() {
        SdkLog.debug(D11PrintTask.class.getSimpleName(), "printPage", "begin");

        try {
            // Stays disabled after the page; only cancelJob's finally block turns it back on.
            PrinterSwitch.getInstance().setEnabled(false);
            // 默认忽略部分数据处理层的通知
            DataProcess.setIgnoredErrors(new byte[]{0x0A});

            // The start-job command is sent only while the state is 0.
            if (printState.get() == 0) {
                sendStartJob();
            }

            // The page is sent only when the state is 1; any other state skips straight to the
            // finally block.
            if (printState.get() == 1) {
                // 开始页
                synchronized (printLock) {
                    // 清除打印缓存
                    clearPrintBuffer();
                    // 页开始
                    sendPageStart();
                    // 发送页信息
                    sendPageHeight(pageData);
                    // 发送打印份数
                    sendPrintTimes(pagePrintTask.remain);
                    // The bitmap data goes after the page start, height and copy-count commands
                    // and before the end-page command; replies are read only once all of them are
                    // sent, and the copy count needs pagePrintTask already set.
                    sendPageData(pageData);
                    // 告知打印头页结束
                    sendEndPage();

                    // 监听打印头回复消息
                    waitProgressResponse();

                    // 打印完成或取消时短暂等待
                    if (printState.get() == 2 || printState.get() == 3) {
                        try {
                            // Brief 10 ms pause that releases printLock so a waiting thread can
                            // take it.
                            printLock.wait(10);
                        } catch (Exception e) {
                            // IGNORE
                        }
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Any printer error sets state 4 and is passed to handleException; other exception
            // types are not caught here.
            printState.set(4);
            handleException(e);
        } finally {
            synchronized (printLock) {
                // Wakes any thread blocked in printLock.wait on every exit path, including errors.
                printLock.notifyAll();
            }
            SdkLog.debug(D11PrintTask.class.getSimpleName(), "printPage", "end");
        }
    }

    @Override
    public void sendPageStart() {
        // Sends page start with argument 16 and expects 0; any other result sets state 4 and
        // throws error 5637.
        int res = DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, callback);
        if (res != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
        SdkLog.info("D11PrintTask", "sendPageStart", "页开始成功");
    }

    public void clearPrintBuffer() {
        // softwareVersion must parse with Double.parseDouble or a NumberFormatException escapes;
        // -3 is rethrown as its own code, -1 as a communication error, and other results, such as
        // 0 for old firmware, pass.
        int res = clearPrintBufferIfSupported(softwareVersion, outputStream, inputStream, callback);
        if (res == -3) {
            throw new JCPrinter.PrinterException(res);
        }
        if (res == -1) {
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    /**
     * 监听D11打印头回复
     */
    public final void waitProgressResponse() {
        SdkLog.debug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "begin");
        while (true) {
            // The field is read once per pass into a local, so a concurrent cancelJob setting it
            // to null cannot break the checks below mid-pass.
            PrintPage printTask = this.pagePrintTask;
            // Stops when there is no page task, all its copies are consumed, or the state is no
            // longer 1.
            if (printTask == null || printTask.isDone() || printState.get() != 1) {
                break;
            }
            synchronized (printLock) {
                // Each pass handles one reply burst; a page number above 0 counts as one finished
                // copy, while -1 (no page notice found) just loops again.
                int quantity = readPrintResponse(inputStream);
                if (quantity > 0) {
                    printTask.consumeOne();
                    SdkLog.debug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "onProgress:" + printTask.getPrinted());
                    reportProgress(printTask.getPageIndex(), printTask.getPrinted());
                }
                try {
                    // wait(10) releases printLock briefly so cancelJob can acquire it between
                    // polls.
                    printLock.wait(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag rather than dropping it; the loop still runs
                    // until one of its exit conditions holds.
                    Thread.currentThread().interrupt();
                }
            }
        }
        SdkLog.debug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "end");
    }

    /**
     * 确认有可用数据
     *
     * @param inputStream 输入流
     * @param times       初始循环次数
     * @param count       初始读取到数据长度
     * @throws IOException 打印异常
     */
    public final void waitForData(InputStream inputStream, int times, int count) throws IOException {
        // times and count are local copies of the caller's values; polling every 10 ms from 0
        // gives about 1000 polls, roughly 10 s, before error 5644, and setting state 4 elsewhere
        // ends the wait early.
        while (count == 0 && printState.get() != 4) {
            count = inputStream.available();
            ++times;
            try {
                if (times > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10);
            } catch (InterruptedException ignored) {}
        }
    }

    /**
     * 判断打印机成功打印的纸张数
     *  查找页码通知，取其起始位置后第 4、5 字节作为页码（高字节在前）
     *
     * @param response 打印数据
     * @return 打印页码
     */
    public int checkPrintQuantity(byte[] response) {
        SdkLog.info("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(response));

        int pageNumber = -1;
        // Searches the whole reply and uses only the first match.
        int position = indexOfBytes(response, PrinterConstants.PAGE_STATUS_PATTERN, 0, response.length);
        if (position != -1) {
            // Requires byte position+5 to exist; e.g. bytes 0x01 and 0x2C at offsets 4 and 5 give
            // 1*256+44 = 300, while a shorter notice leaves -1.
            if (position + 5 < response.length) {
                pageNumber = ByteUtil.byte2int(response[position + 4]) * 256 + ByteUtil.byte2int(response[position + 5]);
            }
        }
        SdkLog.info("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + pageNumber);
        return pageNumber;
    }

    /**
     * 固件版本不低于 3.0 时发送清除打印缓存指令
     *
     * @param firmwareVersion 固件版本
     */
    public int clearPrintBufferIfSupported(String firmwareVersion, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Compares as a decimal number: "2.9" is below 3.0 and returns 0 without sending, while
        // "3.1" sends the clear command and returns its result.
        double firmwareVersionValue = Double.parseDouble(firmwareVersion);
        if (firmwareVersionValue < 3.0) {
            return 0;
        }
        return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, callback);
    }

    @Override
    public int indexOfBytes(byte[] target, byte[] pattern, int offset, int length) {
        // Returns the first index i from offset onward where the whole pattern matches; null or
        // empty inputs return -1.
        if (target == null || pattern == null) return -1;
        int targetLength = target.length;
        if (targetLength == 0 || pattern.length == 0) return -1;

        // length is clamped to the array size, so callers may pass a larger bound.
        if (length>targetLength) {
            length = targetLength;
        }
        patternLoop:
        for (int i = offset; i < length; i++) {
            if (target[i] == pattern[0]) {
                if(pattern.length + i >= length){
                    return -1;
                }
                // Compares the remaining pattern bytes; a mismatch resumes the outer scan at the
                // next i.
                for (int j = 1; j < pattern.length; j++) {
                    if (target[i+j] != pattern[j]) {
                        continue patternLoop;
                    }
                }

                return i;
            }
        }
        return -1;
    }

    /**
     * D11 结束打印等待页码响应
     */
    public boolean endPrintWaitPage(OutputStream outputStream, InputStream inputStream) throws InterruptedException {
        // 取消打印
        SdkLog.debug("D11PrintTask", "endPrintWaitPage", "begin");
        boolean cancelAcknowledged = false;
        boolean endAcknowledged = false;
        // Sends the cancel command up to twice; a null reply just uses up an attempt.
        for (int i = 0; i < 2; i++){
            byte[] cancelResponseParams = DataSend.printCancelInstructionSendWaitPageNumber(outputStream, inputStream);
            if(cancelResponseParams == null) {
                continue;
            }
            //如果有，则这里说明这里插入了一个通知数据,前16位为页码
            int position = indexOfBytes(cancelResponseParams, PrinterConstants.PAGE_STATUS_PATTERN, 0, cancelResponseParams.length);
            if (position != -1){
                // The match is rechecked against its first three bytes before one copy is counted,
                // so a page notice that arrives inside the cancel reply still advances progress.
                if(cancelResponseParams[position] == (byte) 0x55 && cancelResponseParams[position+1] == (byte) 0x55
                        && cancelResponseParams[position+2] == (byte) 0xE0){
                    // pagePrintTask must still be set here; cancelJob clears it only after this
                    // method returns.
                    pagePrintTask.consumeOne();
                    SdkLog.debug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pagePrintTask.getPrinted());
                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted());
                }
            }
            //如果有，则这里说明这里插入了一个取消确认
            int ackPosition = indexOfBytes(cancelResponseParams, PrinterConstants.CANCEL_ACK_PATTERN, 0, cancelResponseParams.length);
            if (ackPosition != -1){
                // The try guards the read at ackPosition+4, which may lie past the array end; an
                // out-of-range read counts as no acknowledgement.
                try {
                    if(cancelResponseParams[ackPosition] == (byte) 0x55 && cancelResponseParams[ackPosition+1] == (byte) 0x55
                            && cancelResponseParams[ackPosition+2] == (byte) 0xD0 && cancelResponseParams[ackPosition+4] == 0x01){
                        // An acknowledged cancel ends the retries; the end exchange below runs
                        // either way.
                        cancelAcknowledged = true;
                        break;
                    }
                }catch (Exception e){

                }
            }

        }

        // A failed cancel is only logged; the end command is still sent.
        if(!cancelAcknowledged){
            SdkLog.debug("D11PrintTask", "endPrintWaitPage", "取消失败:");
        }

        //发送结束打印确认
        for (int i = 0; i < 100; i++){
            // Up to 100 attempts with a 100 ms pause before each, about 10 s plus reply time,
            // stopping at the first end acknowledgement; page notices seen meanwhile still count
            // copies.
            Thread.sleep(100);

            byte[] endResponseParams = DataSend.printEndInstructionSendWaitPageNumber(outputStream, inputStream);
            if(endResponseParams == null) {
                continue;
            }
            //如果有，则这里说明这里插入了一个通知数据,前16位为页码
            int position = indexOfBytes(endResponseParams, PrinterConstants.PAGE_STATUS_PATTERN, 0, endResponseParams.length);
            if (position != -1){
                if(endResponseParams[position] == (byte) 0x55 && endResponseParams[position+1] == (byte) 0x55
                        && endResponseParams[position+2] == (byte) 0xE0){
                    pagePrintTask.consumeOne();
                    SdkLog.debug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pagePrintTask.getPrinted());
                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted());
                }
            }
            //如果有，则这里说明收到了结束打印确认
            int ackPosition = indexOfBytes(endResponseParams, PrinterConstants.END_ACK_PATTERN, 0, endResponseParams.length);
            if (ackPosition != -1){
                if(endResponseParams[ackPosition] == (byte) 0x55 && endResponseParams[ackPosition+1] == (byte) 0x55
                        && endResponseParams[ackPosition+2] == (byte) 0xF4 && endResponseParams[ackPosition+4] == 0x01){
                    endAcknowledged = true;
                    break;
                }
            }
        }

        if(endAcknowledged) {
            SdkLog.debug("D11PrintTask", "endPrintWaitPage", "end");
            return true;
        } else {
            SdkLog.debug("D11PrintTask", "endPrintWaitPage", "end");
            // Without an end acknowledgement the callback gets a communication error with the
            // current state, except when the state is already 4.
            if (printState.get() != 4) {
                callback.onError(Constant.ErrorCode.COMMUNICATION_EXCEPTION, printState.get());
            }
            return false;
        }
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
        // Does nothing, so a total set for D11 has no effect here.
        return;
    }

    @Override
    public int[] computeImageCrop(int labelType, int angle, double labelWidth, double labelHeight) {
        // Trims both sides by the same amount computed against the 96-dot width; e.g. a cut of 8
        // gives {0, 8, 0, 8}, and zero or a negative value gives all zeros.
        int cutSize = BitmapFileUtils.getTrimming(angle, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        return cutSize > 0 ? new int[]{0, cutSize, 0, cutSize} : new int[]{0, 0, 0, 0};
    }

    @Override
    public int getMaxWidth() {
        // Maximum print width in dots; at 8 dots per mm this is 12 mm.
        return 96;
    }

    @Override
    public float getDotsPerMm() {
        return 8.0f;
    }
}
