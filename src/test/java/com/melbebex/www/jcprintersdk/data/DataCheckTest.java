/*
 * Checks the framing of the SDK's printer protocol and how DataCheck reads replies. A frame is
 * 0x55 0x55, a type, a payload length, the payload, the XOR of type, length and payload, then 0xAA
 * 0xAA. replyTo builds replies with the same DataGenerator.buildFrame used for commands. The tests
 * then feed DataCheck frames with leading noise, cut trailers, spoiled checksums and foreign
 * types, as well as the fixed busy and not-supported replies, which read as -2 and -3.
 */
package com.melbebex.www.jcprintersdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.melbebex.www.jcprintersdk.PrinterConstants;

import org.junit.Test;

import java.util.Arrays;

/**
 * Frames of the SDK's printer protocol and how replies are read.
 */
public class DataCheckTest {

    /** A reply frame to the given command: type + 0x10, the given payload. */
    private static byte[] replyTo(byte[] command, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        // command[2] is the type byte that follows the two 0x55 header bytes, so the reply type is
        // the command type plus 0x10, and buildFrame supplies a valid checksum and trailer.
        return DataGenerator.buildFrame((byte) (command[2] + 0x10), bytes);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void commandFrameCarriesTypeLengthPayloadAndXor() {
        byte[] frame = DataGenerator.buildFrame((byte) 0x41, (byte) 0x03);
        // xor = 0x41 ^ 0x01 ^ 0x03 = 0x43
        assertArrayEquals(new byte[]{0x55, 0x55, 0x41, 0x01, 0x03, 0x43, (byte) 0xAA, (byte) 0xAA}, frame);
        // Here the checksum is 0xA3 ^ 0x01 ^ 0x01 = 0xA3, which equals the type byte.
        assertArrayEquals(new byte[]{0x55, 0x55, (byte) 0xA3, 0x01, 0x01, (byte) 0xA3, (byte) 0xAA, (byte) 0xAA},
                PrinterConstants.PROGRESS_QUERY_COMMAND);
    }

    @Test
    public void goodReplyIsFoundAndRead() {
        // The two stray bytes ahead of the frame mean the parser has to search for the header
        // rather than expect it at index 0.
        byte[] reply = concat(new byte[]{0x00, 0x13}, replyTo(PrinterConstants.SOFTWARE_VERSION_GET, 4, 1));
        byte[] frame = DataCheck.parseContainHeadData(reply, PrinterConstants.SOFTWARE_VERSION_GET);
        // The payload bytes 4 and 1 are read as the version text "4.01".
        assertEquals("4.01", DataCheck.checkPrinterSoftWareVersion(frame, false));
        assertEquals(0, DataCheck.replyCode(replyTo(new byte[]{0x55, 0x55, 0x41}, 1), (byte) 0x41, -1));
    }

    @Test
    public void unsupportedReplyGivesMinusThree() {
        byte[] reply = PrinterConstants.NOT_SUPPORTED_RESPONSE;
        assertNull(DataCheck.parseContainHeadData(reply, PrinterConstants.DENSITY_GET));
        assertEquals(-3, DataCheck.replyValue(reply, PrinterConstants.DENSITY_GET));
        assertEquals(-3, DataCheck.checkPrinterInfo(9, reply));
    }

    @Test
    public void busyReplyGivesMinusTwo() {
        assertEquals(-2, DataCheck.replyCode(PrinterConstants.BUSY_RESPONSE, (byte) 0x41, -1));
        assertEquals(-2, DataCheck.checkPrinterInfo(6, PrinterConstants.BUSY_RESPONSE));
    }

    @Test
    public void shortFrameIsNoReply() {
        byte[] full = replyTo(PrinterConstants.PRINTER_TYPE_COMMAND, 0x01, 0x00);
        // Dropping the last two bytes removes the 0xAA 0xAA trailer, so the frame is incomplete.
        byte[] cut = Arrays.copyOf(full, full.length - 2);
        assertNull(DataCheck.parseContainHeadData(cut, PrinterConstants.PRINTER_TYPE_COMMAND));
        // The payload bytes 0x01 and 0x00 read as 0x0100 = 256.
        assertEquals(256, DataCheck.checkPrinterType(
                DataCheck.parseContainHeadData(full, PrinterConstants.PRINTER_TYPE_COMMAND)));
        assertFalse(DataCheck.isReplyComplete(cut, 0, 0x37, -1));
    }

    @Test
    public void foreignFrameIsSkipped() {
        // A well-formed frame of another type, and one with a wrong checksum.
        byte[] other = replyTo(PrinterConstants.DENSITY_GET, 3);
        byte[] bad = replyTo(PrinterConstants.SPEED_GET, 2);
        // The byte three from the end is the checksum, just before the two-byte trailer, and XOR
        // with 0x7F spoils it.
        bad[bad.length - 3] ^= 0x7F;
        byte[] reply = concat(other, bad);
        assertNull(DataCheck.parseContainHeadData(reply, PrinterConstants.SPEED_GET));
        // The well-formed density frame ahead of the broken one still reads as 3.
        assertEquals(3, DataCheck.replyValue(reply, PrinterConstants.DENSITY_GET));
        assertFalse(DataCheck.isContainData(reply, PrinterConstants.errorHeader));
    }
}
