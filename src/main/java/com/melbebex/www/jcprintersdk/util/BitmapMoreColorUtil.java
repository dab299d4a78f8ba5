/*
 * Turns a colour-mode pixel buffer into PageData by handing it straight to
 * ImageDataUtil.createPageData, the same builder the single-colour path uses. Width, height, band
 * rows and the row-merging choice pass through unchanged, and the last argument is always true.
 * Nothing is checked here, so the buffer size must already equal width × height.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.ImageDataUtil;
import com.melbebex.www.jcprintersdk.PageData;

/**
 * Page data for the colour print mode. Pixels are one byte each as ColorPrintTask writes them:
 * -1 white, 0 black, 1 red.
 */
public class BitmapMoreColorUtil {

    private BitmapMoreColorUtil() {
    }

    /**
     * Builds the page with the same row commands as the single-colour path: every pixel that is
     * not white (black or red) is sent as a dot, so a colour page prints in the head's one colour.
     *
     * @param data        pixels, width × height bytes
     * @param width       width in dots
     * @param height      height in rows
     * @param rowsPerBand rows in each band
     * @param maxWidth    the print head width in dots
     * @param mergeRows   whether equal neighbouring rows go as one command with a count
     */
    public static PageData generatePageData(byte[] data, int width, int height, int rowsPerBand, int maxWidth,
                                            boolean mergeRows) {
        // ImageDataUtil counts any byte below 0x80 as a dot, which takes in both 0 and 1.
        return ImageDataUtil.createPageData(data, width, height, rowsPerBand, maxWidth, mergeRows, true);
    }
}
