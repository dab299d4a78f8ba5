/*
 * Provides the shared job state and page building for tasks that hand whole bitmaps to another
 * printer library. A job starts with startJob, which stores the callback and clears the cancel
 * flag. cancelPrint and notifyError move printState to 3 or 4, and a cancel also wakes any thread
 * waiting on stateLock. generatePageData turns label JSON into a bitmap page by rendering it with
 * JcImageSdkApi at the subclass's dots per mm. Subclasses supply the resolution, the widest page
 * and the crop.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the print tasks that print bitmaps through another maker's printer library instead of
 * the SDK's own protocol. Pages carry a Bitmap in {@link PrintPage#owner}.
 */
public abstract class BasePrintTask2 implements PrintTask {
    /**
     * Set by startJob. While it is null, errors still change printState but nothing is reported.
     */
    public PrintCallback callback;
    /**
     * 0 idle, 1 printing, 2 paused, 3 cancelled, 4 failed.
     */
    public volatile int printState = 0;
    /**
     * Guards drawing a page; cancelling notifies it so a waiting print loop re-checks its state.
     */
    public final Object stateLock = new Object();
    /**
     * 1 while a job may print, 0 once it is cancelled.
     */
    public int printQuantity = 0;
    /**
     * Bound to the main looper, so work posted through it runs on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The printer's label type, its gap type and its paper mode, as each task maps the SDK's paper type.
     */
    public int labelType;
    public int gapType = -1;
    public int paperMode;
    /**
     * Set once an error was reported for the job, so a following cancel is not reported as well.
     */
    public boolean errorReported = false;
    public boolean cancelled = false;

    /**
     * Wakes every thread waiting on {@link #stateLock}.
     */
    public void notifyStateLock() {
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
    }

    /**
     * Marks the job cancelled and wakes the print loop.
     *
     * @return true
     */
    public boolean cancelPrint() {
        // cancelled and printState are written before notifyAll, so a print loop woken from
        // stateLock finds the cancel when it re-checks.
        cancelled = true;
        printState = 3;
        notifyStateLock();
        return true;
    }

    @Override
    public void startJob(PrintCallback callback) {
        this.callback = callback;
        // Only the cancel flag is reset here; printState and errorReported keep the previous job's
        // values until something else changes them.
        cancelled = false;
    }

    /**
     * Fails the job and reports the code.
     */
    public void notifyError(int errorCode) {
        printState = 4;
        errorReported = true;
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

    /**
     * These printers print each page's own quantity, so the job total is not used.
     */
    @Override
    public void setTotalQuantityOfPrints(int quantity) {
    }

    /**
     * Label data: the image library renders the label with the job's parameters at this printer's
     * dots per mm (margins in mm become dots, as for the SDK's own printers), and the task's Bitmap
     * page builder makes the page of the turned page's size in mm.
     *
     * @return the page, or null after reporting 6656 (the label cannot be built)
     */
    @Override
    public Object generatePageData(String printData, String paramJson, int printerOrientation) {
        try {
            JSONObject param = new JSONObject(paramJson);
            JSONObject info = param.getJSONObject("printerImageProcessingInfo");
            // printMultiple is overwritten with this printer's dots per mm, so the render scale
            // always follows the printer, whatever the caller sent.
            info.put("printMultiple", getDotsPerMm());
            JSONArray margin = info.optJSONArray("margin");
            // Each margin in mm is replaced in place by its dot count, rounded up by mm2Pix, and a
            // missing margin array is skipped. Example at 8 dots per mm: 1.5 mm becomes 12 dots.
            for (int i = 0; margin != null && i < margin.length(); i++) {
                margin.put(i, mm2Pix(margin.getDouble(i)));
            }
            ImageParam imageParam = JcImageSdkApi.generatePrintData(printData, param.toString());
            if (imageParam != null && imageParam.data != null) {
                // The library has turned the label already: 90 and 270 swap the page's sides.
                boolean turned = info.optInt("orientation", 0) % 180 != 0;
                // Example: orientation 90 with width 50 and height 30 gives a page 30 wide and 50
                // high.
                float width = (float) info.getDouble(turned ? "height" : "width");
                float height = (float) info.getDouble(turned ? "width" : "height");
                return generatePageData(0, JCPrintApi.toBitmap(imageParam), width, height, 0, 0, 0, 0, 0);
            }
        } catch (JSONException e) {
            SdkLog.logException(BasePrintTask2.class.getSimpleName(), "generatePageData", e);
        }
        // Reached both when the JSON fails to parse and when the library returns no image, so
        // either case reports 6656 and returns null.
        if (callback != null) {
            callback.onError(6656);
        }
        return null;
    }

    /**
     * Builds the page's bitmap from four-byte pixels (alpha, red, green, blue).
     */
    @Override
    public Object generatePageData(int printerOrientation, byte[] data, int desWidthPix, int desHeightPix,
                                   int marginTop, int marginLeft, int marginBottom, int marginRight,
                                   int pageOrientation) {
        // Pixels past the end of data stay 0, which is fully transparent, so short data gives a
        // transparent tail instead of an exception. Example: the bytes FF 00 00 00 make
        // 0xFF000000, opaque black, the same order ImageDataUtil.toRgbaBytes writes.
        int[] pixels = new int[desWidthPix * desHeightPix];
        for (int i = 0; i < pixels.length && i * 4 + 3 < data.length; i++) {
            pixels[i] = (data[i * 4] & 0xFF) << 24 | (data[i * 4 + 1] & 0xFF) << 16
                    | (data[i * 4 + 2] & 0xFF) << 8 | (data[i * 4 + 3] & 0xFF);
        }
        return Bitmap.createBitmap(pixels, desWidthPix, desHeightPix, Bitmap.Config.ARGB_8888);
    }

    @Override
    public int mm2Pix(double mm) {
        double pix = mm * getDotsPerMm();
        // Rounds up any fractional part of at least 1e-10 and truncates smaller ones, so floating
        // error just above a whole number adds no dot. At 8 dots per mm, 2.54 mm is 20.32 and
        // becomes 21, while 2.5 mm is exactly 20.
        return (int) (pix - Math.floor(pix) >= 1e-10 ? (int) pix + 1 : pix);
    }

    @Override
    public int getPageIndex() {
        // Always 0, because this base keeps no page counter.
        return 0;
    }

    @Override
    public PrintPage getPagePrintTask() {
        return null;
    }

    /**
     * @return the crop of a page: top, left, bottom, right in dots
     */
    public abstract int[] computeImageCrop(int rotate, int width, int height, int paperHeight);

    /**
     * @return the widest page in dots
     */
    public abstract int getMaxWidth();

    /**
     * @return dots per millimetre
     */
    public abstract int getDotsPerMm();
}
