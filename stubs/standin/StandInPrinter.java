/*
 * Stand-in for a label printer (a device): a plain device stand-in, not a real printer and not any
 * vendor's code. It answers the SDK's own protocol over one stream pair, using the command table
 * of the SDK's PrinterConstants, and answers everything from what it has been told and what it has
 * received.
 */
package standin;

import com.melbebex.www.jcprintersdk.ImageDataUtil;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.data.DataGenerator;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A label printer speaking the SDK's frame protocol {@code 55 55 type len payload xor AA AA}.
 * <p>
 * Whoever starts it sets its type id, protocol version and versions. It keeps the settings it is
 * sent (label type, density, speed, print mode, auto-shutdown time, Wi-Fi name and password, ...)
 * and answers the getters from them. In a job it takes the page frames and the row data, checks
 * the rows a band check names against the rows it received, counts pages and copies, and answers
 * progress (B3), page end and job end from those counts. Printing is instant: a page counts as
 * printed, with all its copies, when its end arrives.
 * <p>
 * One thread serves one link for the whole exchange, and every byte it answers is written from
 * that thread (piped streams fail once the thread that last wrote to them has ended).
 */
public class StandInPrinter {

    /** What the printer answers to the connect request. */
    public enum ConnectAnswer {
        /** The protocol version (D1 [0..2]). */
        NORMAL,
        /** The busy reply (D1 [10 00 00 00 00]). */
        BUSY,
        /** The generic "unsupported" status frame. */
        UNSUPPORTED,
        /** The firmware-error reply (D1 [0F]). */
        FIRMWARE_ERROR
    }

    /** Delay between two page notices (E0), so a reader sees each one on its own. */
    private static final long NOTICE_INTERVAL_MS = 150;

    // ---- Identity, set by whoever starts it ----
    private final int typeId;
    private final int protocolVersion;
    private String hardwareVersion = "1.00";
    private String softwareVersion = "1.00";
    private String serial = "";
    private String bluetoothAddress = "00:00:00:00:00:00";
    private int battery = 4;
    private int cacheSize = 1000;
    private int packetSize = 200;
    private int colorSupport = 0;
    private boolean rfidSupported = false;
    private int dpi = 203;
    private int headWidth = 384;
    private int labelGap = 16;
    private int areaCode = 1;

    // ---- Settings it has been sent ----
    private int labelType = 1;
    private int density = 3;
    private int speed = 3;
    private int printMode = 1;
    private int autoShutdownTime = 2;
    private int language = 0;
    private int deviceVoice = 1;
    private int bluetoothVoice = 1;
    private int antiLevel = 0;
    private int labelMaterial = 0;
    private int calibration = 0;
    private String wifiName = "";
    private String wifiPassword = "";

    // ---- Behaviour asked for by a test ----
    private ConnectAnswer connectAnswer = ConnectAnswer.NORMAL;
    private int dropAfterPages = -1;
    private boolean resendOnce = false;

    // ---- Job state ----
    private boolean jobActive;
    private int jobTotal;
    private int jobCopies;
    private int jobPages;
    private boolean pageOpen;
    private boolean pageNotices;
    private int pageHeight;
    private int pageWidth;
    private int pageCopies = 1;
    private int acceptedRows;
    private int pendingRows;
    private final List<int[]> history = new ArrayList<>();

    // ---- Totals ----
    private volatile int pagesReceived;
    private volatile int copiesPrinted;
    private volatile int jobsStarted;
    private volatile int jobsEnded;
    private volatile int rowsReceived;
    private volatile int heartbeats;

    private Link link;

    /**
     * @param typeId          the printer type id it reports (e.g. 256)
     * @param protocolVersion its protocol version: the connect reply carries up to 2, the status
     *                        block carries the version itself
     */
    public StandInPrinter(int typeId, int protocolVersion) {
        this.typeId = typeId;
        this.protocolVersion = protocolVersion;
    }

    // ---- Setup ----

    /** Hardware version "major.minor", e.g. "4.01". */
    public synchronized void setHardwareVersion(String version) {
        hardwareVersion = version;
    }

    /** Software (firmware) version "major.minor", e.g. "4.01". */
    public synchronized void setSoftwareVersion(String version) {
        softwareVersion = version;
    }

    public synchronized void setSerial(String serial) {
        this.serial = serial;
    }

    /** Bluetooth address "AA:BB:CC:DD:EE:FF". */
    public synchronized void setBluetoothAddress(String address) {
        bluetoothAddress = address;
    }

    public synchronized void setBattery(int battery) {
        this.battery = battery;
    }

    /** Buffer size in rows, reported in the status block and counted down by rows not yet checked. */
    public synchronized void setCacheSize(int rows) {
        cacheSize = rows;
    }

    /** Rows per band the SDK should send, reported in the status block. */
    public synchronized void setPacketSize(int rows) {
        packetSize = rows;
    }

    public synchronized void setColorSupport(int colorSupport) {
        this.colorSupport = colorSupport;
    }

    public synchronized void setRfidSupported(boolean supported) {
        rfidSupported = supported;
    }

    public synchronized void setConnectAnswer(ConnectAnswer answer) {
        connectAnswer = answer;
    }

    /**
     * Drops the link mid-job: once {@code pages} pages of a job have been received, the next page
     * start gets no answer and both streams are closed.
     */
    public synchronized void dropLinkAfterPages(int pages) {
        dropAfterPages = pages;
    }

    /** Answers the next row check with "send the band again" (7B [03]) once. */
    public synchronized void resendBandOnce() {
        resendOnce = true;
    }

    // ---- Link ----

    /**
     * Serves the protocol on a stream pair on a thread of its own, until {@link #stop()}, the end
     * of the input or a dropped link. A link already served is stopped first.
     *
     * @param fromSdk the stream the SDK's frames arrive on
     * @param toSdk   the stream the answers go to
     */
    public void start(InputStream fromSdk, OutputStream toSdk) {
        start(fromSdk, toSdk, null);
    }

    /**
     * As {@link #start(InputStream, OutputStream)}; {@code closeable} (e.g. a socket) is closed
     * with the link.
     */
    public void start(InputStream fromSdk, OutputStream toSdk, Closeable closeable) {
        Link next = new Link(fromSdk, toSdk, closeable);
        Link previous;
        synchronized (this) {
            previous = link;
            link = next;
        }
        if (previous != null) {
            previous.close();
        }
        next.thread.start();
    }

    /** Stops serving and closes the link. */
    public void stop() {
        Link current;
        synchronized (this) {
            current = link;
            link = null;
        }
        if (current != null) {
            current.close();
        }
    }

    public boolean isRunning() {
        Link current = link;
        return current != null && !current.closed;
    }

    // ---- What it has been told and received ----

    public int getPagesReceived() {
        return pagesReceived;
    }

    public int getCopiesPrinted() {
        return copiesPrinted;
    }

    public int getJobsStarted() {
        return jobsStarted;
    }

    public int getJobsEnded() {
        return jobsEnded;
    }

    public int getRowsReceived() {
        return rowsReceived;
    }

    /** Connect requests and heartbeats received: the SDK's heartbeat sends one or the other. */
    public int getHeartbeats() {
        return heartbeats;
    }

    public synchronized int getLabelType() {
        return labelType;
    }

    public synchronized int getDensity() {
        return density;
    }

    public synchronized int getSpeed() {
        return speed;
    }

    public synchronized int getPrintMode() {
        return printMode;
    }

    public synchronized int getAutoShutdownTime() {
        return autoShutdownTime;
    }

    public synchronized String getWifiName() {
        return wifiName;
    }

    public synchronized String getWifiPassword() {
        return wifiPassword;
    }

    // ---- Protocol ----

    private static int type(byte[] command) {
        return command[2] & 0xFF;
    }

    private static boolean is(int type, byte[] command) {
        return type == type(command);
    }

    private static boolean is(int type, byte command) {
        return type == (command & 0xFF);
    }

    private static int u16(byte[] payload, int i) {
        return payload.length > i + 1 ? ((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF) : 0;
    }

    private static int u8(byte[] payload) {
        return payload.length > 0 ? payload[0] & 0xFF : 0;
    }

    /** A frame {@code 55 55 type len payload xor AA AA}. */
    static byte[] frame(int type, byte... payload) {
        return DataGenerator.buildFrame((byte) type, payload);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** "4.01" as [4, 1]. */
    private static byte[] version(String version) {
        int hundredths;
        try {
            hundredths = (int) Math.round(Double.parseDouble(version) * 100);
        } catch (NumberFormatException | NullPointerException e) {
            hundredths = 0;
        }
        return bytes(hundredths / 100, hundredths % 100);
    }

    /** "AA:BB:CC:DD:EE:FF" as six bytes. */
    private static byte[] address(String address) {
        byte[] b = new byte[6];
        String[] parts = address == null ? new String[0] : address.split(":");
        for (int i = 0; i < 6 && i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    /** The reply to {@code command} with the given payload: type = command type + 0x10. */
    private static byte[] reply(int commandType, byte... payload) {
        return frame((commandType + 0x10) & 0xFF, payload);
    }

    private static byte[] ok(int commandType) {
        return reply(commandType, (byte) 0x01);
    }

    /**
     * Handles one received frame and returns the answer, or null for none.
     */
    synchronized byte[] handle(Link from, int type, byte[] payload) {
        if (is(type, PrinterConstants.CONNECT_COMMAND)) {
            heartbeats++;
            switch (connectAnswer) {
                case BUSY:
                    return PrinterConstants.CONNECT_RESPONSE_BUSY;
                case UNSUPPORTED:
                    return PrinterConstants.NOT_SUPPORTED_RESPONSE;
                case FIRMWARE_ERROR:
                    return PrinterConstants.CONNECT_RESPONSE_FIRMWARE_ERROR;
                default:
                    return reply(type, (byte) Math.min(protocolVersion, 2));
            }
        }
        if (is(type, PrinterConstants.PRINTER_TYPE_COMMAND)) {
            return reply(type, bytes(typeId >> 8, typeId));
        }
        if (is(type, PrinterConstants.STATUS_DATA_COMMAND)) {
            return reply(type, statusBlock());
        }
        if (is(type, PrinterConstants.CONFIG_DATA_COMMAND)) {
            return reply(type, configBlock());
        }
        if (is(type, PrinterConstants.CHINK_HEIGHT_COMMAND)) {
            return reply(type, bytes(labelGap >> 8, labelGap));
        }
        if (is(type, PrinterConstants.HEARTBEAT_COMMAND) || is(type, PrinterConstants.HEARTBEAT_COMMAND_V3)) {
            heartbeats++;
            // [free (0) or busy (1), battery, cover (0 closed), paper (0 loaded), rfid (0 none)]
            return reply(type, bytes(jobActive ? 1 : 0, battery, 0, 0, 0));
        }
        if (is(type, PrinterConstants.PROBE_COMMAND)) {
            return ok(type);
        }
        // Getters
        if (is(type, PrinterConstants.DENSITY_GET)) {
            return reply(type, (byte) density);
        }
        if (is(type, PrinterConstants.SPEED_GET)) {
            return reply(type, (byte) speed);
        }
        if (is(type, PrinterConstants.LABEL_TYPE_GET)) {
            return reply(type, (byte) labelType);
        }
        if (is(type, PrinterConstants.AREA_CODE_GET)) {
            return reply(type, bytes(areaCode >> 8, areaCode));
        }
        if (is(type, PrinterConstants.GET_LANGUAGE_COMMAND)) {
            return reply(type, (byte) language);
        }
        if (is(type, PrinterConstants.AUTO_SHUTDOWN_TIME_GET)) {
            return reply(type, (byte) autoShutdownTime);
        }
        if (is(type, PrinterConstants.DEVICE_VOICE_GET)) {
            return reply(type, (byte) deviceVoice);
        }
        if (is(type, PrinterConstants.ELECTRICITY_GET)) {
            return reply(type, (byte) battery);
        }
        if (is(type, PrinterConstants.BLUETOOTH_VOICE_GET)) {
            return reply(type, (byte) bluetoothVoice);
        }
        if (is(type, PrinterConstants.SN_GET)) {
            return reply(type, serial.getBytes(StandardCharsets.US_ASCII));
        }
        if (is(type, PrinterConstants.SOFTWARE_VERSION_GET)) {
            return reply(type, version(softwareVersion));
        }
        if (is(type, PrinterConstants.HARDWARE_VERSION_GET)) {
            return reply(type, version(hardwareVersion));
        }
        if (is(type, PrinterConstants.BLUETOOTH_ADDRESS_GET)) {
            return reply(type, address(bluetoothAddress));
        }
        if (is(type, PrinterConstants.PRINTER_INFORMATION_COMMAND)) {
            byte[] sw = version(softwareVersion);
            byte[] hw = version(hardwareVersion);
            return reply(type, bytes(sw[0], sw[1], hw[0], hw[1], rfidSupported ? 1 : 0, rfidSupported ? 1 : 0));
        }
        if (is(type, PrinterConstants.RFID_INFO_COMMAND) || is(type, PrinterConstants.RFID2_INFO_COMMAND)) {
            // No tag on the loaded labels: a one-byte payload.
            return rfidSupported ? reply(type, (byte) 0) : PrinterConstants.NOT_SUPPORTED_RESPONSE;
        }
        if (is(type, PrinterConstants.RFID_SUCCESS_TIMES_COMMAND)) {
            return rfidSupported ? reply(type, bytes(0, 0, 0, 0, 0)) : PrinterConstants.NOT_SUPPORTED_RESPONSE;
        }
        if (is(type, PrinterConstants.PRINTING_HISTORY_COMMAND)) {
            // One 4-byte record per finished job, the latest 60: [pages(2) copies(2)].
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            for (int i = Math.max(0, history.size() - 60); i < history.size(); i++) {
                int[] job = history.get(i);
                records.write(bytes(job[0] >> 8, job[0], job[1] >> 8, job[1]), 0, 4);
            }
            return reply(type, records.toByteArray());
        }
        if (is(type, PrinterConstants.BUSY_QUERY_COMMAND)) {
            return reply(type, (byte) (jobActive ? 1 : 0));
        }
        if (is(type, PrinterConstants.WIFI_CONFIG_COMMAND)) {
            byte[] name = wifiName.getBytes(StandardCharsets.UTF_8);
            return reply(type, name.length == 0 ? new byte[1] : name);
        }
        // Setters
        if (is(type, PrinterConstants.DENSITY_SET)) {
            density = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.SPEED_SET)) {
            speed = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.LABEL_TYPE_SET)) {
            // 0 names no label type: refused.
            if (u8(payload) == 0) {
                return reply(type, (byte) 0);
            }
            labelType = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.POSITIONING_CALIBRATION_SET)) {
            calibration = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.AUTO_SHUTDOWN_TIME_SET)) {
            autoShutdownTime = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.LANGUAGE_SET)) {
            language = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.DEVICE_VOICE_SET)) {
            deviceVoice = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.BLUETOOTH_VOICE_SET)) {
            bluetoothVoice = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.ANTI_LEVEL_SET)) {
            antiLevel = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.LABEL_MATERIAL_SET)) {
            labelMaterial = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.PRINT_MODE_SET)) {
            printMode = u8(payload);
            return ok(type);
        }
        if (is(type, PrinterConstants.WRITE_RFID)) {
            return rfidSupported ? ok(type) : PrinterConstants.NOT_SUPPORTED_RESPONSE;
        }
        if (is(type, PrinterConstants.RESET_SET)) {
            labelType = 1;
            density = 3;
            speed = 3;
            printMode = 1;
            return ok(type);
        }
        if (is(type, PrinterConstants.WIFI_SET)) {
            // [nameLen name pwdLen pwd]
            int nameLen = u8(payload);
            if (payload.length < nameLen + 2 || payload.length < nameLen + 2 + (payload[nameLen + 1] & 0xFF)) {
                return reply(type, (byte) 0);
            }
            wifiName = new String(payload, 1, nameLen, StandardCharsets.UTF_8);
            wifiPassword = new String(payload, nameLen + 2, payload[nameLen + 1] & 0xFF, StandardCharsets.UTF_8);
            return ok(type);
        }
        return handleJob(from, type, payload);
    }

    /** The print flow: job, pages, rows, checks, progress, cancel and end. */
    private byte[] handleJob(Link from, int type, byte[] payload) {
        if (is(type, PrinterConstants.PRINT_START) || is(type, PrinterConstants.PRINT_START_V3)
                || is(type, PrinterConstants.PRINT_START_V4)) {
            jobActive = true;
            jobTotal = is(type, PrinterConstants.PRINT_START) ? 0 : u16(payload, 0);
            jobCopies = 0;
            jobPages = 0;
            pageOpen = false;
            jobsStarted++;
            return ok(type);
        }
        if (is(type, PrinterConstants.PAGE_START)) {
            if (dropAfterPages >= 0 && jobPages >= dropAfterPages) {
                dropAfterPages = -1;
                from.close();
                return null;
            }
            jobActive = true;
            pageOpen = true;
            // The 2-byte form [01 16] asks for a page notice (E0) per printed copy.
            pageNotices = payload.length >= 2 && payload[1] == 16;
            pageHeight = 0;
            pageWidth = 0;
            pageCopies = 1;
            acceptedRows = 0;
            pendingRows = 0;
            return ok(type);
        }
        if (is(type, PrinterConstants.PAGE_HEIGHT)) {
            pageHeight = u16(payload, 0);
            return ok(type);
        }
        if (is(type, PrinterConstants.PAGE_SIZE)) {
            // [height(2) width(2)] [count(2)] [margin(2) slice]
            pageHeight = u16(payload, 0);
            pageWidth = u16(payload, 2);
            if (payload.length >= 6) {
                pageCopies = Math.max(1, u16(payload, 4));
            }
            return ok(type);
        }
        if (is(type, PrinterConstants.PRINT_TIMES)) {
            pageCopies = Math.max(1, u16(payload, 0));
            return ok(type);
        }
        if (is(type, PrinterConstants.MARGIN_TOP) || is(type, PrinterConstants.PAGE_NUMBER)) {
            return ok(type);
        }
        if (is(type, PrinterConstants.ALLOW_PRINT_CLEAR)) {
            pendingRows = 0;
            return ok(type);
        }
        if (is(type, ImageDataUtil.BLANK_ROWS) || is(type, ImageDataUtil.DOT_ROWS)) {
            // Row data (no answer): blank rows [row(2) count], dot rows [row(2) n0 n1 n2 count bits...].
            int count = is(type, ImageDataUtil.BLANK_ROWS) ? (payload.length > 2 ? payload[2] & 0xFF : 0) : (payload.length > 5 ? payload[5] & 0xFF : 0);
            pendingRows += count;
            rowsReceived += count;
            return null;
        }
        if (is(type, PrinterConstants.BAND_CHECK)) {
            acceptedRows += pendingRows;
            pendingRows = 0;
            return ok(type);
        }
        if (is(type, PrinterConstants.ROW_CHECK)) {
            // [rows sent so far in the page]: taken when that many rows arrived, else sent again.
            int rows = u16(payload, 0);
            if (resendOnce || acceptedRows + pendingRows < rows) {
                resendOnce = false;
                pendingRows = 0;
                return reply(type, (byte) 0x03);
            }
            acceptedRows += pendingRows;
            pendingRows = 0;
            return ok(type);
        }
        if (is(type, PrinterConstants.PROGRESS_QUERY_COMMAND)) {
            // [copies printed in the job(2) status 00 free rows(2) error printerStatus rfidLen]
            int free = Math.max(0, cacheSize - pendingRows);
            return reply(type, bytes(jobCopies >> 8, jobCopies, jobActive ? 1 : 0, 0, free >> 8, free, 0, 0, 0));
        }
        if (is(type, PrinterConstants.END_PAGE_COMMAND)) {
            if (!pageOpen) {
                return reply(type, (byte) 0);
            }
            pageOpen = false;
            acceptedRows += pendingRows;
            pendingRows = 0;
            pagesReceived++;
            jobPages++;
            for (int i = 0; i < pageCopies; i++) {
                jobCopies++;
                copiesPrinted++;
                if (pageNotices) {
                    from.notice(frame(0xE0, bytes(jobCopies >> 8, jobCopies)));
                }
            }
            return ok(type);
        }
        if (is(type, PrinterConstants.CANCEL_PRINT_COMMAND)) {
            pageOpen = false;
            pendingRows = 0;
            return ok(type);
        }
        if (is(type, PrinterConstants.END_PRINT_COMMAND)) {
            // "Wait" while page notices are still to go out.
            if (from.hasNotices()) {
                return reply(type, (byte) 0);
            }
            if (jobActive) {
                jobActive = false;
                jobsEnded++;
                history.add(new int[]{jobPages, jobCopies});
            }
            return ok(type);
        }
        return PrinterConstants.NOT_SUPPORTED_RESPONSE;
    }

    /** The status block (B5) payload, laid out as ByteResolveUtil and JCPrinter read it. */
    private byte[] statusBlock() {
        int sendLength = 1024;
        int interval = 0;
        return bytes(
                cacheSize >> 8, cacheSize,          // single-colour cache (rows)
                packetSize >> 8, packetSize,        // rows per band
                cacheSize >> 8, cacheSize,          // double-colour cache
                sendLength >> 8, sendLength,        // send packet length (bytes)
                interval,                           // packet interval (ms)
                0,                                  // reserved
                colorSupport,
                protocolVersion,
                0, 0, 0, 0,                         // reserved
                0,                                  // factory data length
                1, autoShutdownTime,                // auto-shutdown block
                sendLength >> 8, sendLength, interval);
    }

    /** The configuration block (B8) payload: items [number][length][bytes], as ConfigBean reads them. */
    private byte[] configBlock() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        item(b, 1, 1 << language);                       // languages
        item(b, 2, 1 << printMode);                      // print modes
        item(b, 3, rfidSupported ? 1 : 0);               // high-frequency RFID
        item(b, 4, dpi >> 8, dpi);
        item(b, 5, rfidSupported ? 1 : 0);               // RFID support
        item(b, 6, 4, 0);                                // battery max, min
        item(b, 7, 5, 1);                                // density max, min
        item(b, 8, 5, 1);                                // speed max, min
        item(b, 9, 0, 0, 0, 1 << labelType);             // label types
        item(b, 10, headWidth >> 8, headWidth);
        item(b, 11, cacheSize >> 8, cacheSize);          // max print height
        item(b, 12, labelGap);
        item(b, 13, 0);                                  // head position
        item(b, 14, deviceVoice);
        item(b, 15, 0);
        item(b, 16, 1 << Math.min(protocolVersion, 7));
        item(b, 17, 60, 0);                              // auto shutdown max, min
        item(b, 18, 0);                                  // no cutter
        item(b, 19, 0, 0);
        item(b, 20, 0);
        item(b, 21, 0);
        item(b, 22, 0);
        return b.toByteArray();
    }

    private static void item(ByteArrayOutputStream b, int number, int... values) {
        b.write(number);
        b.write(values.length);
        for (int v : values) {
            b.write(v & 0xFF);
        }
    }

    /**
     * One served stream pair: its thread reads frames, answers them, and writes the page notices
     * when they fall due.
     */
    final class Link {
        final InputStream in;
        final OutputStream out;
        final Closeable closeable;
        final Thread thread;
        volatile boolean closed;
        private final ArrayDeque<Object[]> notices = new ArrayDeque<>();
        private long nextNotice;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Link(InputStream in, OutputStream out, Closeable closeable) {
            this.in = in;
            this.out = out;
            this.closeable = closeable;
            thread = new Thread(this::serve, "StandInPrinter-" + typeId);
            thread.setDaemon(true);
        }

        /** Queues a page notice, written {@link #NOTICE_INTERVAL_MS} after the previous one. */
        void notice(byte[] frame) {
            synchronized (notices) {
                long now = System.currentTimeMillis();
                nextNotice = Math.max(now + NOTICE_INTERVAL_MS, nextNotice + NOTICE_INTERVAL_MS);
                notices.add(new Object[]{nextNotice, frame});
            }
        }

        boolean hasNotices() {
            synchronized (notices) {
                return !notices.isEmpty();
            }
        }

        void close() {
            closed = true;
            try {
                out.close();
            } catch (IOException ignored) {
                // already closed
            }
            try {
                in.close();
            } catch (IOException ignored) {
                // already closed
            }
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }

        private void serve() {
            byte[] buffer = new byte[4096];
            while (!closed) {
                try {
                    sendDueNotices();
                    int n;
                    if (hasNotices() && in.available() <= 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    n = in.read(buffer, 0, Math.max(1, Math.min(buffer.length, in.available())));
                    if (n < 0) {
                        break;
                    }
                    received.write(buffer, 0, n);
                    answerFrames();
                } catch (InterruptedException e) {
                    break;
                } catch (IOException e) {
                    // A pipe whose last writer thread has ended fails until the SDK writes again.
                    if (closed || !(in instanceof PipedInputStream) || "Pipe closed".equals(e.getMessage())) {
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
            closed = true;
        }

        private void sendDueNotices() throws IOException {
            while (true) {
                byte[] frame;
                synchronized (notices) {
                    Object[] next = notices.peek();
                    if (next == null || (Long) next[0] > System.currentTimeMillis()) {
                        return;
                    }
                    notices.poll();
                    frame = (byte[]) next[1];
                }
                write(frame);
            }
        }

        private void write(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }

        /** Takes every complete frame from the bytes received and answers it; skips bytes that form none. */
        private void answerFrames() throws IOException {
            byte[] data = received.toByteArray();
            int i = 0;
            while (i + 7 <= data.length && !closed) {
                if (data[i] != 0x55 || data[i + 1] != 0x55) {
                    i++;
                    continue;
                }
                int len = data[i + 3] & 0xFF;
                if (i + 7 + len > data.length) {
                    break;
                }
                byte xor = (byte) (data[i + 2] ^ data[i + 3]);
                for (int j = 0; j < len; j++) {
                    xor ^= data[i + 4 + j];
                }
                if (xor != data[i + 4 + len] || data[i + 5 + len] != (byte) 0xAA || data[i + 6 + len] != (byte) 0xAA) {
                    i++;
                    continue;
                }
                byte[] answer = handle(this, data[i + 2] & 0xFF, Arrays.copyOfRange(data, i + 4, i + 4 + len));
                i += 7 + len;
                if (answer != null && !closed) {
                    write(answer);
                }
            }
            received.reset();
            if (i < data.length) {
                received.write(data, i, data.length - i);
            }
        }
    }
}
