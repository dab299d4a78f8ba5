package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 打印参数
 * 打印图片需要裁切
 */
public class PrinterSettings640 extends ColorPrintTask {
    public static PrinterSettings640 instance;

    /**
     * Get the singleton of the print parameters class
     * @return PrinterSettings640
     */
    public static PrinterSettings640 getInstance() {
        if (null == instance) {
            synchronized (PrinterSettings640.class) {
                if (null == instance) {
                    instance = new PrinterSettings640();
                }
            }
        }
        return instance;
    }

    //标签类型2时边距1mm，其余无边距
    public double getMarginByType(int labelType) {
        return labelType == 2 ? 1.0 : 0.0;
    }


    @Override
    public int[] computeImageCrop(int length, int direct, double copies, double maxNumber) {
        // x is worked out before the size check, but the size check can still throw before x is
        // used.
        int x = BitmapFileUtils.getTrimming(direct, (int)copies, (int)maxNumber,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getMaxWidth());

        // At 90 or 270 degrees copies is checked, otherwise maxNumber. Only label type 2 has a
        // non-zero margin, so for other types only a negative value throws. For example, type 2 at
        // 0 degrees with maxNumber 0.5 throws 6145.
        if (direct == 90 || direct == 270) {
            //横向纸检查宽度
            if (copies < getMarginByType(length)) {
                throw new JCPrinter.PrinterException(6148);
            }
        }else {
            if (maxNumber < getMarginByType(length)) {
                throw new JCPrinter.PrinterException(6145);
            }
        }

        if (x > 0) {

            // The third entry is the margin converted with mm2Pix, which is non-zero only for
            // label type 2.
            return new int[]{0, x, mm2Pix(getMarginByType(length)), x};
        } else {
            return new int[]{0, 0, mm2Pix(getMarginByType(length)), 0};
        }
    }

    @Override
    public int getMaxWidth() {
        return 640;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
