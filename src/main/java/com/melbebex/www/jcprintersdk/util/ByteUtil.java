/*
 * Byte and hex helpers for the printer protocol. Every hex digit comes from one shared upper-case
 * table, so log text, plain hex and RFID strings all use the same format. The RFID parser and its
 * inverse round-trip: bytes written by convertRFIDBytesToString parse back to the same bytes.
 */
package com.melbebex.www.jcprintersdk.util;

/**
 * Byte helpers for the printer protocol: unsigned values, hex text for logs and the RFID (EPC)
 * hex strings a page carries.
 */
public class ByteUtil {

    /**
     * Index i holds the digit for the value i, so a 4-bit value picks its own character.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Only static helpers, so no instance is ever made.
     */
    private ByteUtil() {
    }

    /**
     * Unsigned value of a byte: 0xB5 gives 181.
     */
    public static int byte2int(byte b) {
        // Without the mask the byte would widen with its sign, so 0xB5 would give -75 instead of
        // 181.
        return b & 0xFF;
    }

    /**
     * Hex text for logs, bytes separated by spaces: {0x55, 0x55, 0xB5} gives "55 55 B5".
     */
    public static String toHexLog(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        // Two digits and one space per byte, which is enough for the text without the buffer
        // growing.
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            appendHex(builder, bytes[i]);
        }
        return builder.toString();
    }

    /**
     * Hex text without separators: {0x55, 0xB5} gives "55B5".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Exactly two digits per byte, so the builder never grows.
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            appendHex(builder, b);
        }
        return builder.toString();
    }

    /**
     * Parses an RFID (EPC) hex string, two digits a byte: "E2801160" gives {0xE2, 0x80, 0x11, 0x60}.
     *
     * @throws NumberFormatException for null, an odd number of digits or a non-hex digit
     */
    public static byte[] convertRFIDStringToBytes(String epc) {
        if (epc == null) {
            throw new NumberFormatException("RFID string is null");
        }
        // Whitespace around the string is dropped before the length check, so " E280 " parses as
        // two bytes.
        String hex = epc.trim();
        if (hex.length() % 2 != 0) {
            throw new NumberFormatException("RFID string has an odd number of digits: " + epc);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Each pair is parsed in base 16 into 0..255, and the cast keeps the low 8 bits: "E2"
            // is 226, which is stored as the byte -30, that is 0xE2.
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * RFID (EPC) bytes as upper-case hex, the inverse of {@link #convertRFIDStringToBytes(String)};
     * "" for null or no bytes.
     */
    public static String convertRFIDBytesToString(byte[] bytes) {
        return toHex(bytes);
    }

    private static void appendHex(StringBuilder builder, byte b) {
        // The high nibble is masked after the shift because a negative byte shifts in sign bits:
        // 0xB5 >> 4 is -5, and -5 & 0x0F is 11, which gives 'B'; the low nibble gives '5'.
        builder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
    }
}
