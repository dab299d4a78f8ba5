/*
 * Provides one shared colour print task for a 128-dot print width at 11.81 dots per mm. Its crop
 * trims only the left and right sides, and it reports error 0x1100 under a different code.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 窄标签打印机，最大打印宽度为128像素点
 */
public class NarrowLabelPrinter extends ColorPrintTask {
    public static NarrowLabelPrinter instance;

    public static NarrowLabelPrinter getInstance() {
        if (instance == null) {
            synchronized (NarrowLabelPrinter.class) {
                if (instance == null) {
                    instance = new NarrowLabelPrinter();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageInfo(PrintPage page) {
        super.sendPageInfo(page);
    }

    @Override
    public void handleError(JCPrinter.PrinterException e) {
        // Only 0x1100 is rewritten, to 0xf00. Every other code goes to handleException unchanged.
        if (e.errorCode == 0x1100) {
            e.errorCode = 0xf00;
        }
        super.handleException(e);
    }

    @Override
    public int[] computeImageCrop(int labelType, int rotate, double width, double height) {
        // The trim is computed with both-sides cutting against the 128-dot width. A positive trim
        // is removed equally from left and right, top and bottom stay 0, and labelType is not
        // read.
        int trim = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trim > 0) {
            return new int[]{0, trim, 0, trim};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public int getMaxWidth() {
        return 128;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }
}
