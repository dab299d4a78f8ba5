package com.melbebex.www.jcprintersdk;

import java.io.IOException;

/**
 * Byte and text pipe to a label printer that takes text command languages. BluetoothConnection
 * implements it over an SPP socket.
 */
public interface CallbackHandler {

    /**
     * Writes raw bytes.
     */
    void write(byte[] buffer) throws IOException;

    /**
     * Writes text in the connection's charset.
     */
    void write(String data) throws IOException;

    /**
     * Drops any input that is waiting.
     */
    void clearBuffer() throws IOException;

    /**
     * Reads until the text pattern arrives or the time limit passes.
     *
     * @return the length up to the end of the pattern, or 0
     */
    int readUntil(byte[] buffer, String pattern) throws IOException;
}
