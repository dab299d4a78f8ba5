/*
 * Singleton print task that sends the buffer clear only from firmware 3.0 up and turns certain
 * clear results into exceptions in verifyPrinter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class HighVersionPrinter extends PrintTaskB16 {
    public static HighVersionPrinter instance = null;
    /**
     * Set to 1 once a job has been ended.
     */
    public int jobEnded = 0;

    public static HighVersionPrinter getInstance() {
        if (instance == null) {
            synchronized (HighVersionPrinter.class) {
                if (instance == null) instance = new HighVersionPrinter();
            }
        }
        return instance;
    }

    /**
     * Versions of 3.0 and above send the clear instruction; below that 0 comes back without
     * sending, so "2.9" gives 0. parseDouble throws on a null or non-numeric version.
     */
    @Override
    public int allowPrintClear(String printerSoftwareVersion, OutputStream mOutputStream, InputStream inputStream, PrintCallback callback) {
        return (Double.parseDouble(printerSoftwareVersion) >= 3.0) ? DataSend.allowPrintClearInstructionSend(mOutputStream, inputStream, callback) : 0;
    }

    @Override
    public boolean endJob(OutputStream os, InputStream is, PrintCallback callback) {
        // jobEnded is set to 1 before the parent ends the job.
        jobEnded = 1;
        return super.endJob(os, is, callback);
    }

    @Override
    public void verifyPrinter() {
        // Only -3 and -1 throw, carrying that code; 0, -2 and other results pass.
        int result = allowPrintClear(softwareVersion, outputStream, inputStream, callback);
        if (result == -3 || result == -1) {
            throw new JCPrinter.PrinterException(result);
        }
    }
}
