package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * Print task with a fixed width of 640 that rejects labels smaller than the label type's margin.
 */
public class WidePrintTask extends ProtocolV3PrintTask {

    public static WidePrintTask instance;

    public static WidePrintTask getInstance() {

        if (instance == null) {
            synchronized (WidePrintTask.class) {
                if (instance == null) {
                    instance = new WidePrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * 获得打印区域
     */
    @Override
    public int[] computeImageCrop(int pageType, int direction, double labelWidth, double labelHeight) {
        int trimming = BitmapFileUtils.getTrimming(direction, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        double margin = getMarginByType(pageType);
        // At 90 or 270 degrees the width is checked instead of the height. A value below the margin
        // (1.0 for type 2, otherwise 0) throws 6145 or 6148.
        if (direction != 90 && direction != 270) {
            if (labelHeight < margin) {
                throw new JCPrinter.PrinterException(6145);
            }
        } else if (labelWidth < margin) {
            throw new JCPrinter.PrinterException(6148);
        }
        if (trimming > 0) {
            return new int[]{0, trimming, mm2Pix(getMarginByType(pageType)), trimming};
        }
        return new int[]{0, 0, mm2Pix(getMarginByType(pageType)), 0};
    }

    @Override
    public int getMaxWidth() {
        return 640;
    }

    public double getMarginByType(int pageType) {
        if (pageType == 2) {
            return 1.0;
        } else {
            return 0;
        }
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
