/*
 * Opens a TCP connection to a printer over Wi-Fi and exposes its streams. The socket is static and
 * shared by all instances, while each instance keeps its own stream fields, so connect,
 * isConnected and disconnect all act on that one socket. The streams are null until connect
 * succeeds, and disconnect closes them and the socket and resets all three to null.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class WifiSocketConnection extends PrinterConnection {
    public static final String TAG = "f";
    /**
     * The Host.
     */
    public final String host;
    /**
     * The Port.
     */
    public final int port;
    /**
     * The Timeout.
     */
    public final int timeout;

    /**
     * Instantiates a new printer_wifi connection.
     *
     * @param host the ip address of the printer_wifi
     * @param port the port of the printer_wifi
     */
    public WifiSocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
        // Connect timeout in milliseconds, used only by connect.
        this.timeout =  8000;
    }


    public static Socket sharedSocket;
    public OutputStream outputStream;
    public InputStream inputStream;

    @Override
    public boolean isAvailable(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) return false;
        return manager.isWifiEnabled() && isConnected();
    }

    @Override
    public boolean connect() {
        SdkLog.info(TAG,"createSocket","创建socket");
        // An open, connected shared socket makes connect return false without setting this
        // instance's streams.
        if(sharedSocket!=null && !sharedSocket.isClosed() && sharedSocket.isConnected()
        ) {
            return false;
        }
        sharedSocket = new Socket();
        try {
            // bind(null) takes an ephemeral local port, and TCP_NODELAY sends small command
            // packets without Nagle's delay.
            sharedSocket.bind(null);
            sharedSocket.setTcpNoDelay(true);
            sharedSocket.connect(new InetSocketAddress(host, port),timeout);
            if(!sharedSocket.isConnected()) {
                return false;
            }
            inputStream = sharedSocket.getInputStream();
            outputStream = sharedSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // disconnect nulls the streams, so the check below returns false.
            disconnect();
        }
        if(outputStream == null || inputStream == null) {
            return false;
        }
        return true;

    }
    @Override
    public boolean isConnected() {
        if(sharedSocket==null || !sharedSocket.isConnected() || outputStream==null || inputStream==null)
            return false;
        try {
            // getKeepAlive throws SocketException once the socket is closed, which turns a closed
            // socket into false.
            sharedSocket.getKeepAlive();
            return true;
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void disconnect() {
        SdkLog.info(TAG,"closeSocket","销毁socket");
        try {
            // Closing goes output, input, then socket; an IOException from one close skips the
            // later ones.
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (sharedSocket != null){
                sharedSocket.close();
                sharedSocket = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Gets input stream.
     *
     * @return the input stream
     */
    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Gets output stream.
     *
     * @return the output stream
     */
    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    public Socket getSocket(){return sharedSocket;}
}
