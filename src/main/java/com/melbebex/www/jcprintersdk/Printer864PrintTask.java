/*
 * Print task on ColorPrintTask for an 864-dot-wide head at 11.81 dots per mm. It sets how images
 * are cropped and remaps four printer error codes before handleException.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Printer864PrintTask extends ColorPrintTask {

    public static volatile Printer864PrintTask instance;

    public static Printer864PrintTask getInstance() {
        if (instance == null) {
            synchronized (Printer864PrintTask.class) {
                if (instance == null) {
                    instance = new Printer864PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] computeImageCrop(int labelType, int rotate, double width, double height) {
        // Top and bottom crop is mm2Pix(1) only when labelType is 2, otherwise 0. The side crop
        // uses the page size truncated to whole dots.
        int cropLength = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (cropLength > 0) {
            return new int[]{mm2Pix(getMarginByType(labelType)), cropLength, mm2Pix(getMarginByType(labelType)), cropLength};
        } else {
            return new int[]{mm2Pix(getMarginByType(labelType)), 0, mm2Pix(getMarginByType(labelType)), 0};
        }
    }

    @Override
    public void handleError(JCPrinter.PrinterException e) {
        // The branches are exclusive, so 4352 becomes 3840 and stops there rather than going on to
        // 3072. 3584 becomes 3328 and 2560 becomes 5120.
        if (e.errorCode == 4352) {
            e.errorCode = 3840;
        } else if (e.errorCode == 3584) {
            e.errorCode = 3328;
        } else if (e.errorCode == 3840) {
            e.errorCode = 3072;
        } else if (e.errorCode == 2560) {
            e.errorCode = 5120;
        }
        handleException(e);
    }

    @Override
    public int getMaxWidth() {
        // 864 dots at 11.81 dots per mm is about 73.2 mm.
        return 864;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }

    public double getMarginByType(int labelType) {
        // Only type 2 gives a 1 mm margin, which computeImageCrop converts with mm2Pix for both
        // top and bottom.
        if (labelType == 2) {
            return 1;
        } else {
            return 0;
        }
    }
}
