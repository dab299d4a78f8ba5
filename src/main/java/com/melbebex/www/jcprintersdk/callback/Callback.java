package com.melbebex.www.jcprintersdk.callback;

/**
 * Connection events of the printer SDK. JCPrinter, the heartbeat and the vendor drivers report
 * through it; it must not be null.
 */
public interface Callback {

    /**
     * The printer is connected and ready.
     *
     * @param address     the Bluetooth MAC address or the Wi-Fi IP address
     * @param connectMode 0 for Bluetooth, 1 for Wi-Fi
     */
    void onConnectSuccess(String address, int connectMode);

    /**
     * The link to the printer was closed or lost.
     */
    void onDisConnect();

    /**
     * The printer answered the connect request with a firmware error; the connection still stands.
     */
    void onFirmErrors();
}
