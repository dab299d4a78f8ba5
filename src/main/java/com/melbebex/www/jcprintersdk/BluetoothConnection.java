/*
 * Keeps a serial-port-profile RFCOMM link to one Bluetooth device, found by its MAC, and offers it
 * through the CallbackHandler write, read and clear methods. The constructor looks up the device
 * from the MAC. connect must run before any write, read or clear, because those methods use the
 * streams that connect assigns, and close ends the link. Byte writes go out in 1024-byte chunks
 * with pauses, and string writes are encoded with charsetName. readUntil polls through readBytes
 * until a text pattern arrives or the time limit passes.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothConnection implements CallbackHandler {

    // root UUID for all SPP services
    public static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    public BluetoothAdapter adapter = null;
    public BluetoothDevice device = null;
    public BluetoothSocket socket = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * Charset name that write(String) uses to encode text. It is set only through setCharset.
     */
    public String charsetName = null;
    /**
     * Time limit of readUntil in milliseconds.
     */
    public int timeout = 90000;

    /**
     * Looks up the remote device through the adapter. No socket is opened until connect is called.
     */
    public BluetoothConnection(BluetoothAdapter adapter, String mac) {
        new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {// 状态改变的广播
                    // 得到蓝牙设备
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String name = device.getName();// 获取蓝牙设备的名字
                    // 绑定状态
                    int bondState = intent.getIntExtra(
                            BluetoothDevice.EXTRA_BOND_STATE, -1);
                    switch (bondState) {
                        case BluetoothDevice.BOND_BONDED:
                            try {
                                connect();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        };
        this.adapter = adapter;
        // getRemoteDevice rejects a malformed MAC with IllegalArgumentException, so a bad address
        // fails here at construction.
        this.device = adapter.getRemoteDevice(mac);
    }

    /**
     * A null buffer is ignored. The data is copied into buff first. Data over 1024 bytes goes in
     * chunks: for 2500 bytes, len / 1024 gives 2 full chunks, each sent after a 100 ms sleep, then
     * a 452-byte tail with no pause. Data of 1024 bytes or less is written in one call. Stream
     * failures are logged and rethrown.
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        if (buffer == null) {
            return;
        }
        long startWriteTime = System.currentTimeMillis();
        int startPosition = 0;
        int len = buffer.length;
        byte buff[] = new byte[len];
        Arrays.fill(buff, (byte) 0);
        System.arraycopy(buffer, 0, buff, 0, len);
        if (len > 1024) {
            byte[] chunk = new byte[1024];
            Arrays.fill(chunk, (byte) 0);
            int fullChunks = len / 1024;
            int remain = len % 1024;
            for (int i = 0; i < fullChunks; i++) {
                // startPosition stays 0, so chunk i holds bytes i*1024 through i*1024+1023.
                System.arraycopy(buff, (i * 1024) + startPosition, chunk, 0, 1024);
                try {
                    // An interrupt during the pause is swallowed, and the chunk is still written.
                    Thread.sleep(100);
                } catch (InterruptedException exception) {
                }
                try {
                    outputStream.write(chunk);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            if (remain != 0) {
                byte[] tail = new byte[remain];
                for (int i = 0; i < remain; i++) {
                    tail[i] = buff[(fullChunks * 1024) + i];
                }
                try {
                    outputStream.write(tail);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        } else {
            try {
                outputStream.write(buff);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Creates the socket for SPP_UUID and takes its streams, then connect() blocks until the link
     * is up. A failed connect throws IOException, but socket and streams stay assigned.
     */
    public void connect() throws IOException {
        socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        socket.connect();
    }

    /**
     * Any failure is rethrown as a bare IOException. The socket is closed first, which also
     * closes its streams.
     */
    public void close() throws IOException {
        try {
            socket.close();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            throw new IOException();
        }
    }

    public void setCharset(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * Never blocks. It returns 0 when available() reports nothing or the buffer is null; otherwise
     * it does one read, which may fill less than the buffer. readUntil relies on this to poll.
     */
    public int readBytes(byte[] buffer) throws IOException {
        int len;

        // check parameter
        if (buffer == null) {
            return 0;
        }

        // read bytes
        try {
            if (inputStream.available() > 0) {
                len = inputStream.read(buffer);
            } else {
                len = 0;
            }
        } catch (IOException e) {
            throw e;
        }
        return len;
    }

    @Override
    public void write(String data) throws IOException {
        if (data == null) {
            return;
        }

        // write string
        try {
            // After writing, the method sleeps one millisecond per five characters, at least 1 ms.
            // A 23-character string waits 4 ms; a 3-character string waits 1 ms. Any failure,
            // including an unknown charset name, becomes a bare IOException.
            outputStream.write(data.getBytes(charsetName));
            int size = data.length() / 5;
            long sleepTime = size == 0 ? 1 : size;
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ignored) {
            }

        } catch (Exception e) {
            throw new IOException();
        }
    }

    /**
     * Sets the time limit of readUntil; a negative value throws IllegalArgumentException.
     */
    public void setTimeout(int timeout) {
        checkNonNegative(timeout);
        this.timeout = timeout;
    }

    public void checkNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Drains what available() reports with one read and discards it. Bytes that arrive after that
     * call stay queued.
     */
    @Override
    public void clearBuffer() throws IOException {
        byte[] buffer;
        int size;
        size = inputStream.available();
        if (size > 0) {
            buffer = new byte[size];
            inputStream.read(buffer);
        }
    }

    /**
     * Gathers incoming text until pattern appears, then copies the bytes up to and including the
     * first match into buffer and returns their count. Anything after the match is dropped. It
     * returns 0 if time runs out or the count is not strictly below buffer.length: a 6-byte match
     * fits a 7-byte buffer but not a 6-byte one.
     */
    @Override
    public int readUntil(byte[] buffer, String pattern) throws IOException {
        String responseString = new String();
        // Each poll reads at most 10240 bytes.
        byte[] read = new byte[10240];
        int amount;
        int len = buffer.length;
        StringBuffer buf = new StringBuffer();
        // Polls for up to timeout ms (90 s unless setTimeout changed it), pausing 200 ms only after
        // non-empty reads; bytes are decoded with the default charset.
        long limitTime = System.currentTimeMillis() + timeout;
        long intervalTime = 200;

        // read bytes until receiving pattern or exceed time limit
        while (System.currentTimeMillis() < limitTime) {
            Arrays.fill(read, (byte) 0);
            amount = readBytes(read);
            if (amount <= 0) {
                continue;
            }
            buf.append(new String(read, 0, amount));
            responseString = buf.toString();
            if (responseString.indexOf(pattern) >= 0) {
                break;
            }
            SystemClock.sleep(intervalTime);
        }

        int position = responseString.indexOf(pattern);
        Arrays.fill(read, (byte) 0);
        // The text is encoded again with the default charset. length measures the prefix through
        // the match in that same encoding, so it matches the first length bytes of readTempByte.
        byte[] readTempByte = responseString.getBytes();
        if (position >= 0) {
            int length = responseString.substring(0, position + pattern.length()).getBytes().length;
            if (length < len) {
                for (int i = 0; i < length; i++) {
                    buffer[i] = readTempByte[i];
                }
                return length;
            }
        }
        return 0;
    }

}
