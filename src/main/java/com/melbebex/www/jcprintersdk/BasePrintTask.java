/*
 * Drives a label print job over a pair of byte streams. It turns print input (JSON-described print
 * data, an Android bitmap or raw RGBA bytes) into banded PageData, with subclasses supplying crop,
 * maximum width and dots per mm. A job starts with the three-argument startJob, then commitData,
 * whose printPage sends the start command when idle. printPage then sends, for each copy, page
 * start, page height, band data with periodic checks, and page end, posting progress to the main
 * thread. The atomic printState is shared with cancelJob and endJob, which may run on other
 * threads, and pageLock keeps page sending and the cancel's end command apart. Most failures
 * become PrinterException codes that end up in handleException or callback.onError.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有打印任务的基类
 */
public abstract class BasePrintTask implements PrintTask {
    /**
     * Set by both startJob methods; reportProgress and the error paths of the generatePageData
     * methods call it without a null check, while handleException and sendEndJob check it first.
     */
    public PrintCallback callback; //打印回调
    /**
     * Filled from printerImageProcessingInfo.printQuantity by the JSON generatePageData.
     */
    public int printQuantity = 0; //要打印多少份

    // 把进度回调切换到主线程(UI 线程)执行
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The bitmap generatePageData passes this field, not its printerOrientation parameter, to
     * computeImageCrop; it starts at -1.
     */
    public int orientation = -1;
    //打印页数
    public int pageIndex = 1;
    /**
     * Stored by the three-argument startJob, or by endJob when still null; every command and chunk
     * write goes through these two streams.
     */
    public InputStream inputStream;
    public OutputStream outputStream;
    // 打印状态: 0 空闲, 1 已开始, 3 已取消, 4 出错
    public AtomicInteger printState = new AtomicInteger();
    public final Object stateLock = new Object();
    /**
     * Static, so it is shared by every task. sendPageData sends one check per chunkHeight rows.
     * createPageData builds bands with a fixed 200 rows.
     */
    public static int chunkHeight = 200;
    public int maxTimeoutCount = 200;
    public String softwareVersion;
    /**
     * Taken from the committed page's owner in commitData; printPage sends this same page on every
     * loop iteration.
     */
    public PageData pageData;
    /**
     * Set by commitData, cleared by cancelJob and returned by getPagePrintTask.
     */
    public PrintPage pagePrintTask;
    /**
     * Exists only during the busy wait in writeChunk and is nulled right after it.
     */
    public StringBuffer padBuffer;
    /**
     * Held by printPage for the whole sending loop and by cancelJob around its end command;
     * printPage's 10 ms wait between pages releases it so a cancel can get in.
     */
    public final Object pageLock = new Object();
    public boolean printing = false;


    // 为 true 时打印前调用 PrinterSwitch.setEnabled(false)
    public boolean shouldStartPrinting() {
        return true;
    }

    /**
     * 判断取消打印
     *
     * @return boolean
     * @see BasePrintTask#cancelJob(OutputStream, InputStream, PrintCallback)
     */
    public boolean isCancelled() {
        return printState.get() == 3;
    }


    /**
     * 处理打印异常，未取消且错误码不在忽略列表中时回调错误
     *
     * @param exception printer.PrinterException异常内容
     */
    public void handleException(final JCPrinter.PrinterException exception) {
        SdkLog.logException(BasePrintTask.class.getSimpleName(), "handleException", exception);
        // Always logs, but reports only with a callback set, a job not cancelled and a code
        // outside getIgnoredErrors, so errors raised after cancelJob stay silent.
        if (callback != null && !isCancelled() &&
                !getIgnoredErrors().contains(exception.errorCode))
            callback.onError(exception.errorCode);
    }

    /**
     * 不回调给调用方的错误码，子类可重写
     *
     * @return 错误码
     */
    public HashSet<Integer> getIgnoredErrors() {
        // A fresh empty set on each call, so the base class reports every code; an override
        // returns the codes handleException should swallow.
        return new HashSet<Integer>();
    }

    // 在主线程回调打印进度
    public void reportProgress(final int finished, final int total) {
        // The callback field is read when the Runnable runs on the main looper, not when it is
        // posted, so it must still be non-null then; a new empty map is passed each time.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(finished, total, new HashMap<String, Object>());
            }
        });
    }

    // 在主线程回调打印进度，附带额外信息
    public void reportProgress(final int finished, final int total, final HashMap<String, Object> extra) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(finished, total, extra);
            }
        });
    }


    // 发送开始打印指令
    public void sendStartJob() {
        // 已经是开始状态时不再发送指令
        if (printState.get() != 1 && DataSend.printStartInstructionSend(outputStream, inputStream) != 0) {
            // Reached only when the state was not already 1 and the start command returned
            // non-zero; thanks to short-circuiting no command is sent when the job is already
            // started, and the state is still set to 1 below.
            printState.set(4);
            throw new JCPrinter.PrinterException(2306);
        }
        SdkLog.info("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_START");
        printState.set(1);

    }

    /**
     * 保存输入输出流和回调，并把打印状态重置为空闲
     *
     * @param inputStream  输入流
     * @param outputStream 输出流
     * @param callback     打印回调
     */
    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Only prepares the job: stores streams and callback, clears the DataSend cancel flag,
        // disables PrinterSwitch and sets idle (0), but sends no command; the start command comes
        // later from startJob(callback) or from printPage when it finds state 0.
        pageIndex = 1;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.callback = callback;
        SdkLog.info("NiimbotPrinterTask", "startJob", "inputStream:" + inputStream + "  this:" + this);
        DataSend.sCancelJob = false;
        try {
            // If setEnabled throws, printState keeps its old value and the error goes to
            // handleException.
            PrinterSwitch.getInstance().setEnabled(false);
            printState.set(0);
            SdkLog.info("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_IDLE");
        } catch (JCPrinter.PrinterException exception) {
            handleException(exception);
        }
    }

    /**
     * 使用已保存的输入输出流发送开始打印指令
     *
     * @param callback 打印回调
     */
    @Override
    public void startJob(PrintCallback callback) {
        // Relies on the streams stored by the three-argument startJob; a failed start sets state 4
        // inside sendStartJob before handleException reports code 2306.
        this.callback = callback;
        DataSend.sCancelJob = false;
        try {
            sendStartJob();
        } catch (JCPrinter.PrinterException exception) {
            handleException(exception);
        }
    }

    /**
     * 终止打印任务
     *
     * @param outputStream 输出流，用于下载发送指令
     * @param inputStream  输入流，用于接收数据
     * @param callback     打印进度监听回调
     * @return true
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        SdkLog.debug(BasePrintTask.class.getSimpleName(), "cancelJob", "call method");
        // The static flag and the null page are set before pageLock is taken, since printPage may
        // still be holding that lock.
        DataSend.sCancelJob = true;
        pagePrintTask = null;
        synchronized (pageLock) {
            // 状态为 6 时直接返回，不发送结束指令
            if (printState.get() == 6) {
                // In state 6 the method returns before the state becomes 3 and before
                // PrinterSwitch is re-enabled.
                return true;
            } else {
                // The boolean result of sendEndJob is not checked; cancelJob returns true either
                // way.
                sendEndJob();
            }
        }
        printState.set(3);
        PrinterSwitch.getInstance().setEnabled(true);
        return true;
    }

    /**
     * 结束打印任务，流未设置时使用传入的流
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        try {
            // Streams passed here are used only when startJob never stored any; stored streams
            // take precedence.
            if (this.outputStream == null) {
                this.outputStream = outputStream;
            }
            if (this.inputStream == null) {
                this.inputStream = inputStream;
            }
            int state = printState.get();
            // No end command after a cancel (3), because cancelJob already sent one, or in state
            // 6.
            if (state != 6 && state != 3) {
                sendEndJob();
            }
            // Back to idle, so a later commitData is accepted again.
            printState.set(0);
        } catch (JCPrinter.PrinterException exception) {
            handleException(exception);
            return false;
        } finally {
            // PrinterSwitch is re-enabled even when the end command throws.
            PrinterSwitch.getInstance().setEnabled(true);
        }
        return true;
    }

    /**
     * 提交打印页任务并开始打印
     */
    @Override
    public synchronized void commitData(PrintPage pagePrintTask, String softwareVersion, String hardwareVersion) {
        // Synchronized on the task object, so two commits cannot interleave; pageLock inside
        // printPage is a separate lock.
        int state = printState.get();
        // A commit in any other state, such as after a cancel (3) or an error (4), is dropped
        // without any callback.
        if (state != 0 && state != 1 && state != 5) {
            return;
        }
        this.pagePrintTask = pagePrintTask;
        SdkLog.debug(BasePrintTask.class.getSimpleName(), "commitData", "task is " + pagePrintTask.toString());
        // The version gates read the printer's software (firmware) version from this field.
        this.softwareVersion = softwareVersion;
        // The cast requires pagePrintTask.owner to be a PageData.
        pageData = (PageData) pagePrintTask.owner;
        try {
            // printPage runs on the calling thread and returns only after its loop ends, so this
            // call blocks for the whole job.
            printPage();
        } catch (Exception e) {
            // Printer errors are already handled inside printPage. Anything else fails the job
            // the same way as an unknown error (65280), unless it was cancelled.
            e.printStackTrace();
            if (!isCancelled()) {
                // Reported before the state is set, as ProtocolV3PrintTask's handleException
                // reports nothing once the job is in state 4.
                handleException(new JCPrinter.PrinterException(65280));
                printState.set(4);
            }
        }
    }

    /**
     * 发送打印次数指令
     */
    public void sendPrintTimes(int density) {
        // A result of -1 becomes the communication error code; any other non-zero result is thrown
        // as its own error code.
        int res = DataSend.printTimesInstructionSend(density, outputStream, inputStream, callback);
        if (res != 0) {
            //返回-1 表示执行失败
            if (res == -1) {
                throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
            } else {
                throw new JCPrinter.PrinterException(res);
            }
        }
    }


    // 发送打印结束指令
    public boolean sendEndJob() {
        SdkLog.debug(BasePrintTask.class.getSimpleName(), "sendEndJob", "begin");
        try {
            // A non-zero result is reported to the callback as the communication error with an
            // extra argument of 3, and false is returned without throwing.
            int result = DataCheck.checkEndJob(15, outputStream, inputStream, callback);
            if (result == 0) {
                return true;
            } else if (callback != null) {
                callback.onError(Constant.ErrorCode.COMMUNICATION_EXCEPTION, 3);
            }
        } finally {
            SdkLog.debug(BasePrintTask.class.getSimpleName(), "sendEndJob", "end");
        }
        return false;
    }

    // 正式打印
    public void printPage() {
        // Works on a local copy, so cancelJob setting the field to null cannot cause a null
        // dereference in the middle of the loop.
        PrintPage task = pagePrintTask;
        try {
            // Clears the ignored error bytes in DataProcess before every run.
            DataProcess.setIgnoredErrors(new byte[]{});

            if (shouldStartPrinting())
                PrinterSwitch.getInstance().setEnabled(false);

            synchronized (pageLock) {
                SdkLog.debug(BasePrintTask.class.getSimpleName(), "printPage", "begin state:" + printState.get());
                // States 2 and 3 end the run before any command is sent.
                if (printState.get() == 2 || printState.get() == 3)
                    return;
                SdkLog.info("NiimbotPrinterTask", "startJob", "printPage");
                switch (printState.get()) {
                    // 空闲状态先发送开始打印指令
                    case 0:
                        // No break here: case 0 falls through, so after a successful start (state
                        // now 1) the loop below runs; if the start fails, sendStartJob throws and
                        // the catch below sets state 4.
                        sendStartJob();
                    case 1:
                    default:
                        break;
                }
                // 逐页发送，直到任务完成或状态不再是已开始
                while (!task.isDone() && printState.get() == 1) {

                    SdkLog.debug(BasePrintTask.class.getSimpleName(), "printPage", "send PageData begin");

                    // Each iteration sends one copy in a fixed order (page start, page height,
                    // band data, page end); any failing step throws, which ends the loop and marks
                    // the job as failed (4).
                    sendPageStart();

                    sendPageHeight(pageData);

                    sendPageData(pageData);

                    sendEndPage();


                    // consumeOne advances the PrintPage so that isDone eventually ends the loop;
                    // progress is posted after every page.
                    task.consumeOne();

                    reportProgress(task.getPageIndex(), task.getPrinted());

                    // State 2 can only show up here if another thread changed it while this page
                    // was being sent, since the loop runs only in state 1.
                    if (task.remain <= 0 && printState.get() == 2) {
                        SdkLog.debug(BasePrintTask.class.getSimpleName(), "startPrint", "pagePrintTask.remain is" + task.remain + "----print state is " + printState);
                        break;
                    }

                    try {
                        // The wait releases pageLock, giving cancelJob a window to send its end
                        // command and change the state before the next copy.
                        pageLock.wait(10);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the loop carries on, and the next wait
                        // throws again at once while the flag stays set.
                        Thread.currentThread().interrupt();
                    }

                    SdkLog.debug(BasePrintTask.class.getSimpleName(), "printPage", "send PageData end, state:" + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException exception) {
            // Only PrinterException is caught here; any other exception propagates to commitData.
            printState.set(4);
            handleException(exception);
        }
        SdkLog.debug(BasePrintTask.class.getSimpleName(), "printPage", "end state:" + printState);
    }

    /**
     * 根据打印数据和打印参数 json 生成页面数据
     *
     * @param printData          打印数据
     * @param paramJson          打印参数，包含 printerImageProcessingInfo
     * @param printerOrientation 打印机的打印方向
     */
    @Override
    public Object generatePageData(String printData, String paramJson, int printerOrientation) {
        try {
            try {
                // paramJson must hold an object printerImageProcessingInfo with printQuantity, and
                // with width and height in mm; a missing key or bad JSON becomes error 6656
                // through the JSONException handler below.
                JSONObject param = new JSONObject(paramJson);
                JSONObject info = param.getJSONObject("printerImageProcessingInfo");
                this.printQuantity = info.getInt("printQuantity");
                double pageWidthMM = info.getDouble("width");
                double pageHeightMM = info.getDouble("height");
                // A zero or negative page size is rejected with 6147 before anything else is
                // computed.
                if (pageWidthMM <= 0.0 || pageHeightMM <= 0.0) {
                    throw new JCPrinter.PrinterException(6147);
                }
                int pageOrientation;
                if (info.has("orientation")) {
                    pageOrientation = info.getInt("orientation");
                } else {
                    // A missing orientation counts as 0; only 0, 90, 180 and 270 are accepted, and
                    // any other value gives 6400.
                    pageOrientation = 0;
                }
                if (pageOrientation != 0 && pageOrientation != 90 && pageOrientation != 180 && pageOrientation != 270) {
                    throw new JCPrinter.PrinterException(6400);
                }
                // prepareMargin rewrites info.margin to pixels in place, and the crop and the dots
                // per mm are added to the same object, so the JSON sent to the image library
                // carries pixel values.
                prepareMargin(pageOrientation, info, pageWidthMM, pageHeightMM);
                int[] crop = computeImageCrop(printerOrientation, pageOrientation, mm2Pix(pageWidthMM), mm2Pix(pageHeightMM));
                info.put("imageCrop", new JSONArray(crop));
                info.put("printMultiple", getDotsPerMm());
                SdkLog.debug(BasePrintTask.class.getSimpleName(), "generatePageData",
                        "SDK\u6d4b\u8bd5-\u5f00\u59cb\u751f\u6210\u6570\u636e\uff0c\u6253\u5370\u6570\u636e\u4e3a:" + printData
                                + ",\u6253\u5370\u673a\u4fe1\u606f\u6570\u636e\u4e3a:" + param);
                // The image library renders the page from printData and the extended parameters; a
                // null result or null data gives 6656.
                ImageParam imageParam = JcImageSdkApi.generatePrintData(printData, param.toString());
                if (imageParam == null || imageParam.data == null) {
                    throw new JCPrinter.PrinterException(6656);
                }
                int width = imageParam.width;
                int height = imageParam.height;
                SdkLog.debug(BasePrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + height);
                // The rendered width must not exceed getMaxWidth, and both dimensions must be
                // positive.
                if (width > getMaxWidth()) {
                    throw new JCPrinter.PrinterException(6147);
                }
                if (width <= 0 || height <= 0) {
                    throw new JCPrinter.PrinterException(6147);
                }
                PageData newPage = createPageData(imageParam.data, width, height, false, true);
                if (newPage == null) {
                    return null;
                }
                newPage.wMm = pageWidthMM;
                newPage.hMm = pageHeightMM;
                newPage.orientation = pageOrientation;
                newPage.data = imageParam.data;
                return newPage;
            } catch (JSONException e) {
                throw new JCPrinter.PrinterException(6656);
            }
        } catch (JCPrinter.PrinterException exception) {
            // Every PrinterException here, including the JSON ones, sets state 3 and goes straight
            // to callback.onError rather than handleException, so the ignore list does not apply;
            // the caller receives null.
            printState.set(3);
            callback.onError(exception.errorCode);
            return null;
        }
    }

    /**
     * 校验 margin(上、左、下、右，毫米) 并转换成像素；没有 margin 时补上全 0
     */
    public void prepareMargin(int pageOrientation, JSONObject info, double pageWidthMM, double pageHeightMM) throws JSONException {
        if (info.has("margin")) {
            JSONArray margin = info.getJSONArray("margin");
            // The array must hold exactly four non-negative values in the order top, left, bottom,
            // right (mm); anything else gives 5376.
            if (margin.length() != 4) {
                throw new JCPrinter.PrinterException(5376);
            }
            for (int i = 0; i < margin.length(); i++) {
                if (margin.getDouble(i) < 0.0) {
                    throw new JCPrinter.PrinterException(5376);
                }
            }
            double height;
            double width;
            // 旋转 90/270 度时宽高互换
            if (pageOrientation != 90 && pageOrientation != 270) {
                height = pageHeightMM;
                width = pageWidthMM;
            } else {
                height = pageWidthMM;
                width = pageHeightMM;
            }
            if (height <= margin.getDouble(0) + margin.getDouble(2)
                    || width <= margin.getDouble(1) + margin.getDouble(3)) {
                throw new JCPrinter.PrinterException(5376);
            }
            for (int i = 0; i < margin.length(); i++) {
                // Each entry is replaced in place by its mm2Pix value.
                margin.put(i, mm2Pix(margin.getDouble(i)));
            }
        } else {
            JSONArray margin = new JSONArray();
            // Without a margin key, four zeros are inserted, so info always carries a margin after
            // this call.
            margin.put(0).put(0).put(0).put(0);
            info.put("margin", margin);
        }
    }

    /**
     * 校验像素单位的页边距，页边距之和必须小于对应的页面边长
     */
    public void validateMargins(int pageOrientation, int marginTop, int marginLeft, int marginBottom, int marginRight,
                                int pageWidth, int pageHeight) {
        // The same rule as prepareMargin, applied to pixel values: a 100-pixel-high page rejects
        // top 50 + bottom 50 because the sum is not below the height.
        if (marginTop < 0 || marginLeft < 0 || marginBottom < 0 || marginRight < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        // 旋转 90/270 度时宽高互换
        if (pageOrientation == 90 || pageOrientation == 270) {
            int temp = pageWidth;
            pageWidth = pageHeight;
            pageHeight = temp;
        }
        if (pageHeight <= marginTop + marginBottom || pageWidth <= marginLeft + marginRight) {
            throw new JCPrinter.PrinterException(5376);
        }
    }

    // 根据图片生成页面数据：先旋转后加页边距再裁剪
    @Override
    public Object generatePageData(int rotation, Bitmap bitmap, float paperWidth,
                                   float paperHeight, int printerOrientation,
                                   int marginTop, int marginLeft, int marginBottom, int marginRight) {
        try {
            if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
                throw new JCPrinter.PrinterException(6400);
            }
            // Margins and paper size go through mm2Pix first, so its rounding up applies before
            // the comparison.
            validateMargins(rotation, mm2Pix(marginTop), mm2Pix(marginLeft), mm2Pix(marginBottom), mm2Pix(marginRight),
                    mm2Pix(paperWidth), mm2Pix(paperHeight));
            // A zero paper size is refused before a bitmap of that size is made.
            if (paperWidth <= 0.0F || paperHeight <= 0.0F) {
                throw new JCPrinter.PrinterException(6147);
            }
            // The page bitmap has the paper size in pixels, and the source is drawn unscaled at
            // the top-left on white, so anything beyond the paper is cut off and any uncovered
            // area stays white.
            Bitmap page = Bitmap.createBitmap(mm2Pix(paperWidth), mm2Pix(paperHeight), Bitmap.Config.ARGB_8888);
            // 白色背景上绘制图片
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                // Rotates the whole page with filtering; at 90 or 270 degrees the result has width
                // and height swapped.
                page = Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), matrix, true);
            }
            // The crop is computed from the unrotated paper size; buildImageParam then adds the
            // margins and applies this crop.
            int[] crop = computeImageCrop(orientation, rotation, mm2Pix(paperWidth), mm2Pix(paperHeight));
            ImageParam imageParam = buildImageParam(mm2Pix(marginTop), mm2Pix(marginLeft), mm2Pix(marginBottom),
                    mm2Pix(marginRight), page, crop);
            // The image library returns null when the margins or the crop leave no image.
            if (imageParam == null) {
                throw new JCPrinter.PrinterException(6656);
            }
            PageData newPage = createPageData(imageParam.data, imageParam.width, imageParam.height, false, true);
            if (newPage == null) {
                return null;
            }
            newPage.wMm = paperWidth;
            newPage.hMm = paperHeight;
            newPage.height = imageParam.height;
            newPage.width = imageParam.width;
            newPage.orientation = rotation;
            return newPage;
        } catch (JCPrinter.PrinterException exception) {
            // Same failure handling as the JSON variant: state 3, a direct onError call and a null
            // result.
            printState.set(3);
            callback.onError(exception.errorCode);
            return null;
        }
    }

    // 根据 RGBA 像素数据生成页面数据，裁剪区域外的像素丢弃，页边距内的像素置为白色
    @Override
    public Object generatePageData(int printerOrientation, byte[] data, int desWidthPix, int desHeightPix,
                                   int marginTop, int marginLeft, int marginBottom, int marginRight,
                                   int pageOrientation) {
        // The data must hold at least four bytes per pixel of the given size, else 6656; unlike
        // the other two variants, errors here are thrown to the caller instead of going to the
        // callback.
        if (data.length < desWidthPix * 4 * desHeightPix) {
            throw new JCPrinter.PrinterException(6656);
        }
        // crop is top, left, bottom, right, and cropRight and cropBottom are exclusive bounds: for
        // 100 x 50 pixels and crop {0, 4, 0, 4}, columns 4 to 95 and all rows are kept, a 92 x 50
        // = 4600-byte buffer.
        int[] crop = computeImageCrop(printerOrientation, 0, desWidthPix, desHeightPix);
        int cropRight = desWidthPix - crop[3];
        int cropBottom = desHeightPix - crop[2];
        ByteBuffer buffer = ByteBuffer.allocate((cropRight - crop[1]) * (cropBottom - crop[0]));
        // Here a margin sum may equal the side (the test uses >), and margins count inward from
        // the crop edges.
        if (marginLeft + marginRight > desWidthPix || marginTop + marginBottom > desHeightPix
                || marginTop < 0 || marginLeft < 0 || marginBottom < 0 || marginRight < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        for (int y = 0; y < desHeightPix; y++) {
            for (int x = 0; x < desWidthPix; x++) {
                if (crop[1] <= x && x < cropRight && crop[0] <= y && y < cropBottom) {
                    // A pixel counts as margin when it lies inside the crop but outside the box
                    // shrunk by the margins on each side; margin pixels are written as -1 (0xFF).
                    boolean inMargin = !(crop[1] + marginLeft <= x && x < cropRight - marginRight
                            && crop[0] + marginTop <= y && y < cropBottom - marginBottom);
                    int index = (desWidthPix * y + x) * 4;
                    int value = -1;
                    if (inMargin) {
                        buffer.put((byte) -1);
                    } else {
                        try {
                            // The bytes at offsets 1, 2 and 3 of each four-byte pixel are compared
                            // with -1 (0xFF); only a pixel with all three at 0xFF stays -1, and
                            // any other pixel is written as 0.
                            byte first = data[index + 1];
                            byte second = data[index + 2];
                            byte third = data[index + 3];
                            // 非纯白的像素打印为黑点
                            if (first != -1 || second != -1 || third != -1) {
                                value = 0;
                            }
                        } catch (Exception e) {
                            // 越界时按白色处理
                        }
                        buffer.put((byte) value);
                    }
                }
            }
        }
        com.melbebex.www.jcprintersdk.bean.ImageParam imageParam = new com.melbebex.www.jcprintersdk.bean.ImageParam();
        // These match the buffer size: 100 - 4 - 4 = 92 wide in the example above.
        imageParam.width = desWidthPix - crop[1] - crop[3];
        imageParam.height = desHeightPix - crop[0] - crop[2];
        imageParam.data = buffer.array();
        SdkLog.debug(BasePrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + imageParam.height);
        if (imageParam.width > getMaxWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }
        if (imageParam.width > 0 && imageParam.height > 0) {
            PageData newPage = createPageData(imageParam.data, imageParam.width, imageParam.height, false, true);
            // Derived back from the uncropped pixel size with float division, e.g. 100 pixels at 8
            // dots per mm give 12.5 mm.
            newPage.wMm = desWidthPix / getDotsPerMm();
            newPage.hMm = desHeightPix / getDotsPerMm();
            newPage.height = imageParam.height;
            newPage.width = imageParam.width;
            newPage.data = imageParam.data;
            newPage.orientation = 0;
            return newPage;
        }
        // Reached when the crop leaves no width or no height.
        throw new JCPrinter.PrinterException(6147);
    }

    // 给图片加页边距并裁剪，再转换成每像素一个字节的数据
    public final ImageParam buildImageParam(int marginTop, int marginLeft, int marginBottom, int marginRight,
                                            Bitmap printerImage, int[] crop) {
        // The bitmap goes to the image library as Base64: margins are added first, then the crop
        // is applied to that result; a null at either step returns null, which the caller turns
        // into 6656.
        byte[] marginResult = JcImageSdkApi.imageMarginPro(Base64BitmapUtil.bitmapToBase64(printerImage),
                marginTop, marginLeft, marginBottom, marginRight);
        if (marginResult == null) {
            return null;
        }
        byte[] cropResult = JcImageSdkApi.imageCrop(new String(marginResult), crop[0], crop[1], crop[2], crop[3]);
        if (cropResult == null) {
            return null;
        }
        ImageParam imageParam = new ImageParam();
        // The cropped Base64 is decoded again to get its size and pixels.
        Bitmap bitmap = Base64BitmapUtil.base64ToBitmap(new String(cropResult));
        imageParam.height = bitmap.getHeight();
        imageParam.width = bitmap.getWidth();
        imageParam.data = cropResult;
        // Only the byte at offset 1 of each four-byte pixel is kept, one byte per pixel; an index
        // beyond the pixel array is written as -1.
        byte[] pixels = ImageDataUtil.toRgbaBytes(ImageDataUtil.getPixels(bitmap));
        ByteBuffer buffer = ByteBuffer.allocate(imageParam.height * imageParam.width);
        for (int y = 0; y < imageParam.height; y++) {
            for (int x = 0; x < imageParam.width; x++) {
                byte value = -1;
                int index = (imageParam.width * y + x) * 4 + 1;
                try {
                    value = pixels[index];
                } catch (Exception e) {
                    // 越界时按白色处理
                }
                buffer.put(value);
            }
        }
        // data held the cropped Base64 bytes until now and is replaced by the one-byte-per-pixel
        // buffer.
        imageParam.data = buffer.array();
        return imageParam;
    }

    // 把像素数据分块封装成页面数据
    public PageData createPageData(byte[] data, int width, int height, boolean mergeRows, boolean fixHead) {
        // Bands use a fixed 200 rows here, independent of chunkHeight.
        return ImageDataUtil.createPageData(data, width, height, 200, getMaxWidth(), mergeRows, fixHead);
    }

    /**
     * 计算图像裁剪区域
     *
     * @param printerOrientation 打印机的打印方向
     * @param pageOrientation    打印页面的方向
     * @param pageWidth          打印页面的宽(像素)
     * @param pageHeight         打印页面的高(像素)
     * @return 裁剪值(上、左、下、右)
     */
    public abstract int[] computeImageCrop(int printerOrientation, int pageOrientation, double pageWidth,
                                           double pageHeight);

    /**
     * @return 打印数据的最大宽度(像素)
     */
    public abstract int getMaxWidth();

    /**
     * @return 每毫米的点数
     */
    public abstract float getDotsPerMm();

    // 毫米转像素，有小数部分时向上取整
    @Override
    public int mm2Pix(double mm) {
        // Any fractional part of at least 1e-10 rounds up, and smaller ones are dropped: at 8 dots
        // per mm, 10.1 mm gives 80.8 and returns 81, while 10 mm returns 80.
        double pix = mm * getDotsPerMm();
        return (int) (pix - Math.floor(pix) >= 1e-10 ? (int) pix + 1 : pix);

    }


    // 把打印数据发送给设备，每发送 chunkHeight 行检查一次
    public void sendPageData(PageData pageData) {
        // pageHeight counts rows not yet checked; after each band's blocks are written, a check is
        // sent only while at least chunkHeight of them remain.
        int pageHeight = pageData.height;
        SdkLog.debug(BasePrintTask.class.getSimpleName(), "sendPrintData", "pageHeight is " + pageHeight);
        PageData.PageBand[] bands = pageData.bands;
        int bandNumber = 1;

        for (final PageData.PageBand band : bands) {
            PageData.DataBlock[] dataBlocks = band.blocks;
            for (final PageData.DataBlock block : dataBlocks) {
                writeChunk(block);
            }
            // Example with chunkHeight 200 and a 450-row page: checks follow bands 1 and 2 (450 to
            // 250 to 50), and none follows band 3.
            if (pageHeight >= chunkHeight) {
                boolean printResult;

                if (printState.get() == 0) {
                    // The last flag is true only in idle state (0); band numbers start at 1 and
                    // rise with each check, and a false result fails the page with 1539.
                    printResult = DataCheck.printCheckData200(outputStream, inputStream, bandNumber++, true);
                } else {
                    printResult = DataCheck.printCheckData200(outputStream, inputStream, bandNumber++, false);
                }
                pageHeight -= chunkHeight;
                if (!printResult) {
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    public void sendPageStart() {
        int result = DataSend.printPageStartInstructionSend(outputStream, inputStream, callback);
        if (result != 0) {
            // A failed page start marks the job as failed here, before printPage's catch does the
            // same.
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
        SdkLog.info("NiimbotPrinterTask", "sendPageStart", "页开始成功");
    }

    public void sendPageHeight(PageData pageData) {
        // Sends the full pixel height of the page; a non-zero result gives 5642.
        if (DataSend.printPageHeightInstructionSend(pageData.height, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    public void sendEndPage() {
        // Any non-zero page-end result gives 5638.
        int result = DataCheck.checkEndPage(15, outputStream, inputStream, callback);
        SdkLog.info(BasePrintTask.class.getSimpleName(), "sendEndPage", "receive response");
        if (result != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    public void writeChunk(PageData.DataBlock block) {
        try {
            // Writes one block's bytes; an IOException becomes the communication error code.
            DataSend.writeData(outputStream, block.data);

            // 写入后忙等约 1 毫秒
            long beginPt = System.currentTimeMillis();
            // The loop polls the wall clock until currentTimeMillis has moved at least 1 past the
            // start; nothing reads the appended text.
            padBuffer = new StringBuffer();
            while (System.currentTimeMillis() - beginPt < 1) {
                padBuffer.append("1111111111");
            }
            padBuffer = null;
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    // 在 source 的 [sourceStart, sourceEnd) 范围内查找 target，找不到返回 -1
    public int indexOfBytes(byte[] source, byte[] target, int sourceStart, int sourceEnd) {
        // Null or empty inputs give -1; sourceEnd is clamped to the array length, and a match must
        // fit entirely before it. Example: source {1, 2, 3, 2, 3} and target {2, 3} give 1 for
        // range 0 to 5 and 3 for range 2 to 5.
        if (source == null || target == null || source.length == 0 || target.length == 0) {
            return -1;
        }
        sourceEnd = sourceEnd > source.length ? source.length : sourceEnd;
        for (int i = sourceStart; i < sourceEnd; i++) {
            if ((source[i] == target[0])
                    && (i + target.length) <= sourceEnd) {
                int j = 1;
                for (; j < target.length; j++) {
                    if (source[i + j] == target[j]) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (j == target.length) { //匹配上了
                    return i;
                }
            }
        }
        return -1;
    }


    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public PrintPage getPagePrintTask() {
        return pagePrintTask;
    }
}
