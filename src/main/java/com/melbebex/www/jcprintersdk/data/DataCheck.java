/*
 * Finds frames in raw reply bytes and turns their payloads into results: numbers, version and
 * serial strings, RFID maps and PrinterInfo. Everything rests on indexOfFrame, which checks head,
 * length, xor and tail; payload, payloadOfType and parseContainHeadData then cut bytes out of a
 * frame it found. The readers test for the unsupported frame, then busy, then the answer, giving
 * -3, -2 and -1. confirm and the band and row checks also send a frame through DataSend.query and
 * read the answer. The only shared state written here is PrinterConstants.heartStatus.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.SdkLog;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads replies of the SDK's printer protocol. A reply frame is
 * {@code 55 55 type len payload xor AA AA}; a command is answered by the type command + 0x10, or
 * by a generic status frame (failed, busy, unsupported). Bytes that form no valid frame (short,
 * cut or foreign data) are skipped.
 */
public class DataCheck {

    private static final String TAG = "DataCheck";

    /** Reply type of the heartbeat below protocol 3. */
    private static final int HEART_TYPE = 0xDD;

    /** Reply type of the heartbeat from protocol 3. */
    private static final int HEART_TYPE_V4 = 0xD9;

    private DataCheck() {
    }

    // ---- Frames ----

    /**
     * Index of the first valid frame at or after {@code from} whose type is {@code type} (any
     * type when -1), or -1. A frame is valid when its head, length, checksum and tail agree.
     */
    static int indexOfFrame(byte[] data, int from, int type) {
        // A null buffer holds no frame.
        if (data == null) {
            return -1;
        }
        // The scan starts at from, or 0 when from is negative, and needs seven bytes for the
        // smallest frame. For example, 55 55 A3 01 01 A3 AA AA has len 1, its xor at index 5 (A3 ^
        // 01 ^ 01 = A3) and its tail at 6 and 7.
        for (int i = Math.max(from, 0); i + 7 <= data.length; i++) {
            if (data[i] != 0x55 || data[i + 1] != 0x55) {
                continue;
            }
            int len = data[i + 3] & 0xFF;
            // end indexes the last tail byte, i + 6 + len; a length byte that runs past the data
            // skips this start instead of throwing.
            int end = i + 6 + len;
            if (end >= data.length) {
                continue;
            }
            if (data[end - 1] != (byte) 0xAA || data[end] != (byte) 0xAA) {
                continue;
            }
            // The xor covers the type, the length and the payload, but not the head or the tail.
            byte xor = (byte) (data[i + 2] ^ data[i + 3]);
            for (int j = 0; j < len; j++) {
                xor ^= data[i + 4 + j];
            }
            if (xor != data[i + 4 + len]) {
                continue;
            }
            // A valid frame of another type does not end the scan; the next start tried is i + 1,
            // inside that frame.
            if (type == -1 || (data[i + 2] & 0xFF) == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The payload of the frame that starts at index 0 of {@code frame}, or null.
     */
    static byte[] payload(byte[] frame) {
        // Requires a valid frame at exactly index 0; bytes after its tail are ignored.
        if (frame == null || indexOfFrame(frame, 0, -1) != 0) {
            return null;
        }
        // Copies len bytes from index 4; a zero length gives an empty array, which callers treat
        // like a missing reply.
        return Arrays.copyOfRange(frame, 4, 4 + (frame[3] & 0xFF));
    }

    /**
     * The payload of the first frame of {@code type} in {@code data}, or null.
     */
    static byte[] payloadOfType(byte[] data, int type) {
        // Only the first matching frame counts; later frames of the same type are ignored.
        int i = indexOfFrame(data, 0, type);
        if (i == -1) {
            return null;
        }
        return Arrays.copyOfRange(data, i + 4, i + 4 + (data[i + 3] & 0xFF));
    }

    /**
     * Whether the bytes from {@code from} on hold a complete answer: a frame of the reply type or
     * of {@code altType}, a generic status frame, or an error frame the current task does not
     * ignore.
     */
    static boolean isReplyComplete(byte[] data, int from, int replyType, int altType) {
        // Walks every valid frame from from, so a frame of another type earlier in the buffer does
        // not hide a later answer.
        int i = indexOfFrame(data, from, -1);
        while (i != -1) {
            int type = data[i + 2] & 0xFF;
            if (type == replyType || type == altType || type == DataSend.STATUS_TYPE) {
                return true;
            }
            // An error frame counts only when it has a payload byte to read the code from, and
            // DataProcess.isIgnoredError does not ignore that code.
            if (type == (DataGenerator.ABNORMAL_TYPE & 0xFF) && data[i + 3] > 0
                    && !DataProcess.isIgnoredError(data[i + 4])) {
                return true;
            }
            i = indexOfFrame(data, i + 1, -1);
        }
        return false;
    }

    /**
     * Result code of a command answered by [01]: 0 accepted, {@code refused} for any other
     * answer, -3 unsupported, -2 busy, -1 failed or no answer.
     */
    static int replyCode(byte[] reply, byte commandType, int refused) {
        // Unsupported is tested first, then busy, by matching the whole status frame anywhere in
        // the reply, so either one wins over an answer frame in the same bytes.
        if (isContainData(reply, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            return -3;
        }
        if (isContainData(reply, PrinterConstants.BUSY_RESPONSE)) {
            return -2;
        }
        // The mask keeps types above 0x7F right: END_PRINT type 0xE4 is the byte -28, and (-28 +
        // 0x10) & 0xFF is 0xF4.
        byte[] payload = payloadOfType(reply, (commandType + 0x10) & 0xFF);
        if (payload == null || payload.length == 0) {
            return -1;
        }
        // Only a first payload byte of 01 is success; with refused set to 1, a [00] answer gives
        // 1, which confirm retries.
        return payload[0] == 0x01 ? 0 : refused;
    }

    /**
     * The one-byte value answering {@code cmd}: -3 unsupported, -2 busy, -1 failed or absent.
     */
    static int replyValue(byte[] reply, byte[] cmd) {
        if (isContainData(reply, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            return -3;
        }
        if (isContainData(reply, PrinterConstants.BUSY_RESPONSE)) {
            return -2;
        }
        // parseContainHeadData cuts out the frame answering cmd[2] + 0x10, and payload checks it
        // again at index 0.
        byte[] payload = payload(parseContainHeadData(reply, cmd));
        if (payload == null || payload.length == 0) {
            return -1;
        }
        // The value is unsigned, 0 to 255, so it never collides with the negative codes.
        return payload[0] & 0xFF;
    }

    /**
     * Reads 16 bits big-endian at i and i + 1, so 01 00 gives 256; i + 1 must lie inside the
     * array.
     */
    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    // ---- Lookups ----

    /**
     * Whether {@code pattern} occurs in {@code data}. False when either is null or the pattern
     * is empty.
     */
    public static boolean isContainData(byte[] data, byte[] pattern) {
        if (pattern == null) {
            return false;
        }
        // The whole pattern must match, so a status frame matches only together with its xor and
        // tail.
        return isContainDataHead(data, pattern, pattern.length);
    }

    /**
     * Whether the first {@code n} bytes of {@code pattern} occur in {@code data}.
     */
    public static boolean isContainDataHead(byte[] data, byte[] pattern, int n) {
        if (data == null || pattern == null) {
            return false;
        }
        // n is capped at the pattern length, and a zero or negative n never matches.
        int count = Math.min(n, pattern.length);
        if (count <= 0) {
            return false;
        }
        // A plain byte scan at every start, blind to frame boundaries, so a pattern can match
        // across two frames.
        for (int i = 0; i + count <= data.length; i++) {
            int j = 0;
            while (j < count && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == count) {
                return true;
            }
        }
        return false;
    }

    /**
     * The whole reply frame that answers {@code cmd} (type {@code cmd[2] + 0x10}), or null when
     * the reply holds none.
     */
    public static byte[] parseContainHeadData(byte[] reply, byte[] cmd) {
        // cmd needs at least three bytes, because its type is read at index 2.
        if (reply == null || cmd == null || cmd.length < 3) {
            return null;
        }
        int i = indexOfFrame(reply, 0, (cmd[2] + 0x10) & 0xFF);
        if (i == -1) {
            return null;
        }
        // Returns head through tail, 7 + len bytes, so payload() can read it from index 0.
        return Arrays.copyOfRange(reply, i, i + 7 + (reply[i + 3] & 0xFF));
    }

    // ---- Connection and heartbeat ----

    /**
     * The printer type ID from its reply frame: a big-endian number (0x0100 = 256), -1 when the
     * frame is bad.
     */
    public static int checkPrinterType(byte[] frame) {
        byte[] payload = payload(frame);
        if (payload == null || payload.length == 0) {
            return -1;
        }
        // A one-byte payload is the type itself; longer payloads use only their first two bytes,
        // so 0E 00 gives 3584.
        if (payload.length == 1) {
            return payload[0] & 0xFF;
        }
        return u16(payload, 0);
    }

    /**
     * Reads the heartbeat frame (type DD) at {@code offset}: [freeOrBusy battery cover paper
     * rfid]. The free/busy state is kept in {@link PrinterConstants#heartStatus}.
     */
    public static void parsePrinterAdvancedData(int printerType, int offset, byte[] reply, Callback callback) {
        // The DD frame must start exactly at offset; a DD frame found later is not taken.
        if (indexOfFrame(reply, offset, HEART_TYPE) != offset) {
            return;
        }
        byte[] payload = Arrays.copyOfRange(reply, offset + 4, offset + 4 + (reply[offset + 3] & 0xFF));
        // Only the first payload byte is kept; the other fields go only to the log.
        applyHeartbeat(payload);
        SdkLog.debug(TAG, "parsePrinterAdvancedData", "printerType " + printerType + " status " + Arrays.toString(payload));
    }

    /**
     * Reads the first heartbeat frame of protocol 3 and later (type D9), same layout.
     */
    public static void parsePrinterAdvancedDataV4(byte[] reply, Callback callback) {
        // Takes the first valid D9 frame anywhere in the reply, unlike the DD reader, which is
        // bound to an offset.
        byte[] payload = payloadOfType(reply, HEART_TYPE_V4);
        if (payload == null) {
            return;
        }
        applyHeartbeat(payload);
        SdkLog.debug(TAG, "parsePrinterAdvancedDataV4", "status " + Arrays.toString(payload));
    }

    private static void applyHeartbeat(byte[] payload) {
        // An empty payload leaves the last state in place, and the null test covers a cleared
        // heartStatus.
        if (payload.length > 0 && PrinterConstants.heartStatus != null) {
            PrinterConstants.heartStatus.lastFreeOrBusy = payload[0] & 0xFF;
        }
    }

    // ---- Print flow ----

    /**
     * Sends end of job up to {@code tries} times while the printer answers "wait" or nothing.
     *
     * @return 0 when the printer confirms, -3 unsupported, -1 otherwise
     */
    public static int checkEndJob(int tries, OutputStream os, InputStream is, PrintCallback callback) {
        // Sends END_PRINT_COMMAND (E4), whose reply is F4, whereas checkEndPage sends D4 and
        // expects E4.
        return confirm(PrinterConstants.END_PRINT_COMMAND, tries, os, is);
    }

    /**
     * Sends end of page up to {@code tries} times while the printer answers "wait" or nothing.
     *
     * @return 0 when the printer confirms, -3 unsupported, -1 otherwise
     */
    public static int checkEndPage(int tries, OutputStream os, InputStream is, PrintCallback callback) {
        return confirm(PrinterConstants.END_PAGE_COMMAND, tries, os, is);
    }

    private static int confirm(byte[] cmd, int tries, OutputStream os, InputStream is) {
        // Makes at least one attempt even when tries is 0 or negative; tries 3 gives up to three
        // sends, about 100 ms apart.
        for (int i = 0; i < Math.max(tries, 1); i++) {
            int code = replyCode(DataSend.query(os, is, cmd, 1, false), cmd[2], 1);
            // Only acceptance and unsupported end the loop early; a [00] answer (1), busy (-2) and
            // silence (-1) all try again.
            if (code == 0 || code == -3) {
                return code;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread can still see it, then stops
                // trying.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        // Once the tries are used up the result is -1, whatever the last answer was.
        return -1;
    }

    /**
     * Checks that the printer took the band {@code band}. Before the job has started
     * ({@code notStarted}) there is nothing to check and the band counts as taken.
     */
    public static boolean printCheckData200(OutputStream os, InputStream is, int band, boolean notStarted) {
        if (notStarted) {
            return true;
        }
        // The band number goes big-endian into two bytes, so only its low 16 bits are sent; band
        // 300 becomes 01 2C.
        byte[] frame = DataGenerator.buildFrame(PrinterConstants.BAND_CHECK, (byte) (band >> 8), (byte) band);
        // refused is -1 here, so anything but [01] in the 0x7A reply gives false.
        return replyCode(DataSend.query(os, is, frame, 1, true), frame[2], -1) == 0;
    }

    /**
     * Checks that the printer took the rows up to {@code rows}.
     *
     * @return 1 accepted, 3 the band must be sent again, 0 ask again
     */
    public static int printCheckDataDataResend(OutputStream os, InputStream is, int rows, boolean notStarted) {
        if (notStarted) {
            return 1;
        }
        // Uses the same two-byte encoding as the band check, and the answer is type 0x7B.
        byte[] frame = DataGenerator.buildFrame(PrinterConstants.ROW_CHECK, (byte) (rows >> 8), (byte) rows);
        byte[] payload = payloadOfType(DataSend.query(os, is, frame, 1, true), (frame[2] + 0x10) & 0xFF);
        // A reply without a 0x7B frame, busy or unsupported included, gives 0.
        if (payload == null || payload.length == 0) {
            return 0;
        }
        if (payload[0] == 0x01) {
            return 1;
        }
        return payload[0] == 0x03 ? 3 : 0;
    }

    // ---- Information ----

    /**
     * A version from its reply frame. The payload is [major minor] and reads "major.minor" with
     * two minor digits ([4 1] gives "4.01"). Older firmware ({@code legacy}) may send the
     * version as text instead, which is taken as it is. "-1" when the frame is bad.
     */
    private static String version(byte[] frame, boolean legacy) {
        byte[] payload = payload(frame);
        if (payload == null || payload.length == 0) {
            return "-1";
        }
        // Text is taken only for legacy payloads longer than two bytes; a two-byte legacy payload
        // is still read as numbers.
        if (legacy && payload.length > 2) {
            return new String(payload, StandardCharsets.US_ASCII).trim();
        }
        if (payload.length == 1) {
            // A lone byte is the major number, so [3] gives "3.00".
            return String.format(Locale.US, "%d.00", payload[0] & 0xFF);
        }
        // The minor byte is padded to two digits, so [4 10] gives "4.10", which
        // PrinterInfo.toNumber reads as 4.1; a minor above 99 prints three digits, so [1 200]
        // gives "1.200".
        return String.format(Locale.US, "%d.%02d", payload[0] & 0xFF, payload[1] & 0xFF);
    }

    public static String checkPrinterHardWareVersion(byte[] frame, boolean legacy) {
        return version(frame, legacy);
    }

    public static String checkPrinterSoftWareVersion(byte[] frame, boolean legacy) {
        return version(frame, legacy);
    }

    /**
     * The serial number, ASCII. Older firmware ({@code legacy}) pads it with zero bytes, which
     * end it. "-1" when the frame is bad.
     */
    public static String checkPrinterSn(byte[] frame, boolean legacy) {
        byte[] payload = payload(frame);
        if (payload == null || payload.length == 0) {
            return "-1";
        }
        int len = payload.length;
        // Legacy payloads end at the first zero byte, so four bytes with zeros in the last two
        // give a two-character string; otherwise zero bytes stay in the string.
        if (legacy) {
            for (int i = 0; i < payload.length; i++) {
                if (payload[i] == 0) {
                    len = i;
                    break;
                }
            }
        }
        return new String(payload, 0, len, StandardCharsets.US_ASCII);
    }

    /**
     * The Bluetooth address "AA:BB:CC:DD:EE:FF" from a 6-byte payload, "-1" when the frame is bad.
     */
    public static String checkPrinterMacAddress(byte[] frame) {
        byte[] payload = payload(frame);
        // Any length other than six is rejected, not padded.
        if (payload == null || payload.length != 6) {
            return "-1";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < payload.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Upper-case hex, two digits per byte, separated by colons.
            sb.append(String.format(Locale.US, "%02X", payload[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The area code from its reply frame, -1 when there is none.
     */
    public static int checkAreaCode(byte[] frame) {
        byte[] payload = payload(frame);
        if (payload == null || payload.length == 0) {
            return -1;
        }
        // Same rule as checkPrinterType: one byte as it is, otherwise the first two bytes
        // big-endian.
        return payload.length == 1 ? payload[0] & 0xFF : u16(payload, 0);
    }

    /**
     * The sound state from its reply frame, -1 when there is none.
     */
    public static int checkVoice(byte[] frame) {
        byte[] payload = payload(frame);
        if (payload == null || payload.length == 0) {
            return -1;
        }
        return payload[0] & 0xFF;
    }

    /**
     * One value from a raw reply. {@code selector} is the information item: the reply type is
     * 0x30 + selector (5 language, 6 auto shutdown time, 9 battery).
     *
     * @return the value, -3 unsupported, -2 busy, -1 failed or absent
     */
    public static int checkPrinterInfo(int selector, byte[] reply) {
        if (isContainData(reply, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            return -3;
        }
        if (isContainData(reply, PrinterConstants.BUSY_RESPONSE)) {
            return -2;
        }
        // Selector 9 looks for type 0x39, the reply to ELECTRICITY_GET (0x29).
        byte[] payload = payloadOfType(reply, 0x30 + selector);
        if (payload == null || payload.length == 0) {
            return -1;
        }
        return payload[0] & 0xFF;
    }

    /**
     * The combined information reply [sw major, sw minor, hw major, hw minor, rfid, write rfid].
     * Without it the result carries -2 in its support flag.
     */
    public static PrinterInfo checkPrinterInformation(byte[] reply, boolean legacy) {
        PrinterInfo info = new PrinterInfo();
        // The reply type is 0x2F + 0x10 = 0x3F.
        byte[] payload = payloadOfType(reply, (PrinterConstants.PRINTER_INFORMATION_COMMAND[2] + 0x10) & 0xFF);
        // Busy and unsupported replies are not told apart here; like a short or missing reply,
        // they give -2.
        if (payload == null || payload.length < 4) {
            info.setIsSupportGetPrinterInfo(-2);
            return info;
        }
        // Versions are built like version(): [1 5 2 0] gives software "1.05" and hardware "2.00".
        info.setPrinterSoftwareVersion(String.format(Locale.US, "%d.%02d", payload[0] & 0xFF, payload[1] & 0xFF));
        info.setPrinterHardwareVersion(String.format(Locale.US, "%d.%02d", payload[2] & 0xFF, payload[3] & 0xFF));
        // The two RFID flags are optional trailing bytes, and an absent one stays false.
        info.setSupportRfid(payload.length > 4 && payload[4] != 0);
        info.setPrinterSupportWriteRfid(payload.length > 5 && payload[5] != 0);
        info.setIsSupportGetPrinterInfo(0);
        return info;
    }

    /**
     * RFID label data from a raw reply of type 1A: [uuidLen uuid… barcodeLen barcode…
     * batchLen batch… allMetres(2) usedMetres(2) consumablesType]. A one-byte payload means no
     * tag (state -1).
     */
    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] reply) {
        return rfidParameter(reply, (PrinterConstants.RFID_INFO_COMMAND[2] + 0x10) & 0xFF);
    }

    /**
     * The same for the second RFID reply (type 1B).
     */
    public static HashMap<String, Object> checkPrinterRfidParameter2(byte[] reply) {
        return rfidParameter(reply, (PrinterConstants.RFID2_INFO_COMMAND[2] + 0x10) & 0xFF);
    }

    private static HashMap<String, Object> rfidParameter(byte[] reply, int type) {
        // The placeholders of a failed read; a good reply overwrites them below.
        HashMap<String, Object> map = new HashMap<>(RfidDataUtil.getDefaultRfidParam(true));
        int state;
        // The payload is fetched first, but unsupported and busy still decide the state before it
        // is looked at.
        byte[] payload = payloadOfType(reply, type);
        if (isContainData(reply, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            state = -3;
        } else if (isContainData(reply, PrinterConstants.BUSY_RESPONSE)) {
            state = -2;
        } else if (payload == null || payload.length < 2) {
            state = -1;
        } else {
            try {
                // Walks the length-prefixed fields with i. For example, 02 AB CD 01 b 01 c 00 64
                // 00 0A 01, with b and c one character each, gives uuid ABCD, barcode b, batch c,
                // 100 metres, 10 used and type 1.
                int i = 0;
                int len = payload[i++] & 0xFF;
                StringBuilder uuid = new StringBuilder();
                for (int j = 0; j < len; j++) {
                    // Upper-case hex, two digits per UUID byte.
                    uuid.append(String.format(Locale.US, "%02X", payload[i++] & 0xFF));
                }
                len = payload[i++] & 0xFF;
                String barCode = new String(payload, i, len, StandardCharsets.US_ASCII);
                i += len;
                len = payload[i++] & 0xFF;
                String batch = new String(payload, i, len, StandardCharsets.US_ASCII);
                i += len;
                // The strings are stored before the metres are read, so a reply cut within its
                // last five bytes keeps them in the map with state -1.
                map.put("RfidUuid", uuid.toString());
                map.put("RfidBarCode", barCode);
                map.put("RfidBatchSerialNumber", batch);
                map.put("RfidAllPaperMetres", u16(payload, i));
                map.put("RfidUsedPaperMetres", u16(payload, i + 2));
                map.put("RfidConsumablesType", payload[i + 4] & 0xFF);
                state = 0;
            } catch (IndexOutOfBoundsException e) {
                state = -1;
            }
        }
        // State 0 is set only after every field has been read.
        map.put("RfidDefaultState", state);
        return map;
    }

    /**
     * RFID read counts from a raw reply of type 1C: [state total(2) success(2)].
     */
    public static HashMap<String, Object> getPrinterRfidSuccessTimes(byte[] reply) {
        HashMap<String, Object> map = new HashMap<>(3);
        byte[] payload = payloadOfType(reply, (PrinterConstants.RFID_SUCCESS_TIMES_COMMAND[2] + 0x10) & 0xFF);
        // Only unsupported is tested; a busy reply has no 0x1C frame and gives -1.
        if (isContainData(reply, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            map.put("RfidDefaultState", -3);
        } else if (payload == null || payload.length < 5) {
            map.put("RfidDefaultState", -1);
        } else {
            // The state byte is cast as a signed value, so FF reads as -1; the reply [00 00 0A 00
            // 09] gives state 0, total 10 and success 9.
            map.put("RfidDefaultState", (int) payload[0]);
            map.put("RfidReadTotalNumber", u16(payload, 1));
            map.put("RfidReadSuccessNumber", u16(payload, 3));
            // The early return keeps the counts just read, and the lines below fill in -1 for the
            // failure paths.
            return map;
        }
        map.put("RfidReadTotalNumber", -1);
        map.put("RfidReadSuccessNumber", -1);
        return map;
    }

    /**
     * The printing history from a raw reply of type 1D: one entry per 4-byte record.
     */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] reply, Callback callback, boolean legacy) {
        ArrayList<PrintingHistoryData> list = new ArrayList<>();
        byte[] payload = payloadOfType(reply, (PrinterConstants.PRINTING_HISTORY_COMMAND[2] + 0x10) & 0xFF);
        if (payload == null) {
            return list;
        }
        // Only whole 4-byte records count, so a 10-byte payload gives two entries and its last two
        // bytes are dropped; a missing reply gives an empty list.
        for (int i = 0; i + 4 <= payload.length; i += 4) {
            list.add(new PrintingHistoryData());
        }
        return list;
    }
}
