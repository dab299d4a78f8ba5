/*
 * Converts a bitmap to a one-bit image and then to hex text, in two separate steps. pack fills a
 * caller-owned buffer that must hold rowBytes × height bytes, and the caller inverts it. toHex
 * then renders those bytes as text. Neither throws on bad input: pack signals failure with -1 and
 * toHex with 0.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Packs a bitmap into 1 bit per dot rows for the SNBC command writers, and turns the packed rows
 * into the ASCII hex data that the graphic download commands carry.
 */
public class BitmapPacker {

    /**
     * Gray level (0..255) below which a pixel counts as dark.
     */
    public static final int DARK_THRESHOLD = 128;

    /**
     * Packs the bitmap into {@code buffer}: one bit per dot, rows padded to a multiple of 32 dots,
     * stored bottom row first, a set bit for a light (or transparent) dot. The callers invert the
     * buffer afterwards, so a set bit then marks a printed dot.
     *
     * @return the number of bytes written, or -1 when the bitmap is missing, empty or does not fit
     */
    public int pack(Bitmap bitmap, byte[] buffer) {
        if (bitmap == null || buffer == null) {
            return -1;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return -1;
        }
        // Rows are padded to 32-dot words. A 100-dot row takes (100 + 31) / 32 × 4 = 16 bytes, and
        // the bits for dots 100 to 127 are left at 0 here.
        int rowBytes = (width + 31) / 32 * 4;
        int size = rowBytes * height;
        if (buffer.length < size) {
            return -1;
        }
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            // Bottom-up order: source row 0 lands in the last row of the buffer.
            int offset = (height - 1 - y) * rowBytes;
            // The row is cleared first because bits are only ever ORed in, and the caller's buffer
            // may still hold an earlier image.
            for (int i = 0; i < rowBytes; i++) {
                buffer[offset + i] = 0;
            }
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                // Integer luma with 0.299, 0.587 and 0.114 weights. Pure red (255, 0, 0) gives 76,
                // which is dark; a gray of 128 is not below the threshold, so it counts as light.
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Pixels below half opacity are treated as light, whatever their colour.
                boolean dark = Color.alpha(pixel) >= 128 && gray < DARK_THRESHOLD;
                if (!dark) {
                    buffer[offset + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return size;
    }

    /**
     * Writes the first {@code size} bytes of {@code source} as ASCII hex (two upper-case digits per
     * byte) into {@code target}. The graphic download command accepts this plain hex form.
     *
     * @param widthBytes bytes per row; must be positive
     * @return the number of bytes written to {@code target}
     */
    public int toHex(byte[] source, int size, int widthBytes, byte[] target) {
        if (source == null || target == null || widthBytes <= 0) {
            return 0;
        }
        // Only whole bytes that fit are written: a 5-byte target takes 2 source bytes, giving 4
        // hex characters.
        int count = Math.min(size, Math.min(source.length, target.length / 2));
        int written = 0;
        for (int i = 0; i < count; i++) {
            // The mask after the shift drops the sign bits Java adds for negative bytes, so 0xC3
            // writes 'C' and then '3'.
            target[written++] = HEX[(source[i] >> 4) & 0x0F];
            target[written++] = HEX[source[i] & 0x0F];
        }
        return written;
    }

    private static final byte[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
}
