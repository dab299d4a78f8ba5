package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/**
 * Print job listener. The SDK's print job manager passes one to each task, and the caller of a
 * print job passes one to the SDK.
 */
public interface PrintCallback {
    /**
     * The page queue has room for more pages.
     *
     * @param pageIndex index of the next page the queue expects
     * @param queue     how many pages the queue takes
     */
    void onBufferFree(int pageIndex, int queue);

    /**
     * A print error that ends the job.
     *
     * @param code error code
     */
    void onError(int code);

    /**
     * A print error with the printer state it happened in.
     *
     * @param code  error code
     * @param state print state
     */
    void onError(int code, int state);

    /**
     * A copy was printed.
     *
     * @param pageIndex index of the page
     * @param printed   copies of that page printed so far
     * @param extra     extra values of the printed copy (e.g. "rfid", "carbonUsed", "time")
     */
    void onProgress(int pageIndex, int printed, HashMap<String, Object> extra);

    /**
     * The job was cancelled or ended.
     *
     * @param ok whether the printer accepted it
     */
    void onCancelJob(boolean ok);
}
