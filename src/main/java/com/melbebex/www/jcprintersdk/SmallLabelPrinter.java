/*
 * Narrow-label printer variant created lazily by getInstance under a class lock. It renumbers
 * error 4352 to 3840 before the inherited handling, and fixes the print area at 576 dots and 11.81
 * dots per mm.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;

public class SmallLabelPrinter extends NarrowLabelPrinter {
    public static SmallLabelPrinter instance;

    public static SmallLabelPrinter getInstance(){
        if (instance == null){
            synchronized (SmallLabelPrinter.class){
                if (instance == null){
                    instance = new SmallLabelPrinter();
                }
            }
        }
        return instance;
    }

    @Override
    public void handleError(JCPrinter.PrinterException e) {
        // 错误码 4352 按 3840 处理
        if (e.errorCode == 4352){
            e.errorCode = 3840;
        }
        handleException(e);
    }

    @Override
    public void sendPageInfo(PrintPage printPage) {
        // Delegates to the parent unchanged.
        super.sendPageInfo(printPage);
    }

    @Override
    public int getMaxWidth() {
        // Print width is 576 dots, with the dot pitch taken from getDotsPerMm.
        return 576;
    }

    @Override
    public float getDotsPerMm() {
        return  11.81f;
    }
}
