package com.melbebex.www.jcprintersdk.printerInterface;

import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.PrintPage;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A print task: turns label data into pages and sends them to the printer over a stream pair.
 * Each printer driver creates one.
 */
public interface PrintTask {
    /**
     * Keeps the streams and the callback for a new job and resets the print state.
     */
    void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream);

    /**
     * Sends the start command on the streams kept by {@link #startJob(PrintCallback, InputStream, OutputStream)}.
     */
    void startJob(PrintCallback callback);

    /**
     * Cancels the job.
     *
     * @return whether the printer accepted the cancel
     */
    boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);

    /**
     * Ends the job.
     *
     * @return whether the printer accepted the end
     */
    boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);

    /**
     * Prints a page.
     *
     * @param page            the page, its data in {@link PrintPage#owner}
     * @param softwareVersion the printer's software version
     * @param hardwareVersion the printer's hardware version
     */
    void commitData(PrintPage page, String softwareVersion, String hardwareVersion);

    /**
     * Builds page data from label data and its print parameters (JSON).
     *
     * @return the page data, or null on error (reported through the callback)
     */
    Object generatePageData(String printData, String paramJson, int printerOrientation);

    /**
     * Builds page data from a bitmap.
     */
    Object generatePageData(int rotation, Bitmap bitmap, float paperWidth, float paperHeight,
                            int printerOrientation, int marginTop, int marginLeft, int marginBottom,
                            int marginRight);

    /**
     * Builds page data from four-byte pixels.
     */
    Object generatePageData(int printerOrientation, byte[] data, int desWidthPix, int desHeightPix,
                            int marginTop, int marginLeft, int marginBottom, int marginRight,
                            int pageOrientation);

    /**
     * @return pixels for the millimetres given
     */
    int mm2Pix(double mm);

    /**
     * @return the index of the page being printed
     */
    int getPageIndex();

    /**
     * @return the page being printed
     */
    PrintPage getPagePrintTask();

    /**
     * Sets the number of copies of the whole job.
     */
    void setTotalQuantityOfPrints(int quantity);
}
