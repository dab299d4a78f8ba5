/*
 * Encodes one-byte-per-dot page images as the framed row stream described above. createPageData
 * works in stages: it cuts the page into bands of rowsPerBand rows, packs each row into bits
 * (optionally centred in the head width), merges runs of equal rows into one command and frames
 * it. toPageData then turns the frames into a PageData, after which each band's row count is set
 * to the band height. The margin, blank-row and ARGB byte helpers work on the same pixel arrays
 * for callers that trim or transfer pages.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns page pixels into the framed row commands a page is sent as.
 * <p>
 * Pixels are one byte each, row by row: a byte below 0x80 (unsigned) is a dot, 0xFF is white.
 * Each row becomes one frame {@code 55 55 type len payload xor AA AA}, xor over type, len and
 * payload:
 * <ul>
 * <li>{@link #BLANK_ROWS} {@code [rowHi, rowLo, count]}: {@code count} blank rows from row;</li>
 * <li>{@link #DOT_ROWS} {@code [rowHi, rowLo, n0, n1, n2, count, bits...]}: a row of dots,
 * repeated {@code count} times; n0..n2 are the dots in each third of the row, bits the row packed
 * most significant bit first, 1 for a dot.</li>
 * </ul>
 */
public final class ImageDataUtil {
    /**
     * Row command of blank rows; its count is frame byte 6.
     */
    public static final byte BLANK_ROWS = (byte) 0x84;
    /**
     * Row command of a row of dots; its count is frame byte 9.
     */
    public static final byte DOT_ROWS = (byte) 0x85;

    private ImageDataUtil() {
    }

    /**
     * Builds a page from one-byte pixels.
     *
     * @param data        pixels, width × height bytes
     * @param width       width in dots
     * @param height      height in rows
     * @param rowsPerBand rows in each band
     * @param maxWidth    the print head width in dots
     * @param mergeRows   whether equal rows next to each other go as one command with a count
     * @param fixHead     whether rows are centred on the print head (maxWidth dots)
     */
    public static PageData createPageData(byte[] data, int width, int height, int rowsPerBand, int maxWidth,
                                          boolean mergeRows, boolean fixHead) {
        // A zero or negative band size falls back to 200 rows.
        if (rowsPerBand <= 0) {
            rowsPerBand = 200;
        }
        // Centring only widens rows; a page wider than the head keeps its own width. Example:
        // width 300 on a 384-dot head gives rowWidth 384 and left 42, so each row starts with 42
        // blank dots.
        int rowWidth = fixHead && maxWidth > width ? maxWidth : width;
        int left = (rowWidth - width) / 2;
        List<List<List<Byte>>> bands = new ArrayList<>();
        for (int bandStart = 0; bandStart < height; bandStart += rowsPerBand) {
            int bandEnd = Math.min(height, bandStart + rowsPerBand);
            List<List<Byte>> blocks = new ArrayList<>();
            int y = bandStart;
            while (y < bandEnd) {
                byte[] bits = packRow(data, width, y, rowWidth, left);
                int count = 1;
                // Blank rows always merge with the blank rows that follow; dot rows merge only
                // when mergeRows is set. A run stops at the band end and at 255 rows, because the
                // count travels in one byte.
                while (y + count < bandEnd && count < 255
                        && (isBlank(bits) || mergeRows)
                        && java.util.Arrays.equals(bits, packRow(data, width, y + count, rowWidth, left))) {
                    count++;
                }
                // A blank row goes through buildRow, so its row number is sent as two bytes and
                // the run length as the third.
                blocks.add(isBlank(bits) ? buildRow(count, (byte) (y >> 8), (byte) y)
                        : frame(DOT_ROWS, rowPayload(y, bits, count)));
                y += count;
            }
            bands.add(blocks);
        }
        PageData page = toPageData(bands);
        for (int i = 0; i < page.bands.length; i++) {
            // Each band's rows are overwritten with its height, whatever toPageData counted. For
            // height 450 and 200 rows per band, the bands get 200, 200 and 50.
            page.bands[i].rows = Math.min(height, (i + 1) * rowsPerBand) - i * rowsPerBand;
        }
        page.width = width;
        page.height = height;
        // The pixel array is stored by reference, not copied.
        page.data = data;
        return page;
    }

    /**
     * A command of {@code count} blank rows from row {@code rowHi << 8 | rowLo}.
     */
    public static List<Byte> buildRow(int count, byte rowHi, byte rowLo) {
        // Example: count 5 from row 10 gives 55 55 84 03 00 0A 05 88 AA AA, where the check byte
        // 88 is 84 ^ 03 ^ 00 ^ 0A ^ 05.
        return frame(BLANK_ROWS, new byte[]{rowHi, rowLo, (byte) count});
    }

    /**
     * A page of the given bands, each a list of framed commands.
     */
    public static PageData toPageData(List<List<List<Byte>>> bands) {
        PageData page = new PageData();
        page.bands = new PageData.PageBand[bands.size()];
        for (int i = 0; i < bands.size(); i++) {
            List<List<Byte>> blocks = bands.get(i);
            PageData.DataBlock[] dataBlocks = new PageData.DataBlock[blocks.size()];
            int rows = 0;
            for (int j = 0; j < blocks.size(); j++) {
                List<Byte> block = blocks.get(j);
                byte[] bytes = new byte[block.size()];
                for (int k = 0; k < bytes.length; k++) {
                    bytes[k] = block.get(k);
                }
                dataBlocks[j] = new PageData.DataBlock(bytes);
                // Byte 2 is the command type. The count sits at byte 6 of a blank-rows frame and
                // at byte 9 of a dot-rows frame, and is read unsigned so that 255 does not turn
                // negative.
                rows += bytes[2] == BLANK_ROWS ? bytes[6] & 0xFF : bytes[9] & 0xFF;
            }
            page.bands[i] = new PageData.PageBand(dataBlocks, rows);
        }
        return page;
    }

    /**
     * @return blank rows at the top of the page
     */
    public static int countLeadingBlankRows(byte[] data, int width) {
        // The row count is the number of whole rows in data, and a zero or negative width gives 0.
        // An all-blank page returns all its rows.
        int rows = width > 0 ? data.length / width : 0;
        int y = 0;
        while (y < rows && isBlankRow(data, width, y)) {
            y++;
        }
        return y;
    }

    /**
     * @return blank rows at the bottom of the page
     */
    public static int countTrailingBlankRows(byte[] data, int width) {
        int rows = width > 0 ? data.length / width : 0;
        int count = 0;
        // Counts upward from the last row. On an all-blank page both this and the leading count
        // report the full height.
        while (count < rows && isBlankRow(data, width, rows - 1 - count)) {
            count++;
        }
        return count;
    }

    /**
     * @return blank columns at the left of a page of {@code rows} rows
     */
    public static int getLeftMargin(byte[] data, int rows) {
        // The width is the array length divided by rows, so data must hold exactly rows × width
        // bytes for the columns to line up.
        int width = rows > 0 ? data.length / rows : 0;
        int x = 0;
        while (x < width && isBlankColumn(data, width, rows, x)) {
            x++;
        }
        return x;
    }

    /**
     * @return blank columns at the right of a page of {@code rows} rows
     */
    public static int getRightMargin(byte[] data, int rows) {
        int width = rows > 0 ? data.length / rows : 0;
        int count = 0;
        while (count < width && isBlankColumn(data, width, rows, width - 1 - count)) {
            count++;
        }
        return count;
    }

    /**
     * @return the bitmap's pixels as ARGB ints, row by row
     */
    public static int[] getPixels(Bitmap bitmap) {
        // Reads the whole bitmap with a stride equal to its width, so the array has no gaps
        // between rows.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * @return four bytes per pixel: alpha, red, green, blue
     */
    public static byte[] toRgbaBytes(int[] pixels) {
        // Example: 0xFF102030 becomes FF 10 20 30, the order BasePrintTask2 reads back into ARGB
        // ints.
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            bytes[i * 4] = (byte) (pixels[i] >>> 24);
            bytes[i * 4 + 1] = (byte) (pixels[i] >> 16);
            bytes[i * 4 + 2] = (byte) (pixels[i] >> 8);
            bytes[i * 4 + 3] = (byte) pixels[i];
        }
        return bytes;
    }

    private static boolean isDot(byte value) {
        // Read unsigned: 0x7F is a dot, while 0x80 and everything above it, including 0xFF, is
        // white.
        return (value & 0xFF) < 0x80;
    }

    private static boolean isBlankRow(byte[] data, int width, int y) {
        for (int x = 0; x < width; x++) {
            if (isDot(data[y * width + x])) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBlankColumn(byte[] data, int width, int rows, int x) {
        for (int y = 0; y < rows; y++) {
            if (isDot(data[y * width + x])) {
                return false;
            }
        }
        return true;
    }

    private static byte[] packRow(byte[] data, int width, int y, int rowWidth, int left) {
        byte[] bits = new byte[(rowWidth + 7) / 8];
        for (int x = 0; x < width; x++) {
            int index = y * width + x;
            // Indexes past the end of data read as white, so short data gives blank rows instead
            // of an exception.
            if (index < data.length && isDot(data[index])) {
                // The dot is shifted by the centring offset, and bits run most significant first,
                // so position 0 is bit 0x80 of byte 0.
                int bit = left + x;
                bits[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        return bits;
    }

    private static boolean isBlank(byte[] bits) {
        for (byte b : bits) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] rowPayload(int y, byte[] bits, int count) {
        byte[] payload = new byte[6 + bits.length];
        payload[0] = (byte) (y >> 8);
        payload[1] = (byte) y;
        // Splits the row's bits into three parts of rounded-up size. For a 48-dot row, third is
        // 16, so dots 0–15, 16–31 and 32–47 count into n0, n1 and n2; min(2, …) sends any leftover
        // bits to n2.
        int third = (bits.length * 8 + 2) / 3;
        for (int bit = 0; bit < bits.length * 8; bit++) {
            if ((bits[bit / 8] & (0x80 >> (bit % 8))) != 0) {
                payload[2 + Math.min(2, bit / third)]++;
            }
        }
        payload[5] = (byte) count;
        System.arraycopy(bits, 0, payload, 6, bits.length);
        return payload;
    }

    private static List<Byte> frame(byte type, byte[] payload) {
        List<Byte> frame = new ArrayList<>(payload.length + 7);
        frame.add((byte) 0x55);
        frame.add((byte) 0x55);
        frame.add(type);
        frame.add((byte) payload.length);
        // The check byte starts from the type and the length and takes in every payload byte, so
        // it covers everything except the start and end markers.
        byte xor = (byte) (type ^ payload.length);
        for (byte b : payload) {
            frame.add(b);
            xor ^= b;
        }
        frame.add(xor);
        frame.add((byte) 0xAA);
        frame.add((byte) 0xAA);
        return frame;
    }
}
