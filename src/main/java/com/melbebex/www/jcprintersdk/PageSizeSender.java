/*
 * Sends a page's width, height, copy count and slice flag to the printer through one shared,
 * lazily created instance. The write runs under DataSend.sendDataLock, and any nonzero result from
 * the send raises printer error 5642.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

public class PageSizeSender extends BarcodePrintTask {


    public static PageSizeSender instance;

    /**
     * Checks instance once outside and once inside the class lock, so threads that race on the
     * first call end up with a single shared object.
     */
    public static PageSizeSender getInstance() {
        if (instance == null) {
            synchronized (PageSizeSender.class) {
                if (instance == null) {
                    instance = new PageSizeSender();
                }
            }
        }
        return instance;
    }




    @Override
    public void sendPageSize(PrintPage task) {
        PageData page = (PageData) task.owner;
        int count;
        // A page at least maxPacket wide is always sent with a count of 1. Narrower pages carry the
        // task's remaining count.
        if (page.width >= maxPacket) {
            count = 1;
        } else {
            count = task.remain;
        }
        synchronized (DataSend.sendDataLock) {
            if(DataSend.sendPageSize(page.width, page.height, count, 0, page.sliceEnabled,
                outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }


}
