package com.melbebex.www.jcprintersdk.callback;

/**
 * Receives the Wi-Fi printers found by the UDP broadcast search.
 */
public interface ScanCallback {

    /**
     * A printer answered the search.
     *
     * @param printerName the name the printer reports
     * @param ipAddress   the address the answer came from
     * @param port        the port to connect to
     */
    void onScan(String printerName, String ipAddress, int port);

    /**
     * The search time is over.
     */
    void onScanFinish();
}
