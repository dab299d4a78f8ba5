/*
 * Prints bitmaps through an LPAPI instance. generatePageData draws the caller's bitmap onto a
 * page-sized canvas in dots, rotates it and trims it; commitData stores the page and printBitmap
 * hands the bitmap to LPAPI, then resubmits the job in a loop until the page is done, printState
 * leaves 1, or the page is cleared. The loop waits on stateLock, and onPrintSuccess,
 * handleException and cancelPrint wake it after updating the shared printState, progressState,
 * needCommitNewData and printFinished fields, so they must run on a thread other than the one
 * blocked in printBitmap.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;

import com.syrovia.lpapi.LPAPI;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.UnitConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class DetongPrintTask extends BasePrintTask2 {
    public final LPAPI lpApi;

    /**
     * Cleared by both startJob overloads and set by onPrintSuccess; cancelPrint polls it to learn
     * that the current print callback has arrived.
     */
    public boolean printFinished = false;
    /**
     * Negative by default, so buildJobBundle leaves PRINT_DENSITY out until setPrintDensity stores
     * a value from 0 to 14.
     */
    public int printDensity = -100;
    public int dotsPerMm = 8;//逻辑像素 默认8
    /**
     * Its owner must be a Bitmap for printBitmap; cancelPrint sets it to null, which also ends the
     * print loop.
     */
    public PrintPage currentPage = null;
    /**
     * If it is still 1 after a wait in printBitmap, neither onPrintSuccess nor handleException
     * arrived within the timeout.
     */
    public int progressState = 0;//0:idle  1:wait for progress  2:progress success
    /**
     * True means the next loop pass calls commitJobWithParam again; it is cleared only after a
     * wait times out with no callback.
     */
    public boolean needCommitNewData = true;

    public DetongPrintTask(LPAPI lpApi) {
        this.lpApi = lpApi;
    }

    /**
     * Negative arguments are left out of the bundle; for example gapType -1 and density 7 give a
     * bundle holding only PRINT_DENSITY=7.
     */
    public final Bundle buildJobBundle(int gapType, int density) {
        Bundle bundle = new Bundle();
        if (gapType >= 0) {
            bundle.putInt("GAP_TYPE", gapType);
        }
        if (density >= 0) {
            bundle.putInt("PRINT_DENSITY", density);
        }
        return bundle;
    }


    @Override
    public void startJob(PrintCallback callback, InputStream mInputStream, OutputStream mOutputStream) {
        this.callback = callback;
        printFinished = false;
        printState = 1;
        errorReported = false;
    }

    @Override
    public boolean endJob(OutputStream mOutputStream, InputStream mInputStream, PrintCallback callback) {
        lpApi.endJob();
        printState = 0;
        return true;
    }

    @Override
    public boolean cancelPrint() {
        super.cancelPrint();
        boolean cancelOk = true;
        lpApi.cancel();
        printState = 0;
        currentPage = null;
        // 最多等待约1秒，直到当前打印回调结束
        for (int i = 0; i < 100; i++) {
            if (printFinished) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
            if (i == 99) {
                cancelOk = false;
                break;
            }
        }
        printState = 0;
        // notifyAll wakes printBitmap's wait so that its loop condition sees printState 0 and the
        // null page and exits.
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
        SdkLog.debug(DetongPrintTask.class.getSimpleName(), "cancelPrint", "end");
        return cancelOk;
    }

    @Override
    public void startJob(PrintCallback callback) {
        super.startJob(callback);
        printFinished = false;
        printState = 1;
        errorReported = false;
    }

    @Override
    public boolean cancelJob(OutputStream mOutputStream, InputStream mInputStream, PrintCallback callback) {
        return cancelPrint();
    }

    @Override
    public Object generatePageData(int rotateAngle, Bitmap bitmap, float pageWidth, float pageHeight, int printerOrientation, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        int pageWidthPx = mm2Pix(pageWidth);
        int pageHeightPx = mm2Pix(pageHeight);

        if (CommonDraw.marginError(rotateAngle, mm2Pix(marginTop), mm2Pix(marginLeft), mm2Pix(marginBottom), mm2Pix(marginRight), pageWidthPx, pageHeightPx)) {
            callback.onError(6144);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // The source is drawn at the origin of a canvas the size of the page, so any part beyond
        // the page is clipped and a smaller source leaves the rest transparent.
        Bitmap dstBitmap = Bitmap.createBitmap(mm2Pix(pageWidth), mm2Pix(pageHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Bitmap output;
        // For a 90-degree rotation the 320 x 240 page becomes 240 x 320 before trimming.
        if (rotateAngle != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotateAngle);
            output = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight(), matrix, true);
        } else {
            output = dstBitmap;
        }
        // Trimming takes the rotation, the page size and the margins in dots, and uses the
        // right-side cutting position and the fixed maximum label width.
        return BitmapFileUtils.getTrimmingData(rotateAngle, mm2Pix(pageWidth), mm2Pix(pageHeight), output, mm2Pix(marginTop), mm2Pix(marginLeft), mm2Pix(marginBottom),
                mm2Pix(marginRight), BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50, getDotsPerMm(), BitmapFileUtils.CUTTING_POSITION_RIGHT);
    }

    @Override
    public void commitData(PrintPage printTask, String deviceExtraData, String extraData) {
        currentPage = printTask;
        printBitmap();
    }

    /**
     * Order is top, left, bottom, right; only the left entry is computed.
     */
    @Override
    public int[] computeImageCrop(int rotate, int width, int height, int paperHeight) {
        int trim = BitmapFileUtils.getTrimming(rotate, width, height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        return new int[]{0, trim, 0, 0};
    }

    @Override
    public int getDotsPerMm() {
        return dotsPerMm;
    }

    @Override
    public int getMaxWidth() {
        // Treats deviceWidth as millimetres: a width of 48 at 8 dots/mm gives 384 dots.
        return lpApi.getPrinterInfo().deviceWidth * dotsPerMm;
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds up any fractional dot: 25.1 mm at 8 dots/mm is 200.8 and gives 201, while 25 mm
        // gives exactly 200. The 1e-10 tolerance keeps a value only slightly above a whole number
        // from being bumped up.
        double px = mm * getDotsPerMm();
        if (px - Math.floor(px) < 1e-10) {
            return (int) px;
        } else {
            return (int) px + 1;
        }
    }

    /**
     * Paper types 1, 2 and 3 map to gap types 2, 3 and 0; any other value returns -3 and leaves
     * gapType unchanged.
     */
    public int setGapType(int paperType) {
        int gapType;
        switch (paperType) {
            case 1:
                gapType = 2;
                break;
            case 2:
                gapType = 3;
                break;
            case 3:
                gapType = 0;
                break;
            default:
                return -3;
        }
        this.gapType = gapType;
        return 0;
    }

    public void setDotsPerMm(int dotsPerMm) {
        this.dotsPerMm = dotsPerMm;
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public PrintPage getPagePrintTask() {
        return currentPage;
    }

    public int setPrintDensity(int density) {
        // Shifts the value down by one and clamps it to 0..14: 1 gives 0, 15 gives 14, 20 gives 14
        // and 0 gives 0. It always returns 0.
        printDensity = Math.max(Math.min(density - 1, 14), 0);
        return 0;
    }

    public final void printBitmap() {
        Bitmap bitmap = (Bitmap) currentPage.owner;
        // Each size is converted with pix2mm, and the int cast truncates it toward zero.
        int width = (int) UnitConversionUtil.pix2mm(bitmap.getWidth(), getDotsPerMm());
        int height = (int) UnitConversionUtil.pix2mm(bitmap.getHeight(), getDotsPerMm());
        // On a negative size, reports 1540 and returns without starting an LPAPI job.
        if (width < 0 || height < 0) {
            notifyError(1540);
            return;
        }
        lpApi.startJob(width, height, 0);
        lpApi.drawBitmap(bitmap, 0, 0, width, height);
        needCommitNewData = true;
        // 每次提交后等待打印回调，超时未回调则不再重复提交数据
        while (currentPage != null && !currentPage.isDone() && printState == 1) {
            SdkLog.debug(DetongPrintTask.class.getSimpleName(), "printPage", "begin");
            synchronized (stateLock) {
                // The loop checks printState again under the lock and leaves when it is 2.
                if (printState == 2) {
                    stateLock.notify();
                    break;
                }
                // Set to 1 before waiting so that a callback arriving during the wait shows up as
                // a change from 1.
                progressState = 1;
                if (needCommitNewData) {
                    Bundle bundle = buildJobBundle(gapType, printDensity);
                    lpApi.commitJobWithParam(bundle);
                }
                SdkLog.debug(DetongPrintTask.class.getSimpleName(), "printPage", "wait for progress  needCommitNewData:" + needCommitNewData);
                try {
                    // Waits up to 30 seconds; onPrintSuccess, handleException and cancelPrint each
                    // notify this lock.
                    stateLock.wait(30 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // On timeout the next pass waits again without recommitting; only a callback sets
                // needCommitNewData back to true.
                if (progressState == 1) {
                    needCommitNewData = false;
                }
            }
            SdkLog.debug(DetongPrintTask.class.getSimpleName(), "printPage", "end");
        }
        SdkLog.debug(DetongPrintTask.class.getSimpleName(), "printPage", "exit print loop");
    }

    public void onPrintSuccess() {
        SdkLog.info("DetongPrintTask", "onPrintSuccess", "onPrintSuccess");
        printFinished = true;
        progressState = 2;
        needCommitNewData = true;
        if (currentPage != null) {
            // consumeOne runs before onProgress reads getPageIndex and getPrinted from the same
            // page.
            currentPage.consumeOne();
            // Reads the field once into a local, so the null check and the call use the same
            // reference.
            PrintCallback callback = this.callback;
            if (callback != null) {
                SdkLog.info("DetongPrintTask", "onPrintSuccess", "detong print task onProgress " + currentPage.toString());
                callback.onProgress(currentPage.getPageIndex(), currentPage.getPrinted(), new HashMap<String, Object>());
            }
        }
        synchronized (stateLock) {
            SdkLog.info("DetongPrintTask", "onPrintSuccess", "notify");
            // Wakes the waiting loop, which then checks isDone and printState again.
            stateLock.notify();
        }
    }

    public void handleException(Object errorCode) {
        needCommitNewData = true;
        progressState = 0;
        // The state is set and the print loop woken before the callback check, so the loop stops
        // even when no callback is registered.
        printState = 4;
        synchronized (stateLock) {
            stateLock.notify();
        }
        if (callback == null) return;
        String errorInfo = errorCode.toString();
        SdkLog.info("DetongPrintTask", "handleException", "on errorInfo " + errorInfo);
        int code;
        // The mapping has two steps: the printer's error string becomes a local code, which the
        // next switch turns into an SDK error. For example "No_Paper" becomes 9 and is reported as
        // 514.
        switch (errorInfo) {
            case "IsRotating":
                code = 1;
                break;
            case "VolTooLow":
                code = 2;
                break;
            case "VolTooHigh":
                code = 3;
                break;
            case "TphNotFound":
                code = 4;
                break;
            case "TphTooHot":
                code = 5;
                break;
            case "TphTooCold":
                code = 6;
                break;
            case "TphOpened":
                code = 7;
                break;
            case "CoverOpened":
                code = 8;
                break;
            case "No_Paper":
                code = 9;
                break;
            case "No_Ribbon":
                code = 10;
                break;
            case "Unmatched_Ribbon":
                code = 11;
                break;
            case "Usedup_Ribbon":
                code = 12;
                break;
            // Usedup_Ribbon and Usedup_Ribbon2 both end up as 3842.
            case "Usedup_Ribbon2":
                code = 13;
                break;
            case "Timeout":
                code = 15;
                break;
            // Cancelled is reported as 1280 only if no error has been reported in this job.
            case "Cancelled":
                code = 14;
                break;
            // "Other" (16) and any unlisted string (-1) both fall to the default and are reported
            // as 65280.
            case "Other":
                code = 16;
                break;
            case "IsPrinting":
                code = 0;
                break;
            default:
                code = -1;
                break;
        }
        switch (code) {
            case 0:
                reportError(2307);
                break;
            case 1:
                reportError(2305);
                break;
            case 2:
                reportError(770);
                break;
            case 3:
                reportError(1026);
                break;
            case 4:
                reportError(2562);
                break;
            case 5:
                reportError(1794);
                break;
            case 6:
                reportError(2818);
                break;
            case 7:
                reportError(3074);
                break;
            case 8:
                reportError(256);
                break;
            case 9:
                reportError(514);
                break;
            case 10:
                reportError(3330);
                break;
            case 11:
                reportError(3584);
                break;
            case 12:
            case 13:
                reportError(3842);
                break;
            case 14:
                SdkLog.debug(DetongPrintTask.class.getSimpleName(), "handleException", "user cancel");
                if (!errorReported) {
                    reportError(1280);
                }
                break;
            case 15:
                reportError(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                break;
            default:
                reportError(65280);
                break;
        }
        // Set after any error, so a later Cancelled in the same job stays silent until a startJob
        // overload clears the flag.
        errorReported = true;
    }

    public final void reportError(int errorCode) {
        PrintCallback callback = this.callback;
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

}
