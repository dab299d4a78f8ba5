/*
 * Every request in this class goes through exchange, reached via query (retries while nothing
 * arrives) and command (turns the reply into a result code). Getters hand back the raw reply
 * bytes. The numeric getters and the setters map the reply through DataCheck to 0, -1, -2, -3 (or
 * -4 for the label setter). Page-level print commands pass stopOnCancel so that setting sCancelJob
 * cuts their wait short. writeData and readData move bulk page data outside the request/reply
 * pattern, and writeData takes the same lock so its bytes never fall between another thread's
 * request and reply.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.PrinterFrame;
import com.melbebex.www.jcprintersdk.SdkLog;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Sends commands of the SDK's printer protocol and reads their replies.
 * <p>
 * Every exchange holds {@link #sendDataLock}: it writes one frame, then reads until a frame of
 * the reply type (command type + 0x10), a generic status frame (type 0x00) or an error frame that
 * the current task does not ignore has arrived, or until the timeout. Everything read, including
 * frames the printer sent on its own, is handed back to the caller.
 */
public class DataSend {

    private static final String TAG = "DataSend";

    /** Reply wait of one exchange, in milliseconds. */
    static final int TIMEOUT = 3000;

    /** Reply wait of one heartbeat, in milliseconds. */
    static final int HEART_TIMEOUT = 1000;

    /** Heartbeat attempts before the heartbeat counts as unanswered. */
    static final int HEART_TRIES = 3;

    /** Type of the generic status replies (failed, busy, unsupported). */
    static final int STATUS_TYPE = 0x00;

    /** Type of the idle answer a printer may give to a heartbeat. */
    static final int IDLE_TYPE = 0xC4;

    /** No request/reply exchanges interleave: each one holds this monitor. */
    public static final Object sendDataLock = new Object();

    /**
     * Set on cancel and cleared when a job starts. While it is set, page-level exchanges stop
     * waiting for their replies.
     */
    public static volatile boolean sCancelJob = false;

    private DataSend() {
    }

    // ---- Exchange ----

    /**
     * Writes {@code frame} and reads the reply. Bytes already waiting before the write are kept
     * at the head of the result, but only bytes read after the write can end the wait.
     *
     * @param timeoutMs    how long to wait for the reply
     * @param altType      a further reply type that ends the wait, or -1
     * @param stopOnCancel whether {@link #sCancelJob} ends the wait
     * @return everything read, possibly empty
     */
    static byte[] exchange(OutputStream os, InputStream is, byte[] frame, int timeoutMs,
                           int altType, boolean stopOnCancel) throws IOException {
        // The lock is held through the write and the whole wait. A second caller therefore blocks
        // for up to the first caller's full timeout.
        synchronized (sendDataLock) {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // Bytes already waiting are drained first so they cannot be taken for this request's
            // reply; from marks where the post-write bytes begin.
            readAvailable(is, received);
            int from = received.size();
            os.write(frame);
            os.flush();
            // The reply type is the command type plus 0x10, kept in 0 to 255 even though frame[2]
            // is a signed byte. For example, a command type of 0x20 expects reply type 0x30, and
            // (byte) 0xF5 gives (-11 + 16) & 0xFF = 0x05.
            int replyType = (frame[2] + 0x10) & 0xFF;
            // The deadline is fixed from before the write completes. A timeout of 0 or less skips
            // the loop and returns only the pre-write bytes.
            long end = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < end) {
                // When data arrives, the sleep and the cancel check are skipped, so a steady
                // stream keeps being read until a complete reply or the deadline.
                if (readAvailable(is, received) > 0) {
                    byte[] bytes = received.toByteArray();
                    if (DataCheck.isReplyComplete(bytes, from, replyType, altType)) {
                        break;
                    }
                    continue;
                }
                // Cancellation is checked only in rounds where nothing new arrived.
                if (stopOnCancel && sCancelJob) {
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller can still see it; the bytes
                    // gathered so far are returned.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Reaching the deadline is not an error: partial or unrelated bytes are returned as
            // they are.
            return received.toByteArray();
        }
    }

    /**
     * {@link #exchange} with up to {@code tries} attempts while nothing arrives. An IOException
     * is logged and gives an empty result.
     */
    static byte[] query(OutputStream os, InputStream is, byte[] frame, int tries, boolean stopOnCancel) {
        byte[] reply = new byte[0];
        try {
            // Retries happen only while the result is completely empty. Stale bytes drained before
            // the write also make it non-empty, and so they stop further tries.
            for (int i = 0; i < tries && reply.length == 0; i++) {
                reply = exchange(os, is, frame, TIMEOUT, -1, stopOnCancel);
            }
        } catch (IOException | RuntimeException e) {
            SdkLog.error(TAG, "query", "exchange failed: " + e.getMessage());
        }
        return reply;
    }

    /**
     * Reads only what available() reports, so the call never waits for more data. End of stream
     * (read returns -1) counts as 0 bytes, and exchange then keeps polling until its deadline.
     */
    private static int readAvailable(InputStream is, ByteArrayOutputStream out) throws IOException {
        int n = is.available();
        if (n <= 0) {
            return 0;
        }
        byte[] buf = new byte[n];
        int read = is.read(buf, 0, n);
        if (read > 0) {
            out.write(buf, 0, read);
        }
        return Math.max(read, 0);
    }

    /**
     * Each int keeps only its low byte. Callers split 16-bit values themselves with >> 8, for
     * example 600 = 0x0258 sent as 02 58.
     */
    private static byte[] frame(byte type, int... values) {
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            payload[i] = (byte) values[i];
        }
        return DataGenerator.buildFrame(type, payload);
    }

    /**
     * Sends a command whose reply is [01] when accepted and returns the result code.
     */
    private static int command(byte[] frame, OutputStream os, InputStream is, int refused, boolean stopOnCancel) {
        // A single try only. The refused argument is the code returned when the printer declines,
        // which lets the label setter report -4 instead of -1.
        return DataCheck.replyCode(query(os, is, frame, 1, stopOnCancel), frame[2], refused);
    }

    // ---- Connection ----

    /**
     * Sends the connect request and returns the raw reply; 8 zero bytes mean no reply.
     */
    public static byte[] getConnectData(OutputStream os, InputStream is) {
        // With one try, a silent printer costs one full TIMEOUT wait.
        byte[] reply = query(os, is, PrinterConstants.CONNECT_COMMAND, 1, false);
        // Eight zero bytes replace an empty reply, so callers never receive a zero-length array
        // here.
        return reply.length == 0 ? new byte[8] : reply;
    }

    /**
     * Sends the connect request; 0 when the printer answers it, -1 otherwise.
     */
    public static int printerConnectInstructionSend(OutputStream os, InputStream is, Callback callback, boolean flag) {
        byte[] reply = getConnectData(os, is);
        // The result depends only on whether a frame belonging to the connect command can be found
        // in what was read.
        return DataCheck.parseContainHeadData(reply, PrinterConstants.CONNECT_COMMAND) != null ? 0 : -1;
    }

    public static byte[] printerTypeGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        // Up to two tries of TIMEOUT each, so a silent printer blocks the caller for about 6
        // seconds before an empty array comes back.
        return query(os, is, cmd, 2, false);
    }

    /**
     * Requests the status block (55 55 B5); 80 zero bytes when nothing came.
     */
    public static byte[] getPrinterStatusData(OutputStream os, InputStream is) {
        byte[] reply = query(os, is, PrinterConstants.STATUS_DATA_COMMAND, 2, false);
        // Only an empty reply is replaced by the 80 zero bytes. A short non-empty reply is
        // returned unchanged and may be shorter than 80.
        return reply.length == 0 ? new byte[80] : reply;
    }

    public static byte[] getPrinterConfigData(OutputStream os, InputStream is) {
        return query(os, is, PrinterConstants.CONFIG_DATA_COMMAND, 2, false);
    }

    /**
     * The label gap height in dots, or null when the printer gives none.
     */
    public static int[] getPrinterChinkHeight(OutputStream os, InputStream is) {
        byte[] reply = query(os, is, PrinterConstants.CHINK_HEIGHT_COMMAND, 1, false);
        byte[] payload = DataCheck.payload(DataCheck.parseContainHeadData(reply, PrinterConstants.CHINK_HEIGHT_COMMAND));
        if (payload == null || payload.length < 2) {
            return null;
        }
        // The first two payload bytes are read as a big-endian value. For example, 01 2C gives 256
        // + 44 = 300 dots.
        return new int[]{((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF)};
    }

    /**
     * Sends the heartbeat {@code request} up to three times while nothing arrives and copies the
     * reply into {@code buffer}, which stays all zero when nothing came.
     */
    public static byte[] repeatRequestAndTimeoutProcessingForHeart(OutputStream os, InputStream is, byte[] buffer, byte[] request) {
        byte[] reply = new byte[0];
        try {
            // Each try waits only HEART_TIMEOUT, and an idle frame (type 0xC4) also ends the wait.
            // Three silent tries therefore take about 3 seconds in all.
            for (int i = 0; i < HEART_TRIES && reply.length == 0; i++) {
                reply = exchange(os, is, request, HEART_TIMEOUT, IDLE_TYPE, false);
            }
        } catch (IOException | RuntimeException e) {
            SdkLog.error(TAG, "repeatRequestAndTimeoutProcessingForHeart", "heartbeat failed: " + e.getMessage());
        }
        // The buffer is cleared first so bytes from an earlier heartbeat cannot remain. A reply
        // longer than the buffer is cut to the buffer's length.
        Arrays.fill(buffer, (byte) 0);
        System.arraycopy(reply, 0, buffer, 0, Math.min(reply.length, buffer.length));
        return buffer;
    }

    // ---- Information getters: the raw reply, empty when nothing came ----

    public static byte[] printerHardWareVersionGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        // Like the other raw getters, this sends the caller's cmd unchanged with up to two tries.
        return query(os, is, cmd, 2, false);
    }

    public static byte[] printerSoftWareVersionGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        return query(os, is, cmd, 2, false);
    }

    public static byte[] getPrinterBluetoothAddress(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        return query(os, is, cmd, 2, false);
    }

    public static byte[] printerAreaGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        return query(os, is, cmd, 2, false);
    }

    public static byte[] printerAutoShutDownTimeGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        return query(os, is, cmd, 2, false);
    }

    public static byte[] printerElectricityGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        return query(os, is, cmd, 2, false);
    }

    public static byte[] printerLanguageGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        return query(os, is, cmd, 2, false);
    }

    public static byte[] printerSnGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, Callback callback, boolean flag) {
        return query(os, is, cmd, 2, false);
    }

    /**
     * The density; -1 for no or a bad reply, -2 busy, -3 unsupported.
     */
    public static int printerDensityGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        // The command frame is passed along so DataCheck can match the reply against this
        // command's type.
        return DataCheck.replyValue(query(os, is, cmd, 2, false), cmd);
    }

    /**
     * The label type; -1 for no or a bad reply, -2 busy, -3 unsupported.
     */
    public static int printerLabelGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        return DataCheck.replyValue(query(os, is, cmd, 2, false), cmd);
    }

    /**
     * The print speed; -1 for no or a bad reply, -2 busy, -3 unsupported.
     */
    public static int printerSpeedGetterInstructionSend(OutputStream os, InputStream is, byte[] cmd, int replyLen, Callback callback, boolean flag) {
        return DataCheck.replyValue(query(os, is, cmd, 2, false), cmd);
    }

    public static byte[] getPrinterInformation(OutputStream os, InputStream is, Callback callback, boolean flag) {
        return query(os, is, PrinterConstants.PRINTER_INFORMATION_COMMAND, 2, false);
    }

    public static byte[] getPrinterRfidSuccessTimes(OutputStream os, InputStream is, Callback callback, boolean flag) {
        return query(os, is, PrinterConstants.RFID_SUCCESS_TIMES_COMMAND, 2, false);
    }

    public static byte[] printerRFIDInfoGetterInstructionSend(OutputStream os, InputStream is, Callback callback, boolean flag) {
        return query(os, is, PrinterConstants.RFID_INFO_COMMAND, 2, false);
    }

    public static byte[] printerRFID2InfoGetterInstructionSend(OutputStream os, InputStream is, Callback callback, boolean flag) {
        return query(os, is, PrinterConstants.RFID2_INFO_COMMAND, 2, false);
    }

    public static byte[] printerPrintingHistorySend(OutputStream os, InputStream is, Callback callback, boolean flag) {
        return query(os, is, PrinterConstants.PRINTING_HISTORY_COMMAND, 2, false);
    }

    public static byte[] getBluetoothVoiceSend(OutputStream os, InputStream is) {
        return query(os, is, PrinterConstants.BLUETOOTH_VOICE_GET, 2, false);
    }

    public static byte[] getDeviceVoiceSend(OutputStream os, InputStream is) {
        return query(os, is, PrinterConstants.DEVICE_VOICE_GET, 2, false);
    }

    public static byte[] getConfigurationWifi(OutputStream os, InputStream is) {
        return query(os, is, PrinterConstants.WIFI_CONFIG_COMMAND, 2, false);
    }

    /**
     * 0 when the printer is free, -2 when busy, -1 when it does not answer.
     */
    public static int queryPrinterIsBusyInstructionSend(OutputStream os, InputStream is, Callback callback, boolean flag) {
        byte[] reply = query(os, is, PrinterConstants.BUSY_QUERY_COMMAND, 2, false);
        // The busy frame is looked for anywhere in the bytes read, before any payload is parsed,
        // so a busy notice wins over a normal reply read in the same exchange.
        if (DataCheck.isContainData(reply, PrinterConstants.BUSY_RESPONSE)) {
            return -2;
        }
        byte[] payload = DataCheck.payload(DataCheck.parseContainHeadData(reply, PrinterConstants.BUSY_QUERY_COMMAND));
        if (payload == null || payload.length < 1) {
            return -1;
        }
        // Any non-zero first payload byte counts as busy. A missing or empty reply was already
        // turned into -1 above.
        return payload[0] == 0 ? 0 : -2;
    }

    // ---- Setters: 0 ok, -1 refused or no reply, -2 busy, -3 unsupported ----

    public static int printerDensitySetterInstructionSend(int density, OutputStream os, InputStream is, Callback callback, boolean flag) {
        // Setters send a one-byte payload; values above 255 keep only their low byte.
        return command(frame(PrinterConstants.DENSITY_SET, density), os, is, -1, false);
    }

    /**
     * As the other setters, and -4 when the printer refuses the label type.
     */
    public static int printerLabelSetterInstructionSend(int labelType, OutputStream os, InputStream is, Callback callback, boolean flag) {
        // -4 replaces -1 as the refused result, so callers can tell a rejected label type from a
        // missing reply.
        return command(frame(PrinterConstants.LABEL_TYPE_SET, labelType), os, is, -4, false);
    }

    public static int printerLabelPositioningCalibrationSetterInstructionSend(int value, OutputStream os, InputStream is, Callback callback, boolean flag) {
        return command(frame(PrinterConstants.POSITIONING_CALIBRATION_SET, value), os, is, -1, false);
    }

    public static int printerLanguageSetterInstructionSend(int language, OutputStream os, InputStream is, Callback callback, boolean flag) {
        return command(frame(PrinterConstants.LANGUAGE_SET, language), os, is, -1, false);
    }

    public static int printerSpeedSetterInstructionSend(int speed, OutputStream os, InputStream is, Callback callback, boolean flag) {
        return command(frame(PrinterConstants.SPEED_SET, speed), os, is, -1, false);
    }

    public static int printerAutoShutDownTimeSetterInstructionSend(int time, OutputStream os, InputStream is, Callback callback, boolean flag) {
        return command(frame(PrinterConstants.AUTO_SHUTDOWN_TIME_SET, time), os, is, -1, false);
    }

    public static int printerResetSetterInstructionSend(OutputStream os, InputStream is, Callback callback, boolean flag) {
        return command(frame(PrinterConstants.RESET_SET, 0x01), os, is, -1, false);
    }

    public static int printerAntiSetterSend(int level, OutputStream os, InputStream is, Callback callback) {
        return command(frame(PrinterConstants.ANTI_LEVEL_SET, level), os, is, -1, false);
    }

    public static int setLabelMaterial(int material, OutputStream os, InputStream is, Callback callback, boolean flag) {
        return command(frame(PrinterConstants.LABEL_MATERIAL_SET, material), os, is, -1, false);
    }

    public static int setPrintMode(int printMode, OutputStream os, InputStream is, Callback callback) {
        return command(frame(PrinterConstants.PRINT_MODE_SET, printMode), os, is, -1, false);
    }

    public static int setBluetoothVoiceSend(int state, OutputStream os, InputStream is) {
        return command(frame(PrinterConstants.BLUETOOTH_VOICE_SET, state), os, is, -1, false);
    }

    public static int setDeviceVoiceSend(int state, OutputStream os, InputStream is) {
        return command(frame(PrinterConstants.DEVICE_VOICE_SET, state), os, is, -1, false);
    }

    /**
     * Sends the Wi-Fi name and password as [nameLen name pwdLen pwd] (UTF-8); true when the
     * printer accepts them.
     */
    public static boolean printerSetterWifiNameAndWifiPasswordSend(OutputStream os, InputStream is, String ssid, String password) {
        // A null name or password is sent as a zero-length field.
        byte[] name = (ssid == null ? "" : ssid).getBytes(StandardCharsets.UTF_8);
        byte[] pwd = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
        // The whole payload must fit the frame's one-byte length. For example, a 200-byte name and
        // a 60-byte password give 262, so false is returned and nothing is sent.
        if (name.length + pwd.length + 2 > 255) {
            return false;
        }
        byte[] payload = new byte[name.length + pwd.length + 2];
        // Layout example: name "ab" and password "xyz" give 02 61 62 03 78 79 7A, which is 7
        // bytes.
        payload[0] = (byte) name.length;
        System.arraycopy(name, 0, payload, 1, name.length);
        payload[name.length + 1] = (byte) pwd.length;
        System.arraycopy(pwd, 0, payload, name.length + 2, pwd.length);
        // Only a result of exactly 0 counts as accepted; busy, unsupported and refused all give
        // false.
        return command(DataGenerator.buildFrame(PrinterConstants.WIFI_SET, payload), os, is, -1, false) == 0;
    }

    // ---- Print flow: 0 ok, -1 refused or no reply, -2 busy, -3 unsupported ----

    public static int printStartInstructionSend(OutputStream os, InputStream is) {
        // The job-level commands pass stopOnCancel false, so their replies are still awaited while
        // sCancelJob is set.
        return command(frame(PrinterConstants.PRINT_START, 0x01), os, is, -1, false);
    }

    public static int printStartInstructionSendV3(OutputStream os, InputStream is, int totalPrints) {
        // The count goes out as two big-endian bytes, for example 300 as 01 2C. Counts above 65535
        // keep only their low 16 bits.
        return command(frame(PrinterConstants.PRINT_START_V3, totalPrints >> 8, totalPrints), os, is, -1, false);
    }

    public static int printStartInstructionSendV4(OutputStream os, InputStream is, int totalPrints, int colorMode) {
        return command(frame(PrinterConstants.PRINT_START_V4, totalPrints >> 8, totalPrints, colorMode), os, is, -1, false);
    }

    public static int printPageStartInstructionSend(OutputStream os, InputStream is, PrintCallback callback) {
        // Page-level commands pass stopOnCancel true, so once sCancelJob is set they return
        // whatever was read and the result comes from that partial reply.
        return command(frame(PrinterConstants.PAGE_START, 0x01), os, is, -1, true);
    }

    public static int printPageStartInstructionSend(OutputStream os, InputStream is, int param, PrintCallback callback) {
        return command(frame(PrinterConstants.PAGE_START, 0x01, param), os, is, -1, true);
    }

    public static int printPageHeightInstructionSend(int height, OutputStream os, InputStream is, PrintCallback callback) {
        return command(frame(PrinterConstants.PAGE_HEIGHT, height >> 8, height), os, is, -1, true);
    }

    public static int sendPageSize(int height, int width, OutputStream os, InputStream is, PrintCallback callback) {
        return command(frame(PrinterConstants.PAGE_SIZE, height >> 8, height, width >> 8, width), os, is, -1, true);
    }

    public static int sendPageSize(int height, int width, int count, OutputStream os, InputStream is, PrintCallback callback) {
        return command(frame(PrinterConstants.PAGE_SIZE, height >> 8, height, width >> 8, width, count >> 8, count),
                os, is, -1, true);
    }

    /**
     * The long form takes the width first; the payload keeps the height first like the short
     * forms: [height width count margin slice].
     */
    public static int sendPageSize(int width, int height, int count, int margin, boolean slice, OutputStream os, InputStream is, PrintCallback callback) {
        // For example, width 384 and height 240 with count 1, margin 0 and slice true give 00 F0
        // 01 80 00 01 00 00 01.
        return command(frame(PrinterConstants.PAGE_SIZE, height >> 8, height, width >> 8, width, count >> 8, count,
                margin >> 8, margin, slice ? 1 : 0), os, is, -1, true);
    }

    public static int printTimesInstructionSend(int times, OutputStream os, InputStream is, PrintCallback callback) {
        return command(frame(PrinterConstants.PRINT_TIMES, times >> 8, times), os, is, -1, true);
    }

    public static int printMarginTopInstructionSend(int marginTop, OutputStream os, InputStream is, PrintCallback callback) {
        return command(frame(PrinterConstants.MARGIN_TOP, marginTop >> 8, marginTop), os, is, -1, true);
    }

    public static int printPageNumberInstructionSend(int page, int total, OutputStream os, InputStream is, PrintCallback callback) {
        return command(frame(PrinterConstants.PAGE_NUMBER, page >> 8, page, total >> 8, total), os, is, -1, true);
    }

    public static int allowPrintClearInstructionSend(OutputStream os, InputStream is, PrintCallback callback) {
        return command(frame(PrinterConstants.ALLOW_PRINT_CLEAR, 0x01), os, is, -1, false);
    }

    /**
     * Writes the RFID data to the label; -3 when the printer does not support it.
     */
    public static int sendWriteRFID(byte[] rfid, OutputStream os, InputStream is, PrintCallback callback) throws IOException {
        byte[] frame = DataGenerator.buildFrame(PrinterConstants.WRITE_RFID, rfid);
        // exchange is called directly rather than through query, so an IOException reaches the
        // caller instead of being logged, and there is exactly one try. A null rfid sends an empty
        // payload.
        return DataCheck.replyCode(exchange(os, is, frame, TIMEOUT, -1, false), frame[2], -1);
    }

    public static int cancelPrintInstructionSend(OutputStream os, InputStream is) {
        // stopOnCancel is false because sCancelJob is typically set by the time cancel is sent,
        // and the wait for the cancel reply must not be cut short by it.
        return command(PrinterConstants.CANCEL_PRINT_COMMAND, os, is, -1, false);
    }

    /**
     * Writes one pre-framed block of page data. No reply is read.
     */
    public static void writeData(OutputStream os, byte[] data) throws IOException {
        // Taking the lock keeps a block of page data from being written between another thread's
        // request and its reply.
        synchronized (sendDataLock) {
            os.write(data);
            os.flush();
        }
    }

    /**
     * Fills {@code buffer} with the bytes already waiting, at most its length.
     *
     * @return the number of bytes read
     */
    public static int readData(InputStream is, byte[] buffer) throws IOException {
        // An empty buffer returns 0 without reading.
        int count = 0;
        while (count < buffer.length) {
            // The first read can block until data or end of stream arrives. After that, reading
            // continues only while available() reports more bytes.
            int n = is.read(buffer, count, buffer.length - count);
            if (n <= 0) {
                break;
            }
            count += n;
            if (is.available() <= 0) {
                break;
            }
        }
        return count;
    }

    /**
     * Asks for the print progress (55 55 B3). Null on a failed link; 30 zero bytes when nothing
     * came.
     */
    public static byte[] printWaitPageNumber(OutputStream os, InputStream is) {
        try {
            // The progress query stops waiting once sCancelJob is set, unlike the cancel and end
            // commands below.
            byte[] reply = exchange(os, is, PrinterConstants.PROGRESS_QUERY_COMMAND, TIMEOUT, -1, true);
            // Returning null for a failed link and 30 zero bytes for silence lets callers tell the
            // two cases apart.
            return reply.length == 0 ? new byte[30] : reply;
        } catch (IOException | RuntimeException e) {
            SdkLog.error(TAG, "printWaitPageNumber", "exchange failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends cancel and returns everything read (page notices included), or null when nothing
     * came.
     */
    public static byte[] printCancelInstructionSendWaitPageNumber(OutputStream os, InputStream is) {
        // One try only, and cancel does not stop the wait, for the same reason as
        // cancelPrintInstructionSend.
        byte[] reply = query(os, is, PrinterConstants.CANCEL_PRINT_COMMAND, 1, false);
        return reply.length == 0 ? null : reply;
    }

    /**
     * Sends end of job and returns everything read (page notices included), or null when
     * nothing came.
     */
    public static byte[] printEndInstructionSendWaitPageNumber(OutputStream os, InputStream is) {
        byte[] reply = query(os, is, PrinterConstants.END_PRINT_COMMAND, 1, false);
        // Unlike the getters, an empty reply becomes null here, not an empty array.
        return reply.length == 0 ? null : reply;
    }

    /**
     * Sends {@code cmd}, waits up to {@code waitTenths} × 100 ms for its reply and returns every
     * frame read, in order. An empty array means nothing came.
     */
    public static NiimbotSppPacket[] sendRequest(int waitTenths, OutputStream os, InputStream is, byte[] cmd) throws IOException {
        // For example, waitTenths 30 waits up to 3000 ms. A value of 0 or less returns only the
        // frames parsed from bytes that were already waiting before the write.
        byte[] reply = exchange(os, is, cmd, waitTenths * 100, -1, false);
        PrinterFrame[] frames = PrinterFrame.parseFrames(reply);
        NiimbotSppPacket[] packets = new NiimbotSppPacket[frames.length];
        // Each parsed frame becomes one packet carrying the same type and payload, in the order
        // the frames were read.
        for (int i = 0; i < frames.length; i++) {
            packets[i] = new NiimbotSppPacket(frames[i].type, frames[i].payload);
        }
        return packets;
    }
}
