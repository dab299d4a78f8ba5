/*
 * Prints one bitmap page through a zpBluetoothPrinter, one copy per pass of a loop. startJob
 * stores the callback and sets printQuantity to 1. commitData stores the page and runs printPages
 * on the calling thread. That loop draws the bitmap until the page is done, pendingPage is cleared
 * or printQuantity stops being 1, and posts a progress callback to the main handler after each
 * copy. cancelJob sets printQuantity to 0 under stateLock, which stops the loop at its next check.
 * setLabelType maps paper types to the label type that drawBitmap and computeImageCrop read.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * 简单实现位图打印
 */
public class BitmapPrintJob extends BasePrintTask2 {

    /**
     * The printer receives every drawBitmap call from printPages.
     */
    public final zpBluetoothPrinter printer;

    public BitmapPrintJob(zpBluetoothPrinter printer) {
        this.printer = printer;
    }


    @Override
    public boolean endJob(final OutputStream outputStream, final InputStream inputStream, final PrintCallback callback) {
        return true;
    }


    /**
     * Written by commitData and cleared by cancelJob. printPages reads it without a lock on each
     * pass.
     */
    public PrintPage pendingPage;


    @Override
    public int getPageIndex() {
        // Always 0, whatever page is pending.
        return 0;
    }


    @Override
    public PrintPage getPagePrintTask() {
        return pendingPage;
    }

    @Override
    public boolean cancelJob(final OutputStream outputStream, final InputStream inputStream,
                             final PrintCallback callback) {
        // The notify wakes the 10 ms wait in printPages early, so the loop reaches its
        // printQuantity check sooner.
        synchronized (stateLock) {
            printQuantity = 0;
            super.notifyStateLock();
        }
        // Clearing the page makes the loop's first check return on its next pass.
        pendingPage = null;
        return true;
    }

    @Override
    public void commitData(PrintPage page, String printerName, String printerFirmware) {
        // printPages runs synchronously, so this call blocks until all copies are drawn or the job
        // is cancelled.
        pendingPage = page;
        printPages();
    }

    private void printPages() {
        // The page is taken once: cancelJob may set pendingPage to null at any time, also before
        // the posted progress runs on the main thread.
        final PrintPage page = pendingPage;
        // The page must be non-null and its owner must be a Bitmap. Otherwise this line throws
        // before anything is drawn.
        Bitmap bitmap = (Bitmap) page.owner;
        for (; ; ) {
            if (pendingPage == null) return;
            if (page.isDone()) return;
            // Only the value 1 set by startJob keeps the loop going. The 0 set by cancelJob, or
            // any other value, ends it.
            if (printQuantity != 1) return;

            SdkLog.debug(BitmapPrintJob.class.getSimpleName(), "printPage", "drawBitmap begin");
            synchronized (stateLock) {
                SdkLog.debug(BitmapPrintJob.class.getSimpleName(), "printPage", "bitmap width:" + bitmap.getWidth()
                        + " ,height: " + bitmap.getHeight() + "labelType:" + labelType);
                // Drawing inside stateLock means cancelJob's synchronized block waits until the
                // current copy has been handed to the printer.
                printer.drawBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, labelType);
                // The cast applies to page.scale alone, so the pause is the truncated scale times
                // 32 ms. For example, a scale of 3 gives 96 ms.
                SystemClock.sleep((int) page.scale*(3*10+2));
                try {
                    // wait releases stateLock for up to 10 ms, giving cancelJob a chance to take
                    // it. An interrupt only restores the thread's flag and the loop carries on.
                    stateLock.wait(10L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
            SdkLog.debug(BitmapPrintJob.class.getSimpleName(), "printPage", "drawBitmap end");
            // Counting the copy after the lock is released moves the page toward isDone, which
            // ends the loop.
            page.consumeOne();

            // 页打印完成，在UI线程中通知界面刷新
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The captured page is used, so a progress post that runs after cancellation
                    // still reports correctly.
                    callback.onProgress(page.getPageIndex(), page.getPrinted(), new HashMap<String, Object>());
                }
            });

        }
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds up to whole dots. 10.1 mm becomes 80.8, then 81. An exact 10 mm stays at 80.
        // Fractions below 1e-10 are truncated, so floating-point noise does not add a dot.
        double pix = mm * getDotsPerMm();
        if (pix - Math.floor(pix) >= 1e-10) {
            pix = (int) pix + 1;
        }
        return (int) pix;
    }

    @Override
    public Object generatePageData(int rotate, Bitmap bitmap, float itemWidth, float itemHeight, int printerOrientation,
                                   int marginTop, int marginLeft, int marginBottom, int marginRight) {
        if (null == bitmap) {
            return null;
        }
        // 纸张大小
        Bitmap paperBmp = Bitmap.createBitmap(mm2Pix(itemWidth), mm2Pix(itemHeight), Bitmap.Config.ARGB_8888);
        Canvas paperCanvas = new Canvas(paperBmp);
        paperCanvas.drawBitmap(bitmap, 0, 0, null);

        if (rotate != 0) {
            Matrix matrix = new Matrix();
            // Rotating through createBitmap with a matrix produces a new bitmap sized to the
            // rotated bounds, so width and height swap at 90 and 270.
            matrix.setRotate(rotate);
            paperBmp = Bitmap.createBitmap(paperBmp, 0, 0, paperBmp.getWidth(),
                    paperBmp.getHeight(), matrix, true);
        }

        // The unrotated paper size is passed along with the rotated bitmap. The margins are
        // treated as millimetres and converted here.
        return BitmapFileUtils.getTrimmingData(rotate, mm2Pix(itemWidth), mm2Pix(itemHeight), paperBmp,
                mm2Pix(marginTop), mm2Pix(marginLeft), mm2Pix(marginBottom), mm2Pix(marginRight),
                BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50, getDotsPerMm(), BitmapFileUtils.CUTTING_POSITION_RIGHT);
    }

    @Override
    public void startJob(PrintCallback newCallback, InputStream inputStream, OutputStream outputStream) {
        callback = newCallback;
        // 1 is the only quantity the print loop accepts, so each job prints while the page still
        // has copies left.
        printQuantity = 1;
    }

    @Override
    public int getDotsPerMm() {
        // 203DPI打印头
        return 8;
    }

    @Override
    public int getMaxWidth() {
        // 74mm 打印宽度
        return 74 * getDotsPerMm();
    }

    @Override
    public int[] computeImageCrop(int rotate, int width, int height, int paperHeight) {
        int trim = BitmapFileUtils.getTrimming(rotate, width, height, BitmapFileUtils.CUTTING_POSITION_RIGHT,
                getMaxWidth());
        // The first slot is the integer of getLabelOffsetMm: 40 when labelType is 5, otherwise 0.
        // The trim goes in the last slot, and paperHeight is not read.
        return new int[]{(int) getLabelOffsetMm(labelType), 0, 0, trim};
    }

    public double getLabelOffsetMm(int labelType) {
        if (labelType == 5) {
            return 40;
        }
        return 0;
    }

    // 将纸张类型映射为打印机的标签类型
    public int setLabelType(int labelType) {
        switch (labelType) {
            case 1:
                this.labelType = 1;
                break;
            case 2:
                this.labelType = 5;
                break;
            case 3:
                this.labelType = 0;
                break;
            case 4:
                this.labelType = 4;
                break;
            default: {
                this.labelType = -3;
                return -3;
            }
        }
        return 0;
    }

}
