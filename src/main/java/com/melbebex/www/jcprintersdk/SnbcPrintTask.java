/*
 * Prints one label page on a printer driven through PrinterCommandSet, reading status text over a
 * BluetoothConnection. commitData stores the page and runs printPages on the calling thread: it
 * checks ~HS status, then repeatedly sends initialize, size, image and print, and reads a 21-byte
 * status frame, counting copies down through onPrintSuccess until the page reports done.
 * printState, finished and pageTask are shared with cancelPrint, and stateLock is held around each
 * print step. startJob must run first, because the loop only continues while printState is 1.
 * cancelPrint clears the page, waits for finished, and then sends the printer cancel.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.UnitConversionUtil;
import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class SnbcPrintTask extends BasePrintTask2 {
    /**
     * Set by commitData and read by the print loop; cancelPrint sets it to null, which also ends
     * the loop.
     */
    public PrintPage pageTask = null;
    /**
     * Set to true before the loop, after each success and after a failed status query.
     */
    public boolean needCommitNewData = true;
    //    region 打印机状态查询和控制的所需要的信息
    public final PrinterCommandSet printerHandle;
    //    endregion
    //    region 通信管道
    public BluetoothConnection statusChannel;
    //endregion
    //用于进度回调, 标记 此页的 任务 是否完成
    public boolean finished;

    public SnbcPrintTask(PrinterCommandSet printerHandle, BluetoothConnection statusChannel) {
        super();
        this.printerHandle = printerHandle;
        this.statusChannel = statusChannel;
    }

    /**
     * Runs after each copy whose status frame reports paper state 0. It marks the step finished so
     * a waiting cancelPrint can return, counts one copy off the page, and reports the page index
     * and printed count with an empty extra map.
     */
    public void onPrintSuccess() {
        SdkLog.info("SNBCPrintTask", "onPrintSuccess", "onPrintSuccess");
        //保存成功信息
        finished = true;
        needCommitNewData = true;
        if (pageTask != null) {
            pageTask.consumeOne();
            if (callback != null) {
                SdkLog.info("SNBCPrintTask", "onPrintSuccess", "detong print task onProgress " + pageTask.toString());
                callback.onProgress(pageTask.getPageIndex(), pageTask.getPrinted(), new HashMap<>());
            }
        }
    }

    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        this.callback = callback;
        finished = false;
        printState = 1;
        cancelled = false;
    }

    @Override
    public void startJob(PrintCallback callback) {
        super.startJob(callback);
        finished = false;
        printState = 1;
        cancelled = false;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        SdkLog.debug(SnbcPrintTask.class.getSimpleName(), "endJob", "end");
        try {
            printerHandle.getLabelControl().cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        printState = 0;
        return true;
    }

    @Override
    public int getPageIndex() {
        // Always 0 here, independent of pageTask.
        return 0;
    }

    @Override
    public void commitData(PrintPage printTask, String direction, String pageSize) {
        //保存需要打印的任务
        this.pageTask = printTask;
        //开始打印
        printPages();
    }

    @Override
    public boolean cancelPrint() {
        // Clearing pageTask and leaving state 1 stop the print loop at its next check; the wait
        // below then gives the current step time to set finished.
        super.cancelPrint();
        printState = 0;
        pageTask = null;
        boolean success = false;
        // Waits at most 6000 × 5 ms = 30 s. An interrupt is swallowed but still counts as one try,
        // so the wait stays bounded.
        int retryTime = 0;
        int maxRetryTimes = 6000;
        //等待当前页打印结束，每次等待5毫秒
        while (retryTime < maxRetryTimes) {
            if (finished) {
                success = true;
                break;
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                //不处理
            }
            retryTime++;
        }
        //直接完成取消操作
        try {
            SdkLog.debug(SnbcPrintTask.class.getSimpleName(), "cancelPrint", "开始发送取消");
            printerHandle.getLabelControl().cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //终止循环
        printState = 0;
        // Wakes any thread waiting on stateLock, including a loop paused in wait(10).
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
        SdkLog.debug(SnbcPrintTask.class.getSimpleName(), "cancelPrint", "end");
        return success;
    }

    @Override
    public int getMaxWidth() {
        return 832;
    }

    @Override
    public int getDotsPerMm() {
        return 8;
    }

    /**
     * 毫米转换成像素
     * 只要有小数部分就多加1个像素
     */
    @Override
    public int mm2Pix(double mm) {
        //毫米转像素
        double specifiedMillimetersResultPix = mm * getDotsPerMm();
        // For example, 10.2 mm gives 81.6 px with fraction 0.6, which becomes 82, while 10 mm
        // gives exactly 80 and stays 80. A fraction below 1e-10 is treated as zero and adds no
        // pixel.
        double fraction = specifiedMillimetersResultPix - Math.floor(specifiedMillimetersResultPix);

        if (fraction >= 0.0000000001) {
            specifiedMillimetersResultPix = (int) specifiedMillimetersResultPix + 1;
        }
        return (int) specifiedMillimetersResultPix;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        return cancelPrint();
    }

    /**
     * The density goes to setDarkness unchecked; only an IOException gives false, and other
     * exceptions propagate.
     */
    public boolean setPrintDensity(int density) {
        try {
            printerHandle.getLabelConfig().setDarkness(density);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 设置纸质类型
     */
    public int setPaperMode(int paperType) {
        try {
            // Maps the incoming type to a printer paper mode and a stored code: 1 gives WebSensing
            // and 2, 2 gives MarkSensing and 3, 3 gives Continue and 0. Any other value returns -3
            // with no printer call and no change.
            switch (paperType) {
                case 3:
                    printerHandle.getLabelConfig().setPaperMode(PaperMode.Continue);
                    paperType = 0;
                    break;

                case 2:
                    paperType = 3;
                    printerHandle.getLabelConfig().setPaperMode(PaperMode.MarkSensing);
                    break;

                case 1:
                    paperType = 2;
                    printerHandle.getLabelConfig().setPaperMode(PaperMode.WebSensing);
                    break;

                default:
                    return -3;
            }
        } catch (Exception e) {
            // A failed printer call returns -1 and leaves paperMode unchanged.
            e.printStackTrace();
            return -1;
        }
        // paperMode changes only after the printer call has succeeded.
        this.paperMode = paperType;
        return 0;
    }

    @Override
    public PrintPage getPagePrintTask() {
        return pageTask;
    }

    @Override
    public Object generatePageData(int rotation, Bitmap bitmap, float width, float height,
                                   int printerOrientation, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        // Margins and size are converted from mm with mm2Pix before the check. A rejected layout
        // reports 6144 through callback and returns null; a null bitmap also returns null, but
        // only after this check.
        if (CommonDraw.marginError(rotation, mm2Pix(marginTop), mm2Pix(marginLeft), mm2Pix(marginBottom), mm2Pix(marginRight), mm2Pix(width), mm2Pix(height))) {
            callback.onError(6144);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // The canvas is sized to the page, for example 50 × 30 mm gives 400 × 240 px. The source
        // bitmap is drawn at its top-left, so any part beyond this size is cut off.
        Bitmap whiteBitmap = Bitmap.createBitmap(mm2Pix(width),
                mm2Pix(height), Bitmap.Config.ARGB_8888);

        // 在空白背景的左上角绘制原始位图
        Canvas canvas = new Canvas(whiteBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            // The rotation turns the whole canvas with filtering; at 90 or 270 the result swaps
            // width and height.
            matrix.setRotate(rotation);
            whiteBitmap = Bitmap.createBitmap(whiteBitmap, 0, 0, whiteBitmap.getWidth(), whiteBitmap.getHeight(), matrix, true);
        }
        // getMaxWidth() / getDotsPerMm() is integer division, 832 / 8 = 104, and it is passed
        // together with the right-side cut position.
        return BitmapFileUtils.getTrimmingData(rotation, mm2Pix(width), mm2Pix(height), whiteBitmap, mm2Pix(marginTop), mm2Pix(marginLeft), mm2Pix(marginBottom),
                mm2Pix(marginRight), getMaxWidth() / getDotsPerMm(), getDotsPerMm(), BitmapFileUtils.CUTTING_POSITION_RIGHT);
    }

    //    region 的打印步骤
    public final void printPages() {
        /*   运行流程：
         *   1、检查打印机状态
         *   2、发送图片并打印
         *   3、读取打印结果状态
         * */
        Bitmap bitmap = (Bitmap) pageTask.owner;
        // Size in mm is taken from the bitmap's pixel size at 8 dots per mm; only a negative
        // result is rejected, with error 1540.
        int nWidth = (int) UnitConversionUtil.pix2mm(bitmap.getWidth(), getDotsPerMm());
        int nHeight = (int) UnitConversionUtil.pix2mm(bitmap.getHeight(), getDotsPerMm());

        if (nWidth < 0 || nHeight < 0) {
            notifyError(1540);
            return;
        }

        byte[] printerStatus = new byte[2];
        //打印前检测打印机状态, 检测失败
        Arrays.fill(printerStatus, (byte) 0);
        // Any non-zero result here (1 for a bad reply, 5 for an I/O or interrupt error) is
        // reported as a communication error. A good reply with error bits goes instead through
        // getErrorCodeFromStatus. In both cases printState becomes 4 and nothing is printed.
        if (readStatusSafely(printerStatus) != 0) {
            printState = 4;
            reportError(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            return;
        }
        //读取到了状态，但是内容不对
        int errCode = getErrorCodeFromStatus(printerStatus);
        if (errCode != 0) {
            printState = 4;
            reportError(errCode);
            return;
        }
        needCommitNewData = true;
        // Repeats one print step per pass until the page reports done. It also stops when
        // cancelPrint nulls pageTask, or when printState leaves 1, for example 4 after a reported
        // error.
        while (pageTask != null && !pageTask.isDone()) {
            //退出打印页面线程
            if (printState != 1) {
                break;
            }
            SdkLog.debug(SnbcPrintTask.class.getSimpleName(), "printPage", "begin");
            // stateLock is held for the whole send-and-query step, so the notifyAll in cancelPrint
            // waits until the step ends or wait(10) releases the lock.
            synchronized (stateLock) {
                //退出打印页面线程
                if (printState == 2) {
                    stateLock.notify();
                    break;
                }
                //准备打印,并等待进度更新线程
                SdkLog.debug(SnbcPrintTask.class.getSimpleName(), "printPage", "wait for progress  needCommitNewData:" + needCommitNewData);
                // Exceptions from these printer calls are only printed; the status query below
                // still runs and decides the outcome.
                try {
                    //初始化打印机
                    printerHandle.getLabelControl().initialize();
                    //设置打印方向
                    printerHandle.getLabelConfig().setPrintDirection(PrinterDirection.Normal);
                    //设置标签尺寸并绘制图片
                    printerHandle.getLabelEdit().setLabelSize(bitmap.getWidth(), bitmap.getHeight());
                    printerHandle.getLabelEdit().drawImage(0, 0, bitmap);
                    //打印
                    printerHandle.getLabelControl().print(1, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    int[] paperNum = new int[1];
                    int[] paperState = new int[1];
                    byte[] printerState = new byte[2];
                    Arrays.fill(printerState, (byte) 0);
                    //读取打印结果状态
                    int nReturn = queryStatus(paperNum, paperState, printerState);

                    if (nReturn == 0) {
                        // A frame with paper state 0 counts as one printed copy. Any other state
                        // ends the job with an error built from the two status bytes.
                        if (paperState[0] == 0) {
                            onPrintSuccess();
                            //等待进度刷新
                            stateLock.wait(10);
                        } else {
                            this.finished = true;
                            //打印过程中的状态不对
                            printState = 4;
                            reportError(toErrorCode(printerState));
                        }
                    } else {
                        // After a failed query printerState is still all zero, so toErrorCode
                        // returns its default 5632.
                        SdkLog.debug(SnbcPrintTask.class.getSimpleName(), "printPage",
                                "nReturn" + nReturn + "   Status:   Status[0] " + printerState[0] + "  Status[1] " + printerState[1]);
                        needCommitNewData = true;
                        //结束本次打印
                        this.finished = true;
                        printState = 4;
                        reportError(toErrorCode(printerState));
                    }
                } catch (Exception e) {
                    // finished is set so cancelPrint can return, but printState stays 1, so the
                    // loop tries the page again.
                    this.finished = true;
                    e.printStackTrace();
                }
            }
            SdkLog.debug(SnbcPrintTask.class.getSimpleName(), "printPage", "end");
        }
        SdkLog.debug(SnbcPrintTask.class.getSimpleName(), "printPage", "exit print loop");
    }

    /**
     * Marks the step finished and passes the code to the callback when one is set; printState is
     * left for the caller to change.
     */
    public final void reportError(int errorCode) {
        //结束本次打印
        this.finished = true;
        //退出
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

    /**
     * Clears printerStatus first. Returns 5 on I/O or interrupt errors, and 1 from
     * readPrinterStatus on a bad reply. Both are non-zero failures.
     */
    public int readStatusSafely(byte[] printerStatus) {
        Arrays.fill(printerStatus, (byte) 0);
        try {
            return readPrinterStatus(printerStatus);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return 5;
        }
    }
//    endregion

//    region SNBC打印机打印工作流程中需要的代码

    /**
     * 查询打印机的状态
     *
     * @param paperNum      当前打印的张数
     * @param paperState    纸张状态，0 表示正常
     * @param printerStatus printerStatus[0]和printerStatus[1]
     * @return 0 成功，-1 状态无效，-2 参数无效
     */
    public int queryStatus(int[] paperNum, int[] paperState, byte[] printerStatus) {
        int nReturn = 0;
        byte[] status = new byte[256];
        Arrays.fill(status, (byte) 0);
        try {
            //检测 参数是否合格
            if (paperNum.length < 1 || paperState.length < 1 || printerStatus.length < 2) {
                return -2;
            }
            // Polls every 100 ms until a 21-byte frame starting with 0x02 and ending with 0x0a
            // arrives, or until 6000 ms have passed. The elapsed time is measured before each
            // read.
            int bytesReadAll = 0;
            int timeout = 6000;
            byte[] tempBuffer = new byte[17];

            Calendar source = Calendar.getInstance();
            Calendar destin;
            long span;

            while (true) {
                destin = Calendar.getInstance();
                //接受读数据
                bytesReadAll = statusChannel.readBytes(status);
                span = (destin.getTimeInMillis() - source.getTimeInMillis());

                if ((bytesReadAll == 21 && (status[0] == 0x02) && status[20] == 0x0a) || (span > timeout)) {
                    break;
                }
                Thread.sleep(100);
            }
            Arrays.fill(tempBuffer, (byte) 0);
            //读取到21字节且首尾正确，表示数据可用
            if (bytesReadAll == 21 && (status[0] == 0x02) && status[20] == 0x0a) {
                //拷贝17位内容
                System.arraycopy(status, 1, tempBuffer, 0, 17);
                // The 17-byte body must split on spaces into exactly four fields: count, paper
                // state and two hex status bytes. A non-numeric count or state, or a short hex
                // field, makes the status invalid (-1) through the catch below.
                String decodedString = new String(tempBuffer);
                String[] substr = decodedString.split(" ");
                if (substr.length == 4) {
                    paperState[0] = Integer.parseInt(substr[1]);
                    if (paperState[0] == 0) {
                        // The count from the frame gets one added when the paper state is 0; for
                        // example, "3" with state 0 gives 4.
                        paperNum[0] = Integer.parseInt(substr[0]) + 1;
                    } else {
                        paperNum[0] = Integer.parseInt(substr[0]);
                    }
                    // Each status field needs at least two hex digits, and only its first byte is
                    // kept. printerStatus is written only when parsing succeeds.
                    printerStatus[0] = hexStringToBytes(substr[2])[0];
                    printerStatus[1] = hexStringToBytes(substr[3])[0];
                } else {
                    nReturn = -1;
                }
            } else {
                nReturn = -1;
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            nReturn = -1;
            e.printStackTrace();
        }
        return nReturn;
    }

    /**
     * 得到错误代码
     */
    public int getErrorCodeFromStatus(byte[] printerStatus) {

        // Bits are tested in a fixed priority and the first match wins: 0x02, 0x01, 0x04, 0x08,
        // then 0x20. Bit 0x10 is not mapped, so 0x10 on its own returns 0, meaning no error.
        if ((printerStatus[0] & 0x02) == 2) {
            return 256;
        }
        if ((printerStatus[0] & 0x01) == 1) {
            return 512;
        }
        if ((printerStatus[0] & 0x04) == 4) {
            return 2304;
        }
        if ((printerStatus[0] & 0x08) == 8) {
            return 1792;
        }
        if ((printerStatus[0] & 0x20) == 32) {
            return 3584;
        }
        return 0;
    }

    /***
     * 将1个十六进制字符转成值
     */
    public static byte hexCharToNibble(char c) {
        // Letters must be uppercase here; any character outside 0-9A-F yields -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 将16进制字符串转化成2进制数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Uppercasing lets lowercase hex through, for example "1f" gives 0x1F. An odd trailing
        // character is dropped, so "ABC" gives the single byte 0xAB, and a one-character string
        // gives an empty array.
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] result = new byte[length];

        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            result[i] = (byte) (hexCharToNibble(hexChars[pos]) << 4 | hexCharToNibble(hexChars[pos + 1]));
        }
        return result;
    }


    /**
     * 读取打印机的状态返回值为 0 表示读取正常
     * 返回值为 1 表示没读取到
     */
    public final int readPrinterStatus(byte[] printerStatus) throws IOException, InterruptedException {
        if (printerStatus.length < 1) {
            return 1;
        }
        //region basicStatus
        String command = "~HS\r\n";
        int bytesReadAll;
        byte[] data = new byte[256];
        // Pending bytes are cleared before the ~HS request so that earlier replies are not
        // counted.
        statusChannel.clearBuffer();
        statusChannel.write(command);

        Calendar source = Calendar.getInstance();
        Calendar destin;
        long span;
        // Polls every 100 ms until readBytes returns at least 82 bytes or more than 2000 ms have
        // passed; only a result of exactly 82 is accepted.
        while (true) {
            destin = Calendar.getInstance();
            bytesReadAll = statusChannel.readBytes(data);
            span = (destin.getTimeInMillis() - source.getTimeInMillis());

            if (bytesReadAll < 82 && span <= 2000) {
                Thread.sleep(100);
            } else {
                break;
            }
        }
        if (bytesReadAll != 82) {
            //读取打印状态，可能内容是空的，或者数据和缓冲区不一致
            return 1;
        }
        String decodedString = new String(data);
        // The reply is split into CRLF lines. The first two carry the flags and need at least 11
        // and 10 comma-separated fields respectively.
        String[] substr = decodedString.split("\r\n");

        if (substr.length < 2) {
            //读取打印状态，内容长度出现问题
            return 1;
        }
        String[] firstLine = substr[0].split(",");
        if (firstLine.length < 11) {
            return 1;
        }
        String[] secondLine = substr[1].split(",");
        if (secondLine.length < 10) {
            return 1;
        }
        // Only printerStatus[0] is written. First-line fields 1, 4, 11 and 2 set bits 0x01, 0x04,
        // 0x08 and 0x10. Second-line fields 2 and 3 set bits 0x02 and 0x20.
        printerStatus[0] = 0;
        //将 ~HS 返回的标志位写入 printerStatus[0]
        if (Integer.parseInt(firstLine[1]) == 1) {
            printerStatus[0] |= 1;
        }
        if (Integer.parseInt(secondLine[2]) == 1) {
            printerStatus[0] |= 2;
        }
        if (Integer.parseInt(firstLine[4]) == 1) {
            printerStatus[0] |= 4;
        }
        // The last character of field 11 is removed before parsing.
        if (Integer.parseInt(firstLine[11].substring(0, firstLine[11].length() - 1)) == 1) {
            printerStatus[0] |= 8;
        }
        if (Integer.parseInt(firstLine[2]) == 1) {
            printerStatus[0] |= 0x10;
        }
        if (Integer.parseInt(secondLine[3]) == 1) {
            printerStatus[0] |= 0x20;
        }

        return 0;
    }
//    endregion

    /**
     * 返回打印错误码
     */
    public int toErrorCode(byte[] printerStatus) {
        SdkLog.info("SNBCPrintTask", "StateAnalysis", "status " + ByteUtil.toHex(printerStatus));
        // Later checks override earlier ones, so a set printerStatus[1] bit 0x02 decides the
        // result. With no bits set the code stays 5632.
        int errorCode = 5632;
        // For example, {0x05, 0x00}: bit 0x01 sets 1794, then bit 0x04 overrides it with 256,
        // which is returned.
        if ((printerStatus[0] & 0x01) == 1) {
            errorCode = 1794;
        }
        if ((printerStatus[0] & 0x02) == 2) {
            errorCode = 5632;
        }
        if ((printerStatus[0] & 0x04) == 4) {
            errorCode = 256;
        }
        if ((printerStatus[0] & 0x08) == 8) {
            errorCode = 512;
        }
        if ((printerStatus[0] & 0x10) == 0x10) {
            errorCode = 768;
        }
        if ((printerStatus[0] & 0x20) == 0x20) {
            errorCode = 2048;
        }
        if ((printerStatus[1] & 0x01) == 1) {
            errorCode = 3584;
        }
        if ((printerStatus[1] & 0x02) == 2) {
            errorCode = 2048;
        }
        return errorCode;
    }

    /**
     * 计算切纸信息
     * @param orientation   方向
     * @param sourceWidth   裁剪的纸张宽度
     * @param sourceHeight  裁剪的纸张高度
     * @param xOffset       偏移位置
     */
    @Override
    public int[] computeImageCrop(int orientation, int sourceWidth, int sourceHeight, int xOffset) {
        // The trim is computed against the 832-dot width with a right-side cut and returned in the
        // second slot; the other three slots are 0.
        int trim = BitmapFileUtils.getTrimming(orientation, sourceWidth, sourceHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        return new int[]{0, trim, 0, 0};
    }

}
