package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.exception.BarFunctionNoSupportException;

import java.io.IOException;

/**
 * Begins a page, sends its size and ends it. beginPage may reject an unsupported function.
 */
public interface PageSender {
    void beginPage() throws BarFunctionNoSupportException, IOException;

    void sendPageSize(int width, int height) throws IOException;

    void endPage() throws IOException;
}
