/*
 * Gives the print size for a 192-dot-wide head at 8 dots per mm, that is 24 mm, through one lazily
 * created shared instance. computeImageCrop asks BitmapFileUtils for a both-sides trim measured
 * against getMaxWidth and turns it into a four-entry crop. The job itself is run by the inherited
 * ProtocolV3PrintTask code.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 打印参数
 * 最大宽度192点，每毫米8点，超宽时两侧裁切
 */
public class PrinterSettings192 extends ProtocolV3PrintTask {
    public static PrinterSettings192 instance;

    /**
     * Locks the class only while the instance is still null; later calls return it without
     * locking.
     */
    public static PrinterSettings192 getInstance() {
        if (null == instance) {
            synchronized (PrinterSettings192.class) {
                if (null == instance) {
                    instance = new PrinterSettings192();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] computeImageCrop(int labelType, int rotate, double width, double height) {
        int trim = BitmapFileUtils.getTrimming(rotate, (int)width, (int)height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getMaxWidth());

        if (trim > 0) {

            // The trim goes to the second and fourth entries. There is never a margin, so the third
            // entry is always 0.
            return new int[]{0, trim, 0, trim};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public int getMaxWidth() {
        return 192;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
