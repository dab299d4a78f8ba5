/*
 * Writes printer command text through one CallbackHandler for settings, print control, a hex
 * status query, and downloading a bitmap that is then placed once per label column. The inner
 * classes share the outer connection, column fields and offsetX. A job therefore runs setLabelSize
 * (which opens the format with ^XA and records offsetX), then drawImage, then print, whose text
 * ends with ^XZ.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrintMethod;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;
import com.snbc.sdk.unit.PrnUnit;

import java.io.IOException;
import java.util.Arrays;

public class BplzCommandWriter {

    public CallbackHandler connection = null;
    /**
     * columns and columnSpacing feed both the total print width in setLabelSize and the x steps in
     * drawImage, so set them before those calls; the defaults give one column with no gap.
     */
    public int columns = 1;
    public int columnSpacing = 0;
    /**
     * Set by setLabelSize to the single label width. drawImage uses it as the step between columns,
     * so call setLabelSize first.
     */
    public int offsetX = 0;

    public class ReservedCommandsA implements PrinterMarker {
    }

    public class ReservedCommandsB implements ListenerT {
    }

    public class SettingsCommands implements PrinterSettingsSender {

        @Override
        public void setDarkness(int darkness) throws IOException {
            // Only an upper bound is applied: 45 is sent as ~SD30, and values up to 30 pass
            // through unchanged.
            if (darkness > 30) {
                darkness = 30;
            }
            conn().write(String.format("~SD%d\r\n", darkness));
        }

        @Override
        public void setPaperMode(PaperMode mode) throws IOException {
            // WebSensing maps to W, Continue to N, and every other value, null included, falls
            // through to M in the ^MN command.
            int ch;
            if (mode == PaperMode.WebSensing) {
                ch = 'W';
            } else if (mode == PaperMode.Continue) {
                ch = 'N';
            } else {
                ch = 'M';
            }
            conn().write(String.format("^XA^JSA^MN%c^XZ\r\n", ch));
        }

        @Override
        public void setPrintDirection(PrinterDirection direction) throws IOException {
            // Only Normal and Rotation180 are accepted; any other direction, null included, throws
            // before anything is written.
            if (direction == PrinterDirection.Normal) {
                conn().write("^XA^PON^XZ\r\n");
            } else if (direction == PrinterDirection.Rotation180) {
                conn().write("^XA^POI^XZ\r\n");
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    public class PrintCommands implements PageSender {

        @Override
        public void print(int pageQty, int interval) throws IOException {
            // Zero is allowed for both arguments and only negatives throw; 3 pages with interval 0
            // give ^PQ3,,0^XZ, which also closes the format that setLabelSize opened.
            if (pageQty < 0) {
                throw new IllegalArgumentException();
            }
            if (interval < 0) {
                throw new IllegalArgumentException();
            }
            conn().write(String.format("^PQ%d,,%d^XZ\r\n", pageQty, interval));
        }

        @Override
        public void initialize() throws IOException {
            conn().write("~wn25@printpcs,s,a\r\n");
        }

        @Override
        public void cancel() throws IOException {
            conn().write("~JA");
        }
    }

    public class PrintMethodQuery implements PrinterQuery {

        @Override
        public PrintMethod getPrintMethod() throws IOException {
            // The parsed hex value is used as an index into PrintMethod.values(), so a reply of
            // 0001 selects the second constant and a value past the last constant throws
            // ArrayIndexOutOfBoundsException.
            return PrintMethod.values()[queryHexStatus("~~WN00@eep,r,0D,0,1~")];
        }
    }

    public class GraphicCommands implements BitmapSender {

        @Override
        public void setLabelSize(int labelWidth, int labelLength) throws IOException {
            // Total width covers every column plus the gaps between them: label width 200, 2
            // columns and spacing 10 give 200*2 + 1*10 = 410.
            int printWidth = labelWidth * columns + (columns - 1) * columnSpacing;
            conn().write(String.format("^XA^PW%d^LL%d\r\n", printWidth, labelLength));
            offsetX = labelWidth;
        }

        @Override
        public void drawImage(int x, int y, Bitmap bitmap) throws IOException {
            if (bitmap == null) {
                throw new IllegalArgumentException();
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int bitsPerByte = Byte.SIZE;
            // Each row is padded to a multiple of 32 bits and counted in bytes: width 100 gives
            // (100+31)/32 = 4, times 32 is 128 bits, so 16 bytes per row.
            int widthInB = (width + bitsPerByte * 4 - 1) / (bitsPerByte * 4) * (bitsPerByte * 4) / bitsPerByte;
            int bmSize = widthInB * height;

            int spareBytes = 62;
            byte[] bmBuf = new byte[bmSize + spareBytes];
            Arrays.fill(bmBuf, (byte) 0);
            byte[] hexData = new byte[2 * (bmSize + spareBytes)];

            BitmapPacker bitmapPacker = new BitmapPacker();
            if (bitmapPacker.pack(bitmap, bmBuf) < 0) {
                throw new IllegalArgumentException();
            }

            for (int i = 0; i < bmSize + spareBytes; i++) {
                // Every bit is inverted, the extra bytes included, before the row padding is
                // masked.
                bmBuf[i] ^= -1;
            }

            byte[] mask = new byte[]{127, -65, -33, -17, -9, -5, -3, -2};

            // In each row, the bit positions from width up to the padded width are ANDed with the
            // mask entry for their position inside a byte (i & 7); with width 100 and 16 bytes per
            // row that is bits 100 to 127, in bytes 12 to 15.
            for (int k = 0; k < height; k++) {
                for (int i = width; i < widthInB * 8; i++) {
                    bmBuf[k * widthInB + i / 8] &= mask[i & 7];
                }
            }

            // Rows are swapped top for bottom, flipping the image vertically; with height 5, row 0
            // swaps with 4 and row 1 with 3, and the middle row stays put.
            for (int i = 0; i < height / 2; i++) {
                byte[] row = new byte[widthInB];
                System.arraycopy(bmBuf, (height - i - 1) * widthInB, row, 0, widthInB);
                System.arraycopy(bmBuf, i * widthInB, bmBuf, (height - i - 1) * widthInB, widthInB);
                System.arraycopy(row, 0, bmBuf, i * widthInB, widthInB);
            }

            // toHex returns the number of bytes it wrote, so only that prefix of hexData is
            // sent.
            int hexLength = bitmapPacker.toHex(bmBuf, bmSize, widthInB, hexData);
            byte[] data = new byte[hexLength];
            System.arraycopy(hexData, 0, data, 0, hexLength);

            // The header gives the bitmap size and the row width in bytes. The hex data follows
            // directly.
            conn().write(String.format("~DGR:PRNBUF.GRF,%d,%d,", bmSize, widthInB));
            conn().write(data);

            // The same stored graphic is placed once per column, moving right by columnSpacing
            // plus offsetX after the first: x 0, spacing 10 and offsetX 200 give 0, 210, 420.
            for (int i = 0; i < columns; i++) {
                if (i > 0) {
                    x = x + columnSpacing + offsetX;
                }
                conn().write(String.format("^FO%d,%d^XGR:PRNBUF.GRF,1,1^FS", x, y));
            }
        }
    }

    public BplzCommandWriter(CallbackHandler conn) {
        PrnUnit unit = PrnUnit.Dot;
        connection = conn;
    }

    public static BplzCommandWriter create(CallbackHandler conn) {
        return new BplzCommandWriter(conn);
    }

    public String toString() {
        return "BPLZ";
    }

    private CallbackHandler conn() {
        return connection;
    }

    /**
     * Clearing the buffer first keeps earlier unread bytes out of this reply. For a reply longer
     * than 6 bytes, the 4 bytes starting 6 from the end are parsed as hex; length 10 takes bytes 4
     * to 7. Shorter replies use the first 4 bytes. A non-hex result throws NumberFormatException,
     * and a read length of 0 or less throws IllegalArgumentException.
     */
    public int queryHexStatus(String queryInstruction) throws IOException {
        conn().clearBuffer();
        conn().write(queryInstruction);
        conn().write("\r\n");

        byte[] buf = new byte[1024];

        int len = conn().readUntil(buf, "\r\n");
        if (len > 0) {
            byte[] data = new byte[4];
            if (len > 6) {
                System.arraycopy(buf, len - 6, data, 0, 4);
            } else {
                System.arraycopy(buf, 0, data, 0, 4);
            }

            return Integer.valueOf(new String(data), 16);
        } else {
            throw new IllegalArgumentException();
        }
    }
}
