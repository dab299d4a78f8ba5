/*
 * Prints through the version-3 protocol at 8 dots per mm with a maximum width of 96, sharing a
 * single instance. computeImageCrop asks BitmapFileUtils for a trim with both sides as the cutting
 * position and crops that amount from the left and the right.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class BothSidesCuttingTask extends ProtocolV3PrintTask {
    public static BothSidesCuttingTask instance = null;

    public static BothSidesCuttingTask getInstance() {
        if (instance == null) {
            synchronized (BothSidesCuttingTask.class) {
                if (instance == null) {
                    instance = new BothSidesCuttingTask();
                }
            }
        }
        return instance;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }

    @Override
    public int getMaxWidth() {
        return 96;
    }

    @Override
    public int[] computeImageCrop(int labelType, int rotate, double width, double height) {
        int trim = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        // 两侧裁剪相同的宽度
        if(trim > 0){
            // For example, a trim of 10 gives {0, 10, 0, 10}. Zero or a negative trim gives no
            // crop at all.
            return new int[]{0, trim, 0, trim};
        }else{
            return new int[]{0, 0, 0, 0};
        }
    }

}
