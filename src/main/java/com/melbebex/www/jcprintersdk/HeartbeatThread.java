/*
 * Background thread that watches a printer connection and calls the callback's onDisConnect when
 * the link drops or replies stop. run picks one of two loops. listenSocketConnection sends a
 * connect request every two seconds and treats an all-zero reply or a PrinterException as a
 * disconnect. sendHeartBeat sends requestData, scans each reply for frames framed by requestData's
 * first two and last two bytes, and hands recognised frames to DataCheck parsers. Both loops run
 * only while running is true, so setRunning(true) must come before start, and both skip their
 * exchange while PrinterSwitch is disabled.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.util.Arrays;

public class HeartbeatThread extends Thread {

    public PrinterConnection connection;
    public Callback callback;
    public byte[] requestData;
    public int printerType;
    /**
     * Marked volatile so a setRunning call from another thread is seen by the loop. The loops also
     * clear it themselves whenever they report a disconnect.
     */
    public volatile boolean running;
    /**
     * Counts consecutive heartbeat polls without a valid frame. A valid frame resets it to 0, and
     * a non-empty but unrecognised reply sets it back to 1.
     */
    public int failCount = 0;
    public int version;

    /**
     * Stores the arguments. running stays false until setRunning(true) is called.
     */
    public HeartbeatThread(PrinterConnection connection, Callback callback, byte[] requestData, int printerType, int connectMode, int version) {
        this.callback = callback;
        this.connection = connection;
        this.requestData = requestData;
        this.printerType = printerType;
        this.version = version;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public final void listenSocketConnection() throws InterruptedException {
        while (running) {

            if (!PrinterSwitch.getInstance().isEnabled()) {
                continue;
            }

            if (!connection.isConnected()) {
                running = false;
                SdkLog.info("HeartbeatThread", "sendHeartBeat", "回调onDisConnect");
                callback.onDisConnect();
                break;
            }
            try {
                byte[] reply = DataSend.getConnectData(connection.getOutputStream(), connection.getInputStream());
                // A reply made only of zero bytes counts as no answer from the printer. An empty
                // array counts too, since the loop then never clears the flag.
                boolean noResponse = true;
                for (byte b : reply) {
                    if (b != 0) {
                        noResponse = false;
                        break;
                    }
                }
                if (noResponse) {
                    running = false;
                    SdkLog.debug(HeartbeatThread.class.getSimpleName(), "listenSocketConnection", "onDisConnect for no response");
                    callback.onDisConnect();
                }
            } catch (JCPrinter.PrinterException e) {
                // A disconnect is reported only when a callback is set. Otherwise running stays
                // true and polling goes on.
                if (callback != null) {
                    running = false;
                    SdkLog.debug(HeartbeatThread.class.getSimpleName(), "listenSocketConnection", "onDisConnect for exception");
                    callback.onDisConnect();
                }
            }
            sleep(2000);
        }
    }


    @Override
    public void run() {
        // If the connection is already down, nothing runs and the thread ends without calling
        // onDisConnect.
        if (connection.isConnected()) {
            createHeartBeatSocket(callback);
        }
    }

    public final void createHeartBeatSocket(Callback callback) {
        try {
            // Version 3 and above always use the heartbeat loop. Below that, printer types 256,
            // 257, 258, 260 and 262 use the connect-request loop and every other type uses the
            // heartbeat loop.
            if (version >= 3) {
                sendHeartBeat(callback);
            } else if (printerType == 256
                    || printerType == 260
                    || printerType == 262
                    || printerType == 257
                    || printerType == 258) {
                listenSocketConnection();
            } else {
                sendHeartBeat(callback);
            }
            // Reached when a loop ends because running was cleared, either by setRunning(false) or
            // after the loop itself reported a disconnect. No callback is made on this path.
            running = false;
        } catch (IOException | InterruptedException e) {
            // An IOException or an interrupt during a sleep ends the thread with one onDisConnect
            // call, as does any other exception below.
            running = false;
            SdkLog.info("HeartbeatThread", "sendHeartBeat", "回调onDisConnect");
            callback.onDisConnect();
        } catch (Exception e) {
            running = false;
            SdkLog.info("HeartbeatThread", "createHeartBeatSocket:", "exception:" + e.getMessage());
            callback.onDisConnect();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public final void sendHeartBeat(Callback callback) throws IOException, InterruptedException {
        while (running) {
            if (PrinterSwitch.getInstance().isEnabled()) {
                if (!connection.isConnected()) {
                    running = false;
                    SdkLog.info("HeartbeatThread", "sendHeartBeat", "回调onDisConnect");
                    callback.onDisConnect();
                    break;
                } else {
                    // emptyResponse is the 40-zero-byte value that marks no reply. commandBeat,
                    // also zeroed, is handed to DataSend alongside requestData.
                    byte[] emptyResponse = new byte[40];
                    byte[] commandBeat = new byte[40];
                    byte[] cutData = DataSend.repeatRequestAndTimeoutProcessingForHeart(connection.getOutputStream(), connection.getInputStream(), commandBeat, requestData);
                    int readLength = cutData.length;
                    // A reply equal to 40 zero bytes is treated as empty, so the frame scan below
                    // is skipped.
                    if (Arrays.equals(cutData, emptyResponse)) {
                        readLength = 0;
                    }
                    // 循环查询是否合法的包头、包尾
                    boolean validFrame = false;
                    // Each offset i is tried as a frame start. Byte i+3 is read as the payload
                    // length and the frame ends at i+3+length+3; for example, i=0 with length 4
                    // gives endIndex 10. The scan stops once the length byte or the computed end
                    // falls outside the reply.
                    for (int i = 0; i < readLength; i++) {
                        if (i + 3 >= readLength) {
                            break;
                        }
                        int endIndex = i + 3 + cutData[i + 3] + 3;
                        if (endIndex >= readLength) {
                            break;
                        }
                        // Scanning continues after a match, so a reply holding several frames has
                        // each one dispatched.
                        if (requestData[0] == cutData[i] && requestData[1] == cutData[i + 1]
                                && requestData[requestData.length - 1] == cutData[endIndex]
                                && requestData[requestData.length - 2] == cutData[endIndex - 1]) {
                            // Byte i+2 selects the handler. 0xdd goes to parsePrinterAdvancedData
                            // with the frame offset, 0xd9 goes to parsePrinterAdvancedDataV4 with
                            // the whole reply, and 0xc4 only clears the shared lastFreeOrBusy
                            // field. Any other value still counts as a valid frame.
                            failCount = 0;
                            validFrame = true;
                            // 心跳包应答
                            if (cutData[i + 2] == (byte) 0xdd) {
                                DataCheck.parsePrinterAdvancedData(printerType, i, cutData, callback);
                            } else if (cutData[i + 2] == (byte) 0xc4) {
                                HeartStatus heartStatus = PrinterConstants.heartStatus;
                                if (heartStatus.lastFreeOrBusy != 0) {
                                    heartStatus.lastFreeOrBusy = 0;
                                }
                            } else if (cutData[i + 2] == (byte) 0xd9) {
                                DataCheck.parsePrinterAdvancedDataV4(cutData, callback);
                            }
                        }
                    }
                    // With no valid frame, the loss count rises by one per poll and is checked
                    // before the increment. Starting from 0, the sixth empty poll in a row reports
                    // the disconnect.
                    if (!validFrame) {
                        // A non-empty reply with any nonzero byte resets the loss count and waits
                        // an extra two seconds, so that poll cannot trigger the disconnect.
                        if (!Arrays.equals(cutData, emptyResponse)) {
                            for (byte b : cutData) {
                                if (b != 0) {
                                    failCount = 0;
                                    try {
                                        sleep(2000);
                                    } catch (InterruptedException e) {
                                        // Restoring the interrupt flag makes the sleep at the end
                                        // of the loop throw InterruptedException, which
                                        // createHeartBeatSocket turns into onDisConnect.
                                        Thread.currentThread().interrupt();
                                    }
                                    break;
                                }
                            }
                        }
                        // 心跳丢失计数
                        if (failCount == 5) {
                            running = false;
                            SdkLog.info("HeartbeatThread", "sendHeartBeat", "SDK-功能测试-心跳断开");
                            this.callback.onDisConnect();
                        }
                        failCount++;
                    }
                }
            }
            sleep(2000);
        }
    }

}
