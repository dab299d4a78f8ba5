/*
 * Holds one RFCOMM socket and its two streams for a fixed MAC address and exposes them through the
 * PrinterConnection contract. connect resolves the device from the default adapter, opens the
 * socket, and only then takes the streams. disconnect closes the streams before the socket and
 * clears all three fields, so the same object can connect again. isConnected requires the socket
 * and both streams, and that is also what connect returns.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Classic Bluetooth link to a printer: a Serial Port Profile RFCOMM socket to one MAC address.
 */
public class BluetoothSocketConnection extends PrinterConnection {
    public static final String TAG = "BluetoothSocketConnection";

    public final String macAddress;
    public BluetoothDevice device;
    public BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;

    public BluetoothSocketConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Opens an RFCOMM socket to the SPP service; unlike BluetoothConnection.connect(), the socket
     * is the secure kind and the streams are taken after connecting. A failure closes what was
     * opened and returns false.
     */
    @Override
    public boolean connect() {
        SdkLog.info(TAG, "connect", "创建socket");
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A device without Bluetooth has no default adapter; this returns false without
            // touching the socket fields.
            if (adapter == null) {
                return false;
            }
            device = adapter.getRemoteDevice(macAddress);
            socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);
            // Blocks until the link is made or fails with IOException. getRemoteDevice throws
            // IllegalArgumentException for a malformed address, and both cases end in the catch
            // below.
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException | IllegalArgumentException e) {
            SdkLog.logException(TAG, "connect", e);
            // Releases whatever was opened before the failure, for example a socket that was
            // created but never connected.
            disconnect();
            return false;
        }
        return isConnected();
    }

    @Override
    public void disconnect() {
        SdkLog.info(TAG, "disconnect", "销毁socket");
        // Each close is tried on its own, so a failing stream does not leave the socket open.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The fields are cleared even when a close failed, so isConnected reads false after any
        // disconnect.
        outputStream = null;
        inputStream = null;
        socket = null;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected() && inputStream != null && outputStream != null;
    }

    /**
     * Bluetooth is enabled and the socket is alive.
     */
    @Override
    public boolean isAvailable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both conditions are needed: the adapter must be on as well as the socket being open.
        return adapter != null && adapter.isEnabled() && isConnected();
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }
}
