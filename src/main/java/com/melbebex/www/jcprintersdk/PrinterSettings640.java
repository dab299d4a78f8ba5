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
    public int[] computeImageCrop(int labelType, int rotate, double width, double height) {
        // The trim is worked out before the size check, but the size check can still throw before
        // it is used.
        int trim = BitmapFileUtils.getTrimming(rotate, (int)width, (int)height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getMaxWidth());

        // At 90 or 270 degrees the width is checked, otherwise the height. Only label type 2 has a
        // non-zero margin, so for other types only a negative value throws. For example, type 2 at
        // 0 degrees with height 0.5 throws 6145.
        if (rotate == 90 || rotate == 270) {
            //横向纸检查宽度
            if (width < getMarginByType(labelType)) {
                throw new JCPrinter.PrinterException(6148);
            }
        }else {
            if (height < getMarginByType(labelType)) {
                throw new JCPrinter.PrinterException(6145);
            }
        }

        if (trim > 0) {

            // The third entry is the margin converted with mm2Pix, which is non-zero only for
            // label type 2.
            return new int[]{0, trim, mm2Pix(getMarginByType(labelType)), trim};
        } else {
            return new int[]{0, 0, mm2Pix(getMarginByType(labelType)), 0};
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
