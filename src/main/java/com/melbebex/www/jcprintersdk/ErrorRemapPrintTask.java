/*
 * Print task that keeps BothSidesCuttingTask's page sending and only changes one printer error
 * code before it is reported. getInstance lazily creates one shared instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;

public class ErrorRemapPrintTask extends BothSidesCuttingTask {

    public static ErrorRemapPrintTask instance;

    public static ErrorRemapPrintTask getInstance() {
        if (instance == null) {
            synchronized (ErrorRemapPrintTask.class) {
                if (instance == null) {
                    instance = new ErrorRemapPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageInfo(PrintPage currentPage) {
        super.sendPageInfo(currentPage);
    }

    @Override
    public void handleError(JCPrinter.PrinterException e) {
        // Code 4352 is rewritten to 3840 in the same exception object. Every other code reaches
        // handleException unchanged.
        if (e.errorCode == 4352) {
            e.errorCode = 3840;
        }
        super.handleException(e);
    }

}
