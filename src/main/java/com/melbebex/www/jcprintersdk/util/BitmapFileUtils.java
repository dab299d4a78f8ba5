/*
 * Prepares page bitmaps for a print head of fixed width. getTrimming works out how many dots
 * across the head are too many. getTrimmingData paints the margins white on the already rotated
 * page, then crops that many dots from the side the cutting position picks. rotateMargins moves
 * the margins given for the upright page onto the turned one, so the rotate value passed must
 * match the turn already applied to the bitmap.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Trimming of label images that are wider than the print head. The width that runs across the
 * head is the image width, or the height when the page is turned by 90 or 270 degrees; what
 * exceeds the head is cut from the side the printer's cutting position names.
 */
public class BitmapFileUtils {

    /** Cut the excess from the left side. */
    public static final int CUTTING_POSITION_LEFT = 1;
    /** Cut half of the excess from each side. */
    public static final int CUTTING_POSITION_BOTH_SIDES = 2;
    /** Cut the excess from the right side. */
    public static final int CUTTING_POSITION_RIGHT = 3;
    /** Widest label, in mm, of the bitmap print paths that pass it to getTrimmingData. */
    public static final int MAX_LABEL_WIDTH_B11_B50 = 50;

    private BitmapFileUtils() {
    }

    /**
     * Dots to cut so the image fits the head: for both sides half of the excess (rounded up) on each
     * side, otherwise the whole excess on one side; 0 when the image fits. For example, 480 dots
     * across a 384-dot head gives 48 for both sides and 96 for one side.
     *
     * @param rotate          page rotation, 0, 90, 180 or 270
     * @param width           image width before rotation, dots
     * @param height          image height before rotation, dots
     * @param cuttingPosition one of the CUTTING_POSITION_* values
     * @param maxWidth        print head width, dots
     */
    public static int getTrimming(int rotate, int width, int height, int cuttingPosition, int maxWidth) {
        // A quarter turn puts the height across the head. For example, a 300×480 image at 90
        // degrees measures 480 across.
        int acrossHead = (rotate == 90 || rotate == 270) ? height : width;
        int excess = acrossHead - maxWidth;
        if (excess <= 0) {
            return 0;
        }
        if (cuttingPosition == CUTTING_POSITION_BOTH_SIDES) {
            // Adding one before halving rounds up, so an excess of 97 cuts 49 on each side, and
            // the two cuts together can remove one dot more than the excess.
            return (excess + 1) / 2;
        }
        return excess;
    }

    /**
     * Builds the image to print from a page bitmap that is already rotated: the margins (dots, given
     * for the unrotated page as top, left, bottom, right) are painted white, and the width beyond
     * {@code maxWidthMm * dotsPerMm} is cut from the cutting position's side. Only the product of
     * maxWidthMm and dotsPerMm is used.
     *
     * @return a new bitmap, or null when the source bitmap is null
     */
    public static Bitmap getTrimmingData(int rotate, int width, int height, Bitmap rotated,
                                         int top, int left, int bottom, int right,
                                         int maxWidthMm, int dotsPerMm, int cuttingPosition) {
        if (rotated == null) {
            return null;
        }
        int imageWidth = rotated.getWidth();
        int imageHeight = rotated.getHeight();
        // The source is drawn onto a new ARGB_8888 bitmap filled white. The caller gets its own
        // bitmap, the source is left untouched, and transparent pixels come out white.
        Bitmap page = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(rotated, 0, 0, null);

        // The margins follow the page as it turns: after 90 degrees the top margin is on the right.
        int[] margin = rotateMargins(rotate, top, left, bottom, right);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        white.setStyle(Paint.Style.FILL);
        // Each rectangle covers one edge. A margin of 0 draws an empty rectangle, and a margin
        // larger than the image simply fills all of it.
        canvas.drawRect(0, 0, imageWidth, margin[0], white);
        canvas.drawRect(0, 0, margin[1], imageHeight, white);
        canvas.drawRect(0, imageHeight - margin[2], imageWidth, imageHeight, white);
        canvas.drawRect(imageWidth - margin[3], 0, imageWidth, imageHeight, white);

        int trim = getTrimming(rotate, width, height, cuttingPosition, maxWidthMm * dotsPerMm);
        // The rotated bitmap is what the head prints across, so the trim comes off its width.
        trim = Math.min(trim, imageWidth - 1);
        if (trim <= 0) {
            return page;
        }
        int x;
        int keep;
        if (cuttingPosition == CUTTING_POSITION_BOTH_SIDES) {
            x = trim;
            // Both sides are cut, so the kept width is also floored at 1. For example, width 480
            // with trim 48 starts at x 48 and keeps 384 dots.
            keep = Math.max(1, imageWidth - 2 * trim);
        } else if (cuttingPosition == CUTTING_POSITION_LEFT) {
            x = trim;
            keep = imageWidth - trim;
        } else {
            // A right-side cut keeps the columns from 0 and drops the last trim columns.
            x = 0;
            keep = imageWidth - trim;
        }
        return Bitmap.createBitmap(page, x, 0, keep, imageHeight);
    }

    /**
     * Margins of the unrotated page (top, left, bottom, right) as they lie on the page turned
     * clockwise by rotate degrees.
     */
    private static int[] rotateMargins(int rotate, int top, int left, int bottom, int right) {
        // Turning the page clockwise by 90 degrees moves the left edge to the top, the bottom edge
        // to the left, and so on. The array is always ordered top, left, bottom, right of the
        // turned page. Any rotation other than 90, 180 or 270 leaves the margins unchanged.
        switch (rotate) {
            case 90:
                return new int[]{left, bottom, right, top};
            case 180:
                return new int[]{bottom, right, top, left};
            case 270:
                return new int[]{right, top, left, bottom};
            default:
                return new int[]{top, left, bottom, right};
        }
    }
}
