/*
 * Computes the crop for a cutter printer. A top margin follows from the cutter version, and a
 * right trim comes from the 576-dot maximum width. A page shorter than the margin, measured along
 * the axis that depends on rotation, raises an error before any crop is returned.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 打印机打印任务工作者类
 */
public class MarginPrintTask extends ProtocolV3PrintTask {
    public static MarginPrintTask instance = null;

    public static MarginPrintTask getInstance() {
        if (instance == null) {
            synchronized (MarginPrintTask.class) {
                if (instance == null) {
                    instance = new MarginPrintTask();
                }
            }
        }
        return instance;
    }
    /**
     * 获取切纸边距
     *
     * @param cuttingNumber 切纸边距版本
     * @return 切纸边距(MM)
     */
    public double getCuttingMargin(int cuttingNumber) {
        // Only cutter version 2 has a margin, 6 mm; every other version gives 0, so there is no
        // top crop.
        if (cuttingNumber == 2) {
            return 6.0;
        }
        return 0.0;
    }


    /**
     * @param cuttingNumber  切纸刀版本
     * @param rotationAngle  旋转角度
     * @param pageWidth      页宽(像素)
     * @param pageLength     页高(像素)
     * @return 剪切区域
     */
    @Override
    public int[] computeImageCrop(int cuttingNumber, int rotationAngle, double pageWidth, double pageLength) {
        int rightTrim = BitmapFileUtils.getTrimming(rotationAngle, (int) pageWidth, (int) pageLength, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        double cuttingMargin = getCuttingMargin(cuttingNumber);
        // At 90 or 270 degrees the page width is checked against the margin, raising 6148.
        // Otherwise the page length is checked, raising 6145. With cutter 2, either must be at
        // least 6.
        if (rotationAngle == 90 || rotationAngle == 270) {
            if (pageWidth < cuttingMargin) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (pageLength < cuttingMargin) {
                throw new JCPrinter.PrinterException(6145);
            }
        }
        int top = mm2Pix(cuttingMargin);
        return new int[]{top, 0, 0, rightTrim};
    }

    @Override
    public int getMaxWidth() {
        return 576;
    }

    @Override
    public float getDotsPerMm() {
        return 8.0f;
    }
}
