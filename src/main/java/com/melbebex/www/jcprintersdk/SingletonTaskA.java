package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * Task with a fixed width of 384 and 8 dots per mm; sending is inherited from ProtocolV3PrintTask.
 */
public class SingletonTaskA extends ProtocolV3PrintTask {


    public static SingletonTaskA instance;

    public static SingletonTaskA getInstance() {
        if (instance == null) {
            synchronized (SingletonTaskA.class) {
                if (instance == null) {
                    instance = new SingletonTaskA();
                }
            }
        }
        return instance;
    }

    @Override
    public int getMaxWidth() {
        return 384;
    }

    @Override
    public int[] computeImageCrop(int pageType, int direction, double labelWidth, double labelHeight) {
        // Area is {0, trimming, mm2Pix(margin), trimming}. A trimming of 0 or less gives zero side
        // crops, and the margin is 1.0 only for type 2.
        int trimming = BitmapFileUtils.getTrimming(direction, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming > 0) {
            return new int[]{0, trimming, mm2Pix(getMarginByType(pageType)), trimming};
        }
        return new int[]{0, 0, mm2Pix(getMarginByType(pageType)), 0};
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
