/*
 * Variant of D11PrintTask for a printer with a 192-dot print width. Its page-size command carries
 * height and width but no copy count. Its crop comes from BitmapFileUtils.getTrimming.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class CompactPrintTask extends D11PrintTask {
    /**
     * Its own shared instance, apart from D11PrintTask's.
     */
    public static CompactPrintTask instance;

    /**
     * Creates the shared CompactPrintTask on the first call.
     */
    public static D11PrintTask getInstance() {
        if (instance == null) {
            synchronized (CompactPrintTask.class) {
                if (instance == null) {
                    instance = new CompactPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageHeight(PageData data) {
        // Any nonzero reply fails the page with PrinterException 5642.
        final int result = DataSend.sendPageSize(data.height, data.width, outputStream, inputStream, callback);
        if (result != 0) {
            // 失败
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] computeImageCrop(int pageType, int angle, double width, double height) {
        // The trim value fills slots 1 and 3 of the crop array. A trim of 0 or less gives four
        // zeros.
        int printAreaHeight = BitmapFileUtils.getTrimming(angle, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (printAreaHeight > 0) {
            return new int[]{0, printAreaHeight, 0, printAreaHeight};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public int getMaxWidth() {
        return 192;
    }
}
