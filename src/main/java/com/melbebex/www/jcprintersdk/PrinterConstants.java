/*
 * Builds every fixed command frame and reply head of the printer protocol once, at class load, so
 * senders write these arrays as they are and DataCheck matches replies against them. Frames come
 * from DataGenerator.buildFrame through frame(), while heads are just the two 0x55 bytes plus a
 * type. Setters and print-flow steps are kept as bare type bytes, because their payload is known
 * only when they are sent. The mutable statics at the bottom, heartStatus and the volatile flags,
 * are process-wide, so every connection and task sees the same values.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.data.DataGenerator;

/**
 * Command frames, reply heads and shared flags of the SDK's own printer protocol.
 * <p>
 * A frame is {@code 55 55 type len payload xor AA AA}, the xor being taken over type, len and the
 * payload. A printer answers a command with a frame whose type is the command type + 0x10 (for
 * example the progress query A3 is answered by B3), or with one of the generic status frames of
 * type 0x00 (failed, busy, unsupported). Each role has one value; where callers know a role under
 * several names, every name points at that value.
 */
public final class PrinterConstants {

    /**
     * Holds only static members, and the private constructor keeps it from being instantiated.
     */
    private PrinterConstants() {
    }

    /**
     * Builds a complete command frame.
     */
    private static byte[] frame(int type, int... payload) {
        // Narrows each int to a byte so callers can write 0xC1 without a cast; a value above 0xFF
        // loses its high bits, so 0x1C1 becomes 0xC1.
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return DataGenerator.buildFrame((byte) type, bytes);
    }

    /**
     * The first three bytes of a frame of the given type, used to find that frame in a reply.
     */
    private static byte[] head(int type) {
        // A plain three-byte pattern that ignores length, checksum and tail, so isContainData
        // finds it at the start of any frame of that type.
        return new byte[]{0x55, 0x55, (byte) type};
    }

    // ---- Connection ----

    /** Connect / handshake request (type C1), answered by D1 with the protocol version. */
    public static final byte[] CONNECT_COMMAND = frame(0xC1, 0x01);
    /**
     * The D1 payload byte carries the protocol version, 0 to 2 here; each constant is a complete
     * frame, so matching against it also pins the length, xor and tail.
     */
    public static final byte[] CONNECT_RESPONSE_V0 = frame(0xD1, 0x00);
    public static final byte[] CONNECT_RESPONSE_V1 = frame(0xD1, 0x01);
    public static final byte[] CONNECT_RESPONSE_V2 = frame(0xD1, 0x02);
    /**
     * Payload 0x0F is the firmware-error answer to C1, kept apart from the version answers above.
     */
    public static final byte[] CONNECT_RESPONSE_FIRMWARE_ERROR = frame(0xD1, 0x0F);
    /** Busy reply to the connect request; only its first 8 bytes are compared. */
    public static final byte[] CONNECT_RESPONSE_BUSY = frame(0xD1, 0x10, 0x00, 0x00, 0x00, 0x00);

    /**
     * Printer type request 0x27; DataCheck.checkPrinterType reads its 0x37 reply as a big-endian
     * number.
     */
    public static final byte[] PRINTER_TYPE_COMMAND = frame(0x27, 0x01);

    /** Status block request (A5, answered by 55 55 B5). */
    public static final byte[] STATUS_DATA_COMMAND = frame(0xA5, 0x01);
    /** Configuration block request (A8); the block starts with CONFIG_DATA_HEAD. */
    public static final byte[] CONFIG_DATA_COMMAND = frame(0xA8, 0x01);
    /**
     * Only the head 55 55 B8, since the reply type of A8 is 0xA8 + 0x10.
     */
    public static final byte[] CONFIG_DATA_HEAD = head(0xB8);
    /** Label gap height request (A9, answered by B9 with a big-endian height). */
    public static final byte[] CHINK_HEIGHT_COMMAND = frame(0xA9, 0x01);

    /** Heartbeat below protocol 3, answered by DD (or C4 when idle). */
    public static final byte[] HEARTBEAT_COMMAND = frame(0xCD, 0x01);
    /** Heartbeat from protocol 3, answered by D9 (or C4 when idle). */
    public static final byte[] HEARTBEAT_COMMAND_V3 = frame(0xC9, 0x01);
    /** Link probe, written raw; its reply is not read. */
    public static final byte[] PROBE_COMMAND = frame(0xCE, 0x01);

    /**
     * Process-wide and replaced for each heartbeat thread, so a reference kept to an older
     * instance stops seeing new states; DataCheck.applyHeartbeat writes the current one and skips
     * it when it is null.
     */
    public static HeartStatus heartStatus = new HeartStatus();

    // ---- Information getters (reply type = command type + 0x10) ----

    public static final byte[] DENSITY_GET = frame(0x21, 0x01);
    /**
     * Each alias refers to the same array object as DENSITY_GET, so writing into any of them
     * changes the frame sent under every name; the reply type is 0x31.
     */
    public static final byte[] GET_DENSITY_COMMAND = DENSITY_GET;
    public static final byte[] DENSITY_CMD = DENSITY_GET;
    public static final byte[] DENSITY_COMMAND = DENSITY_GET;

    public static final byte[] SPEED_GET = frame(0x22, 0x01);
    /**
     * Speed request 0x22, answered by type 0x32.
     */
    public static final byte[] SPEED_COMMAND = SPEED_GET;

    public static final byte[] LABEL_TYPE_GET = frame(0x23, 0x01);
    /**
     * Label type request 0x23, answered by type 0x33.
     */
    public static final byte[] GET_LABEL_TYPE_COMMAND = LABEL_TYPE_GET;
    public static final byte[] LABEL_TYPE_CMD = LABEL_TYPE_GET;
    public static final byte[] LABEL_TYPE_COMMAND = LABEL_TYPE_GET;
    public static final byte[] LABEL_TYPE = LABEL_TYPE_GET;
    /**
     * LABEL_TYPE_HEAD is the whole command frame, not a reply head; parseContainHeadData still
     * finds the reply with it, because it reads the type at index 2 and adds 0x10.
     */
    public static final byte[] LABEL_TYPE_HEAD = LABEL_TYPE_GET;

    public static final byte[] AREA_CODE_GET = frame(0x24, 0x01);
    /**
     * Area code request 0x24; DataCheck.checkAreaCode reads its 0x34 reply as one byte or as a
     * big-endian pair.
     */
    public static final byte[] GET_AREA_CODE_COMMAND = AREA_CODE_GET;
    public static final byte[] AREA_CODE_CMD = AREA_CODE_GET;

    /** Language request; its reply is read by DataCheck.checkPrinterInfo with selector 5. */
    public static final byte[] GET_LANGUAGE_COMMAND = frame(0x25, 0x01);
    /**
     * Type 0x25 is answered by 0x35, which is 0x30 + 5.
     */
    public static final byte[] LANGUAGE_INSTRUCTION = GET_LANGUAGE_COMMAND;

    /** Auto shutdown time request; selector 6. */
    public static final byte[] AUTO_SHUTDOWN_TIME_GET = frame(0x26, 0x01);
    /**
     * 0x26 + 0x10 gives 0x36, which is 0x30 + 6, so checkPrinterInfo must use selector 6.
     */
    public static final byte[] GET_AUTO_SHUTDOWN_TIME_COMMAND = AUTO_SHUTDOWN_TIME_GET;
    public static final byte[] AUTO_SHUTDOWN_CMD = AUTO_SHUTDOWN_TIME_GET;

    public static final byte[] DEVICE_VOICE_GET = frame(0x28, 0x01);
    /**
     * Device sound request 0x28; DataCheck.checkVoice returns the first byte of its 0x38 reply.
     */
    public static final byte[] GET_DEVICE_VOICE_COMMAND = DEVICE_VOICE_GET;
    public static final byte[] DEVICE_VOICE_CMD = DEVICE_VOICE_GET;

    /** Battery request; selector 9. */
    public static final byte[] ELECTRICITY_GET = frame(0x29, 0x01);
    /**
     * 0x29 is answered by 0x39, read as one unsigned byte.
     */
    public static final byte[] GET_ELECTRICITY_COMMAND = ELECTRICITY_GET;
    public static final byte[] ELECTRICITY_CMD = ELECTRICITY_GET;

    public static final byte[] BLUETOOTH_VOICE_GET = frame(0x2A, 0x01);
    /**
     * Bluetooth sound request 0x2A, answered by 0x3A.
     */
    public static final byte[] GET_BLUETOOTH_VOICE_COMMAND = BLUETOOTH_VOICE_GET;
    public static final byte[] BLUETOOTH_VOICE_CMD = BLUETOOTH_VOICE_GET;

    public static final byte[] SN_GET = frame(0x2B, 0x01);
    /**
     * Serial number request 0x2B; DataCheck.checkPrinterSn reads its 0x3B reply as ASCII.
     */
    public static final byte[] GET_SN_COMMAND = SN_GET;
    public static final byte[] SN_CMD = SN_GET;
    public static final byte[] SN_COMMAND = SN_GET;
    public static final byte[] GET_SERIAL_NUMBER = SN_GET;
    /**
     * SN_HEAD, like the other *_HEAD names among the getters, is the command frame, not a reply
     * head.
     */
    public static final byte[] SN_HEAD = SN_GET;

    public static final byte[] SOFTWARE_VERSION_GET = frame(0x2C, 0x01);
    /**
     * Software version request 0x2C; DataCheck turns the [major minor] reply into "major.minor"
     * text.
     */
    public static final byte[] GET_SOFTWARE_VERSION_COMMAND = SOFTWARE_VERSION_GET;
    public static final byte[] SOFTWARE_VERSION_CMD = SOFTWARE_VERSION_GET;
    public static final byte[] SOFTWARE_VERSION_HEAD = SOFTWARE_VERSION_GET;

    public static final byte[] HARDWARE_VERSION_GET = frame(0x2D, 0x01);
    /**
     * Hardware version request 0x2D, answered by 0x3D.
     */
    public static final byte[] GET_HARDWARE_VERSION_COMMAND = HARDWARE_VERSION_GET;
    public static final byte[] HARDWARE_VERSION_CMD = HARDWARE_VERSION_GET;
    public static final byte[] GET_HARDWARE_VERSION = HARDWARE_VERSION_GET;
    public static final byte[] HARDWARE_VERSION_HEAD = HARDWARE_VERSION_GET;

    public static final byte[] BLUETOOTH_ADDRESS_GET = frame(0x2E, 0x01);
    /**
     * Bluetooth address request 0x2E; checkPrinterMacAddress accepts its 0x3E reply only with
     * exactly six payload bytes.
     */
    public static final byte[] GET_BLUETOOTH_ADDRESS_COMMAND = BLUETOOTH_ADDRESS_GET;
    public static final byte[] BLUETOOTH_ADDRESS_CMD = BLUETOOTH_ADDRESS_GET;
    public static final byte[] GET_BLUETOOTH_ADDRESS = BLUETOOTH_ADDRESS_GET;
    public static final byte[] BLUETOOTH_ADDRESS_HEAD = BLUETOOTH_ADDRESS_GET;
    /**
     * ADDRESS_COMMAND is one more alias of the same array.
     */
    public static final byte[] ADDRESS_COMMAND = BLUETOOTH_ADDRESS_GET;

    /** Combined information request: software and hardware version and RFID support. */
    public static final byte[] PRINTER_INFORMATION_COMMAND = frame(0x2F, 0x01);

    /**
     * RFID tag request 0x0A, read by checkPrinterRfidParameter from its 0x1A reply.
     */
    public static final byte[] RFID_INFO_COMMAND = frame(0x0A, 0x01);
    /**
     * Second RFID request 0x0B, whose reply type is 0x1B.
     */
    public static final byte[] RFID2_INFO_COMMAND = frame(0x0B, 0x01);
    /**
     * RFID read counts request 0x0C; getPrinterRfidSuccessTimes reads its 0x1C reply.
     */
    public static final byte[] RFID_SUCCESS_TIMES_COMMAND = frame(0x0C, 0x01);
    /**
     * History request 0x0D; printingHistoryData splits its 0x1D reply into 4-byte records.
     */
    public static final byte[] PRINTING_HISTORY_COMMAND = frame(0x0D, 0x01);
    /**
     * Busy query 0x0E, answered by type 0x1E under the +0x10 rule.
     */
    public static final byte[] BUSY_QUERY_COMMAND = frame(0x0E, 0x01);

    /** Wi-Fi configuration request (AE); the reply starts with WIFI_CONFIG_HEAD. */
    public static final byte[] WIFI_CONFIG_COMMAND = frame(0xAE, 0x01);
    /**
     * Head only, 55 55 BE, the reply type of AE.
     */
    public static final byte[] WIFI_CONFIG_HEAD = head(0xBE);

    // ---- Setter command types (payload = the value; reply type + 0x10, [01] ok / [00] refused) ----

    public static final byte DENSITY_SET = 0x41;
    /**
     * These are bare type bytes because the value is known only when sent; DataCheck.replyCode
     * reads [01] in the type + 0x10 reply as accepted, so 0x41 is answered by 0x51.
     */
    public static final byte SPEED_SET = 0x42;
    public static final byte LABEL_TYPE_SET = 0x43;
    public static final byte POSITIONING_CALIBRATION_SET = 0x44;
    public static final byte AUTO_SHUTDOWN_TIME_SET = 0x46;
    public static final byte LANGUAGE_SET = 0x47;
    public static final byte DEVICE_VOICE_SET = 0x48;
    /**
     * WRITE_RFID sits in the setter range at 0x49 and is answered by 0x59.
     */
    public static final byte WRITE_RFID = 0x49;
    public static final byte BLUETOOTH_VOICE_SET = 0x4A;
    public static final byte ANTI_LEVEL_SET = 0x4B;
    public static final byte LABEL_MATERIAL_SET = 0x4C;
    public static final byte PRINT_MODE_SET = 0x4D;
    public static final byte RESET_SET = 0x4E;
    /**
     * 0x4F is the highest setter type, answered by 0x5F.
     */
    public static final byte WIFI_SET = 0x4F;

    // ---- Print flow command types (reply type + 0x10, [01] ok) ----

    public static final byte PRINT_START = 0x60;
    /**
     * Three start-of-job types, 0x60, 0x61 and 0x62, answered by 0x70, 0x71 and 0x72.
     */
    public static final byte PRINT_START_V3 = 0x61;
    public static final byte PRINT_START_V4 = 0x62;
    /**
     * Page setup types 0x63 to 0x69 carry their value as payload and are answered by type + 0x10,
     * so PAGE_SIZE 0x65 is answered by 0x75.
     */
    public static final byte PAGE_START = 0x63;
    public static final byte PAGE_HEIGHT = 0x64;
    public static final byte PAGE_SIZE = 0x65;
    public static final byte PRINT_TIMES = 0x66;
    public static final byte MARGIN_TOP = 0x67;
    public static final byte PAGE_NUMBER = 0x68;
    public static final byte ALLOW_PRINT_CLEAR = 0x69;
    /** Band check after each 200 rows: [band], answered [01]. */
    public static final byte BAND_CHECK = 0x6A;
    /** Row check after each band: [rows], answered [01] accepted or [03] resend. */
    public static final byte ROW_CHECK = 0x6B;

    /** Progress query, answered by B3 [count(2) status 00 free(2) error printerStatus rfidLen rfid...]. */
    public static final byte[] PROGRESS_QUERY_COMMAND = frame(0xA3, 0x01);
    /** Cancel print, answered by D0 [01] (done) or [00] (wait). */
    public static final byte[] CANCEL_PRINT_COMMAND = frame(0xC0, 0x01);
    /** End of page, answered by E4 [01] or [00]. */
    public static final byte[] END_PAGE_COMMAND = frame(0xD4, 0x01);
    /** End of job, answered by F4 [01] or [00]. */
    public static final byte[] END_PRINT_COMMAND = frame(0xE4, 0x01);

    // ---- Reply heads ----

    /** Progress frame 55 55 B3. */
    public static final byte[] progressHeader = head(0xB3);
    /**
     * Every progress-named alias is the same 55 55 B3 array, the reply to A3 (0xA3 + 0x10).
     */
    public static final byte[] PROGRESS_HEADER = progressHeader;
    public static final byte[] PAGE_RECORD_HEADER = progressHeader;
    public static final byte[] pageRecordPattern = progressHeader;
    public static final byte[] pageProgressHead = progressHeader;
    public static final byte[] PAGE_NUMBER_HEADER = progressHeader;
    public static final byte[] progressPattern = progressHeader;
    public static final byte[] PAGE_PROGRESS_HEAD = progressHeader;
    public static final byte[] pageResponseFlag = progressHeader;
    public static final byte[] PRINT_QUANTITY_HEADER = progressHeader;

    /** Printer error frame 55 55 DB, the code in the first payload byte. */
    public static final byte[] errorHeader = head(0xDB);
    /**
     * All these names share the 55 55 DB head, pageEndPattern included.
     */
    public static final byte[] ERROR_HEADER = errorHeader;
    public static final byte[] ERROR_RECORD_HEADER = errorHeader;
    public static final byte[] pageEndPattern = errorHeader;
    public static final byte[] errorResponseHead = errorHeader;
    public static final byte[] ABNORMAL_HEADER = errorHeader;
    public static final byte[] errorPattern = errorHeader;
    public static final byte[] PRINT_ERROR_HEAD = errorHeader;
    public static final byte[] errorResponseFlag = errorHeader;

    /** Page notice 55 55 E0 (page number big-endian in the payload). */
    public static final byte[] PAGE_STATUS_PATTERN = head(0xE0);
    /**
     * Alias of the page notice head.
     */
    public static final byte[] pageResponseHeader = PAGE_STATUS_PATTERN;
    /** Cancel acknowledgement 55 55 D0. */
    public static final byte[] CANCEL_ACK_PATTERN = head(0xD0);
    /**
     * D0 is 0xC0 + 0x10, the reply type of CANCEL_PRINT_COMMAND.
     */
    public static final byte[] cancelResponseHeader = CANCEL_ACK_PATTERN;
    /** End acknowledgement 55 55 F4. */
    public static final byte[] END_ACK_PATTERN = head(0xF4);
    /**
     * F4 is 0xE4 + 0x10, the reply type of END_PRINT_COMMAND.
     */
    public static final byte[] endResponseHeader = END_ACK_PATTERN;

    // ---- Generic status replies (type 0x00) ----

    public static final byte[] FAILURE_RESPONSE = frame(0x00, 0x01);
    /**
     * Type 0x00 with payload 01. DataCheck's readers test only for the unsupported and busy
     * frames, so this frame reaches them as a reply without an answer frame, which gives -1.
     */
    public static final byte[] RESPONSE_FAILED = FAILURE_RESPONSE;
    public static final byte[] FAILED_RESPONSE = FAILURE_RESPONSE;
    public static final byte[] REJECTED_REPLY = FAILURE_RESPONSE;
    public static final byte[] ERROR_RESPONSE = FAILURE_RESPONSE;

    /**
     * Type 0x00 with payload 02; replyCode, replyValue and checkPrinterInfo map it to -2, after
     * testing for unsupported.
     */
    public static final byte[] BUSY_RESPONSE = frame(0x00, 0x02);
    public static final byte[] BUSY_PATTERN = BUSY_RESPONSE;

    /**
     * Type 0x00 with payload 03; each DataCheck reader tests for it first and maps it to -3.
     */
    public static final byte[] NOT_SUPPORTED_RESPONSE = frame(0x00, 0x03);
    public static final byte[] RESPONSE_NOT_SUPPORTED = NOT_SUPPORTED_RESPONSE;
    public static final byte[] UNSUPPORTED_RESPONSE = NOT_SUPPORTED_RESPONSE;
    public static final byte[] UNSUPPORTED_PATTERN = NOT_SUPPORTED_RESPONSE;
    public static final byte[] UNSUPPORTED_REPLY = NOT_SUPPORTED_RESPONSE;

    // ---- Flags the print tasks set when a job fails or stops ----

    public static volatile boolean aborted;
    /**
     * Volatile, so a value set on a print thread is seen by other threads without locking; each
     * flag is a single read or write, not an atomic test-and-set.
     */
    public static volatile boolean errorOccurred;
    public static volatile boolean printFailed;
    public static volatile boolean cancelled;
    public static volatile boolean isAbnormal;
    public static volatile boolean disconnected;
    public static volatile boolean abnormalFlag;
    public static volatile boolean abnormalDetected;
    public static volatile boolean printerErrorOccurred;
}
