package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.exception.BarFunctionNoSupportException;

import java.io.IOException;

/**
 * Initialises the printer for a job, prints a quantity of labels and cancels all jobs. initialize
 * may reject an unsupported function.
 */
public interface PageSender {
    void initialize() throws BarFunctionNoSupportException, IOException;

    void print(int pageQty, int interval) throws IOException;

    void cancel() throws IOException;
}
