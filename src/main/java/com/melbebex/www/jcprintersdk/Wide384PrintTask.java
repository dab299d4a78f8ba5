/*
 * Provides one shared page-data task for a 384-dot print width at 8 dots per mm. The page width it
 * sends is capped at 384. Its crop removes equal side trims, plus an element 2 taken from mode: 1
 * mm for mode 2, otherwise none.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 最大打印宽度为384像素点的打印逻辑
 */
public class Wide384PrintTask extends PageDataPrintTask {
    public static Wide384PrintTask instance;

    public static Wide384PrintTask getInstance() {
        if (instance == null) {
            synchronized (Wide384PrintTask.class) {
                if (instance == null) {
                    instance = new Wide384PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageHeight(PageData pageData) {
        int pageHeight = pageData.height;
        int pageWidth = pageData.width;
        // A page 500 dots wide is reported as 384, while the height is sent unchanged.
        pageWidth = Math.min(384, pageWidth);

        int result = DataSend.sendPageSize(pageHeight, pageWidth, outputStream, inputStream, callback);
        if (result != 0) {
            throw new JCPrinter.PrinterException(0x160A);
        }
    }

    @Override
    public int[] computeImageCrop(int mode, int angle, double width, double height) {
        int trim = BitmapFileUtils.getTrimming(angle, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trim > 0) {
            // Element 2 is mm2Pix of mmFromMode, so mode 2 converts 1.0 mm and every other mode
            // converts 0. Elements 1 and 3 carry the side trim when it is positive.
            return new int[]{0, trim, mm2Pix(mmFromMode(mode)), trim};
        } else {
            return new int[]{0, 0, mm2Pix(mmFromMode(mode)), 0};
        }
    }

    public double mmFromMode(int mode) {
        // Only mode 2 gives a non-zero length.
        if (mode == 2) {
            return 1.0;
        } else {
            return 0;
        }
    }

    @Override
    public int getMaxWidth() {
        return 384;//最大打印宽度
    }

    @Override
    public float getDotsPerMm() {
        return 8.0f;//每毫米点数
    }
}
