/*
 * Tape print task created lazily by getInstance under a class lock. It works out image cropping
 * for a 576-dot head at 8 dots per mm and enforces a minimum tape length for each paper type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class TapePrinter extends PageDataPrintTask {

    public static TapePrinter instance;

    public static TapePrinter getInstance(){
        if (instance == null){
            synchronized (TapePrinter.class){
                if (instance == null){
                    instance = new TapePrinter();
                }
            }
        }
        return instance;
    }
    @Override
    public int[] computeImageCrop(int paperType, int orientation, double inWidth, double inHeight) {
        // The inputs are truncated to ints for trimming, but the minimum-length check below uses
        // the original doubles.
        int sourceWidth = (int) inWidth;
        int sourceHeight = (int) inHeight;
        int imageX = 0;
        int imageY = 0;
        int cropHeight = getMaxWidth();
        // cropHeight first holds the 576-dot head width that bounds the trimming; it is replaced
        // below.
        int cropWidth = BitmapFileUtils.getTrimming(orientation, sourceWidth, sourceHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, cropHeight);

        double minLength = getMinLength(paperType);
        // At 0 or 180 the height is checked (6145), at 90 or 270 the width (6148). With paper type
        // 2, a length of 5.5 throws; other types never throw, because their minimum is 0.
        if (orientation != 90 && orientation != 270) {
            if (inHeight < minLength) {
                throw new JCPrinter.PrinterException(6145);
            }
        } else {
            if (inWidth < minLength) {
                throw new JCPrinter.PrinterException(6148);
            }
        }
        cropHeight = mm2Pix(minLength);
        // Result order is crop height, image x, image y, crop width, with x and y always 0.
        return new int[]{cropHeight, imageX, imageY, cropWidth};

    }

    public double getMinLength(int paperType) {
        return paperType == 2 ? 6D : 0D;
    }

    @Override
    public int getMaxWidth() {
        return 576;
    }

    @Override
    public float getDotsPerMm() {
        // 576 dots at 8 dots per mm gives a 72 mm print width.
        return 8F;
    }
}
