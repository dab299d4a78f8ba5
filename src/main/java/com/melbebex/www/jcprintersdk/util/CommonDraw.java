/*
 * Checks the print margins against the page size on the bitmap print paths, with width and height
 * swapped when the page is turned a quarter turn.
 */
package com.melbebex.www.jcprintersdk.util;

/**
 * Checks shared by the bitmap print paths.
 */
public class CommonDraw {

    private CommonDraw() {
    }

    /**
     * Whether the margins do not fit the page: any negative margin, or top + bottom not below the
     * page height, or left + right not below the page width. Width and height are swapped for a
     * rotation of 90 or 270. All values are in the same unit (pixels).
     *
     * @return true when the margins are wrong
     */
    public static boolean marginError(int rotate, int top, int left, int bottom, int right,
                                      int pageWidth, int pageHeight) {
        // Any negative margin fails at once, whatever the page size.
        if (top < 0 || left < 0 || bottom < 0 || right < 0) {
            return true;
        }
        int width = pageWidth;
        int height = pageHeight;
        // Only 90 and 270 swap the sides, so 0, 180 or any other value checks the page as given.
        if (rotate == 90 || rotate == 270) {
            width = pageHeight;
            height = pageWidth;
        }
        // The margins must leave at least one pixel: for rotate 90 on a 384 by 240 page, width
        // becomes 240, so left 120 plus right 120 gives 240 <= 240, which is an error.
        return height <= top + bottom || width <= left + right;
    }
}
