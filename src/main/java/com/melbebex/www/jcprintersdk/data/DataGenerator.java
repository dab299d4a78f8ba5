/*
 * Assembles complete protocol frames from a type byte and a payload, computing the length byte and
 * the xor check value. The error-report frame is one use of the general builder.
 */
package com.melbebex.www.jcprintersdk.data;

/**
 * Builds frames of the SDK's printer protocol: {@code 55 55 type len payload xor AA AA}, the xor
 * being taken over type, len and every payload byte.
 */
public class DataGenerator {

    /** Frame type of a printer error report; its one payload byte is the error code. */
    public static final byte ABNORMAL_TYPE = (byte) 0xDB;

    /**
     * No instances: both members are static.
     */
    private DataGenerator() {
    }

    /**
     * Builds one frame.
     *
     * @param type    frame type
     * @param payload payload, 0 to 255 bytes
     * @return the whole frame
     */
    public static byte[] buildFrame(byte type, byte... payload) {
        // A null payload is treated as empty, so the result is the 7-byte frame 55 55 type 00 xor
        // AA AA.
        int len = payload == null ? 0 : payload.length;
        byte[] frame = new byte[len + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = type;
        frame[3] = (byte) len;
        // Worked example for type 0xDB with the single payload byte 0x05: xor = 0xDB ^ 0x01 ^ 0x05
        // = 0xDF, giving 55 55 DB 01 05 DF AA AA.
        byte xor = (byte) (type ^ frame[3]);
        for (int i = 0; i < len; i++) {
            frame[4 + i] = payload[i];
            xor ^= payload[i];
        }
        frame[4 + len] = xor;
        frame[5 + len] = (byte) 0xAA;
        frame[6 + len] = (byte) 0xAA;
        return frame;
    }

    /**
     * The frame a printer sends to report error {@code code}: {@code 55 55 DB 01 code xor AA AA}.
     */
    public static byte[] generateAbnormalResponse(int code) {
        // Only the low 8 bits of code are sent, so 0x105 and 0x05 produce the same frame.
        return buildFrame(ABNORMAL_TYPE, (byte) code);
    }
}
