/*
 * Decodes fields of the printer's status and configuration replies straight from the received byte
 * array, at the offset where the frame starts. The status readers use fixed offsets and check
 * neither bounds nor len. The caller must therefore check len before reading the optional fields,
 * or an ArrayIndexOutOfBoundsException follows. resolvePrinterConfig walks the configuration items
 * into one ConfigBean and returns null, never a partly filled bean, on any malformed input.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.SdkLog;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;

import java.util.Arrays;

/**
 * Reads the printer's status block and configuration block. Both are frames
 * {@code 55 55 type len payload xor AA AA}; {@code idx} is where the frame's {@code 55 55} starts,
 * so the length is at {@code idx + 3} and the payload starts at {@code idx + 4}.
 * <p>
 * Status block ({@code 55 55 B5}) payload, two-byte values high byte first:
 * <pre>
 *  idx+4..5   single-colour maximum cache size
 *  idx+6..7   packet size (rows per band)
 *  idx+8..9   double-colour maximum cache size
 *  idx+10..11 send packet length            (present when len >= 10)
 *  idx+12     packet interval, ms           (present when len >= 10)
 *  idx+13     reserved
 *  idx+14     colour support, 0 = single colour (present when len >= 13)
 *  idx+15     protocol version               (present when len >= 13)
 *  idx+16..19 reserved
 *  idx+20     factory data length, then the length-prefixed blocks JCPrinter reads itself
 * </pre>
 * Configuration block payload: items {@code [item number][item length][item bytes]} one after
 * another, each passed to {@link ConfigBean#printConfig(ConfigBean, int, byte[])}.
 */
public class ByteResolveUtil {

    private static final String TAG = "ByteResolveUtil";

    private ByteResolveUtil() {
    }

    public static int resolveSingleColorMaxCacheSize(byte[] data, int idx) {
        return readShort(data, idx + 4);
    }

    public static int resolvePacketSize(byte[] data, int idx) {
        return readShort(data, idx + 6);
    }

    public static int resolveDoubleColorMaxCacheSize(byte[] data, int idx) {
        return readShort(data, idx + 8);
    }

    public static int resolveSendPacketLength(byte[] data, int idx) {
        return readShort(data, idx + 10);
    }

    public static int resolvePacketInterval(byte[] data, int idx) {
        return ByteUtil.byte2int(data[idx + 12]);
    }

    public static int resolveSupportColor(byte[] data, int idx) {
        return ByteUtil.byte2int(data[idx + 14]);
    }

    public static int resolveProtocolVersion(byte[] data, int idx) {
        return ByteUtil.byte2int(data[idx + 15]);
    }

    /**
     * Parses the configuration items of the frame at idx. Returns null when the frame is cut short,
     * an item runs past the payload, or the payload holds no item.
     */
    public static ConfigBean resolvePrinterConfig(byte[] data, int idx) {
        // At least the 55 55, type and length bytes must be present before the length at idx+3 can
        // be read.
        if (data == null || idx < 0 || data.length < idx + 4) {
            SdkLog.error(TAG, "resolvePrinterConfig", "config frame too short");
            return null;
        }
        int length = ByteUtil.byte2int(data[idx + 3]);
        int start = idx + 4;
        // Only the payload end has to lie inside the array; the checksum and tail after it are not
        // checked.
        int end = start + length;
        if (end > data.length) {
            SdkLog.error(TAG, "resolvePrinterConfig", "config payload cut short: " + ByteUtil.toHexLog(data));
            return null;
        }
        ConfigBean bean = new ConfigBean();
        int items = 0;
        int position = start;
        // Each item needs at least its number and length bytes. A single leftover byte ends the
        // loop and is rejected below.
        while (position + 2 <= end) {
            int itemNumber = ByteUtil.byte2int(data[position]);
            int itemLength = ByteUtil.byte2int(data[position + 1]);
            int itemStart = position + 2;
            // A zero-length item counts as malformed, which also guarantees that position moves
            // forward on every pass.
            if (itemLength == 0 || itemStart + itemLength > end) {
                SdkLog.error(TAG, "resolvePrinterConfig", "bad config item " + itemNumber + " at " + position);
                return null;
            }
            try {
                // Each item gets its own copy, so printConfig cannot read past the item into the
                // next one.
                ConfigBean.printConfig(bean, itemNumber, Arrays.copyOfRange(data, itemStart, itemStart + itemLength));
            } catch (ArrayIndexOutOfBoundsException e) {
                // The item is shorter than its field needs.
                SdkLog.error(TAG, "resolvePrinterConfig", "config item " + itemNumber + " too short");
                return null;
            }
            items++;
            position = itemStart + itemLength;
        }
        // items == 0 rejects an empty payload, and position != end rejects a leftover byte. For
        // example, len 4 holding one item of length 1 stops at start+3, short of end at start+4,
        // and returns null.
        if (items == 0 || position != end) {
            return null;
        }
        return bean;
    }

    /**
     * Shifts the first byte up 8 bits and adds the second. When byte2int gives the unsigned byte
     * value, 01 80 reads as 0x0180 = 384.
     */
    private static int readShort(byte[] data, int position) {
        return (ByteUtil.byte2int(data[position]) << 8) + ByteUtil.byte2int(data[position + 1]);
    }
}
