/*
 * Drives a print job over a stream pair. Each reply is read once input arrives, checked against
 * eight abnormal-response patterns, then searched for a page-count frame. Cancelling runs
 * endPrintWaitPage, which sends the cancel instruction up to twice and the end instruction up to
 * 100 times, counting each page report through pagePrintTask. printState, shared with the parent
 * class, steers the waits: 4 stops them at once, and 2 or 3 stop them once no data is pending.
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

public class D11PrintTask2 extends D11PrintTask {
    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully built object.
     */
    public static volatile D11PrintTask2 instance = null;

    public static D11PrintTask2 getInstance() {
        if (instance == null) {
            synchronized (D11PrintTask2.class) {
                if (instance == null) {
                    instance = new D11PrintTask2();
                }
            }
        }
        return instance;
    }

    @Override
    public int readPrintResponse(InputStream inputStream) {
        int result;
        try {
            // If the wait ends with nothing available, the response array is empty and
            // checkPrintQuantity returns -1.
            waitForAvailableData(inputStream, 0, 0);
            byte[] response = new byte[inputStream.available()];
            DataSend.readData(inputStream, response);
            // Codes 1 to 8 are tried in order. The first match sets the abnormal flag and state 4,
            // then throws the code shifted left by 8, so code 3 becomes 768.
            for (int i = 1; i <= 8; i++) {
                if (DataCheck.isContainData(response, DataGenerator.generateAbnormalResponse(i))) {
                    PrinterConstants.abnormalDetected = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }
            result = checkPrintQuantity(response);
        } catch (IOException e) {
            // Only IOException is converted here; the PrinterException above and 5644 from the
            // wait pass through unchanged.
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
        return result;

    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        SdkLog.debug(D11PrintTask2.class.getSimpleName(), "cancelJob", "begin");
        boolean result = false;
        try {
            // State 3 is set under printLock before the exchange, so waitForAvailableData stops
            // once no data is pending.
            synchronized (printLock) {
                printState.set(3);
                DataSend.sCancelJob = true;
                //这个函数可能会抛出异常
                try {
                    result = endPrintWaitPage(outputStream, inputStream);
                } catch (Exception e) {
                    SdkLog.debug("D11PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                }
            }
        } finally {
            // Runs whatever the outcome: clears the ignored errors, drops the page task and
            // re-enables the printer switch.
            DataProcess.setIgnoredErrors(new byte[]{});
            pagePrintTask = null;
            PrinterSwitch.getInstance().setEnabled(true);
            SdkLog.debug(D11PrintTask2.class.getSimpleName(), "cancelJob", "end");
        }
        return result;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        pageIndex = 1;
        return super.endJob(outputStream, inputStream, callback);
    }

    @Override
    public void sendPageStart() {
        // Uses the task's own stream and callback fields; any non-zero result sets state 4 and
        // raises 5637.
        int result = DataSend.printPageStartInstructionSend(outputStream, inputStream, 0x10, callback);
        if (result != 0) {//0 代表打印页开始指令发送成功
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
        SdkLog.info("D11PrintTask", "sendPageStart", "页开始成功");
    }

    @Override
    public void clearPrintBuffer() {
        // softwareVersion is passed where a version number string is parsed. -1 and -3 are thrown as the
        // error code; every other result continues.
        int result = clearPrintBufferIfSupported(softwareVersion, outputStream, inputStream, callback);
        if (result == -3 || result == -1) {
            throw new JCPrinter.PrinterException(result);
        }
    }

    // 等待输入流有数据, 出错、空闲或取消时提前结束
    private void waitForAvailableData(InputStream inputStream, int waitTime, int availableSize) throws IOException {
        // Loops only while nothing is available; a positive availableSize argument skips the wait
        // entirely.
        while (availableSize == 0) {
            int state = printState.get();
            if (state == 4) {
                break;
            }
            availableSize = inputStream.available();
            if (availableSize == 0 && (state == 2 || state == 3)) {
                break;
            }
            // Each empty pass sleeps 10 ms, so past 1000 passes, about ten seconds, error 5644
            // escapes the catch; an interrupt is swallowed and the loop goes on.
            waitTime++;
            try {
                if (waitTime > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10);
            } catch (InterruptedException e) {
                //ignore
            }
        }
    }

    @Override
    public int checkPrintQuantity(byte[] scanReceiveData) {
        int value = -1;
        SdkLog.info("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(scanReceiveData));
        //开始解析页码数据
        int startIndex = indexOfBytes(scanReceiveData, PrinterConstants.pageResponseHeader, 0, scanReceiveData.length);
        if (startIndex != -1) {
            if (startIndex + 5 < scanReceiveData.length) {
                // The count is two bytes at offsets 4 and 5 from the header, high byte first: 0x01
                // and 0x2C give 300. With no header, or under six bytes from it, the result stays
                // -1.
                int high = ByteUtil.byte2int(scanReceiveData[startIndex + 4]);
                int low = ByteUtil.byte2int(scanReceiveData[startIndex + 5]);
                value = high * 256 + low;
            }
        }
        SdkLog.info("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + value);
        return value;

    }

    @Override
    public int clearPrintBufferIfSupported(String firmwareVersion, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        int result = 0;
        // The version is parsed as a decimal, so "2.5" returns 0 without sending, while "3.0" or
        // above sends the allow-clear instruction. A non-numeric string throws
        // NumberFormatException.
        if (Double.parseDouble(firmwareVersion) >= 3.0) {
            result = DataSend.allowPrintClearInstructionSend(outputStream, inputStream, printCallback);
        }
        return result;

    }


    @Override
    public int indexOfBytes(byte[] data, byte[] pattern, int startPos, int count) {
        // Null or empty input gives -1. count acts as an exclusive end index capped at
        // data.length, not a length from startPos.
        if (data != null && pattern != null && data.length != 0 && pattern.length != 0) {
            if (count > data.length) {
                count = data.length;
            }

            for (int i = startPos; i < count; ++i) {
                // A start is tried only when at least one byte follows the whole pattern before
                // count, so a match ending on the last byte is not found.
                if (data[i] == pattern[0] && pattern.length + i < count) {
                    int j;
                    for (j = 1; j < pattern.length && data[i + j] == pattern[j]; ++j) {
                    }
                    if (j == pattern.length) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    @Override
    public int[] computeImageCrop(int labelType, int rotationAngle, double pageWidth, double pageLength) {
        // Trims both sides against the 96-dot maximum width. A positive result fills the second
        // and fourth entries; otherwise nothing is cropped. labelType is not used.
        int cutMarginPixels = BitmapFileUtils.getTrimming(rotationAngle, (int) pageWidth, (int) pageLength, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (cutMarginPixels > 0) {
            return new int[]{0, cutMarginPixels, 0, cutMarginPixels};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public boolean endPrintWaitPage(OutputStream outputStream, InputStream inputStream) throws InterruptedException {
        SdkLog.debug("D11PrintTask", "endPrintWaitPage", "begin");
        int waitTime;
        byte[] scanReceiveData;
        boolean cancelAcknowledged = false;
        boolean endAcknowledged = false;
        //发取消任务
        for (waitTime = 0; waitTime < 2; ++waitTime) {
            scanReceiveData = DataSend.printCancelInstructionSendWaitPageNumber(outputStream, inputStream);
            if (scanReceiveData != null) {
                int startIndex = indexOfBytes(scanReceiveData, PrinterConstants.pageResponseHeader, 0, scanReceiveData.length);
                // Only a header starting 85, 85, -32 counts as a page report, consuming one page
                // and reporting progress.
                startIndex = startIndex != -1 && scanReceiveData[startIndex] == 85 && scanReceiveData[startIndex + 1] == 85 && scanReceiveData[startIndex + 2] == -32 ? startIndex : -1;
                if (startIndex != -1) {

                    pagePrintTask.consumeOne();
                    SdkLog.debug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pagePrintTask.getPrinted());
                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted());

                }

                startIndex = indexOfBytes(scanReceiveData, PrinterConstants.cancelResponseHeader, 0, scanReceiveData.length);
                if (startIndex != -1) {
                    try {
                        // The acknowledgement needs 1 at the fifth byte from the header. A reply
                        // too short for this check throws, is logged and the next attempt follows.
                        if (scanReceiveData[startIndex] == 85 && scanReceiveData[startIndex + 1] == 85 && scanReceiveData[startIndex + 2] == -48 && scanReceiveData[startIndex + 4] == 1) {
                            cancelAcknowledged = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A missing acknowledgement is only logged; the end phase still runs.
        if (!cancelAcknowledged) {
            SdkLog.debug("D11PrintTask", "endPrintWaitPage", "取消失败:");
        }
        //发结束页取打印页码,一段时间内不停询问,只发100次 (100次大于10S)
        waitTime = 0;
        // Phase two: up to 100 rounds, each sleeping 100 ms before sending, about ten seconds,
        // still counting page reports.
        while (waitTime < 100) {
            Thread.sleep(100);
            scanReceiveData = DataSend.printEndInstructionSendWaitPageNumber(outputStream, inputStream);
            if (scanReceiveData != null) {
                int startIndex = indexOfBytes(scanReceiveData, PrinterConstants.pageResponseHeader, 0, scanReceiveData.length);
                startIndex = startIndex != -1 && scanReceiveData[startIndex] == 85 && scanReceiveData[startIndex + 1] == 85 && scanReceiveData[startIndex + 2] == -32 ? startIndex : -1;
                if (startIndex != -1) {
                    pagePrintTask.consumeOne();
                    SdkLog.debug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pagePrintTask.getPrinted());
                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted());

                }
                startIndex = indexOfBytes(scanReceiveData, PrinterConstants.endResponseHeader, 0, scanReceiveData.length);
                if (startIndex != -1 && scanReceiveData[startIndex] == 85 && scanReceiveData[startIndex + 1] == 85 && scanReceiveData[startIndex + 2] == -12 && scanReceiveData[startIndex + 4] == 1) {

                    endAcknowledged = true;
                    break;
                }
            }
            ++waitTime;
        }
        if (!endAcknowledged) {//发结束页发不进去那就算了吧
            SdkLog.debug("D11PrintTask", "endPrintWaitPage", "end");
            //如果结束页不成功且也不是异常异常 那么就回调取消异常
            if (printState.get() != 4) {
                callback.onError(Constant.ErrorCode.COMMUNICATION_EXCEPTION, printState.get());
            }
            return false;
        }
        SdkLog.debug("D11PrintTask", "endPrintWaitPage", "end");
        return true;

    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }

    @Override
    public void setTotalQuantityOfPrints(int total) {
        //D11拒绝使用总任务
    }

    @Override
    public int getMaxWidth() {
        return 96;
    }
}
