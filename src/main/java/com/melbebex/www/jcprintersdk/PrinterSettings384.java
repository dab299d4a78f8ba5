package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 打印参数
 * 最大宽度384点，每毫米8点，超宽时两侧裁切
 */
public class PrinterSettings384 extends ColorPrintTask {
    public static PrinterSettings384 instance;

    /**
     * Created on first call and then shared by every caller; the second null check inside the lock
     * stops two threads from each creating an instance.
     */
    public static PrinterSettings384 getInstance() {
        if (null == instance) {
            synchronized (PrinterSettings384.class) {
                if (null == instance) {
                    instance = new PrinterSettings384();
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
        int trim = BitmapFileUtils.getTrimming(rotate, (int)width, (int)height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getMaxWidth());

        if (trim > 0) {

            // The trim goes in the second and fourth entries. The third entry is the label-type
            // margin, so only label type 2 gets a non-zero margin.
            return new int[]{0, trim, mm2Pix(getMarginByType(labelType)), trim};
        } else {
            return new int[]{0, 0, mm2Pix(getMarginByType(labelType)), 0};
        }
    }

    @Override
    public int getMaxWidth() {
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
