/*
 * Abstract link used by the SDK to talk to a printer over Bluetooth or Wi-Fi. connect opens the
 * socket and its two streams, and the stream getters hand those streams to the code that writes
 * and reads frames. disconnect closes them again, and isAvailable adds the transport check to the
 * connection state.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A link to a printer that speaks the SDK's own protocol: a Bluetooth socket or a Wi-Fi socket.
 * JCPrinter and the heartbeat exchange frames over its two streams.
 */
public abstract class PrinterConnection {

    /**
     * Opens the link.
     *
     * @return true when the socket and both streams are open
     */
    public abstract boolean connect();

    /**
     * Closes the streams and the socket.
     */
    public abstract void disconnect();

    /**
     * @return true while the socket is connected and both streams are set
     */
    public abstract boolean isConnected();

    /**
     * @return true when the transport is enabled and the link is alive
     */
    public abstract boolean isAvailable(Context context);

    /**
     * Only meaningful after connect has returned true, since isConnected ties the connection state
     * to both streams being set.
     */
    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();
}
