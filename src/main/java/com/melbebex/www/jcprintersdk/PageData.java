/*
 * Carries a page from image encoding to sending. ImageDataUtil fills the bands, the size in dots
 * and the pixels, and the other fields describe the page for the print task. All fields are public
 * and mutable. bands starts as an empty array, so an unfilled page has no bands rather than null.
 */
package com.melbebex.www.jcprintersdk;

/**
 * One page ready to print: its pixels and the framed row commands that carry them, cut into bands.
 */
public class PageData {
    /**
     * The page's row commands, band by band. The printer is asked to check each band.
     */
    public PageBand[] bands = new PageBand[0];
    /**
     * Size in dots.
     */
    public int width;
    public int height;
    /**
     * Size in millimetres.
     */
    public double wMm;
    public double hMm;
    /**
     * Page rotation in degrees: 0, 90, 180 or 270.
     */
    public int orientation;
    /**
     * The pixels, one byte each, row by row; 0xFF is white.
     */
    public byte[] data;
    /**
     * Whether the page may be sliced by printers that support it.
     */
    public boolean sliceEnabled;
    /**
     * Ribbon used by one copy, in millimetres, for pages at 0 or 180 degrees and at 90 or 270.
     */
    public double carbonUsed;
    public double rotatedCarbonUsage;

    /**
     * A run of rows sent before the printer is asked to check them.
     */
    public static class PageBand {
        public DataBlock[] blocks;
        /**
         * Rows the band covers.
         */
        public int rows;

        /**
         * Keeps the array it is given, not a copy. ImageDataUtil later overwrites rows with the
         * band height.
         */
        public PageBand(DataBlock[] blocks, int rows) {
            this.blocks = blocks;
            this.rows = rows;
        }
    }

    /**
     * One framed row command.
     */
    public static class DataBlock {
        public byte[] data;

        /**
         * Holds one complete frame, from the 55 55 start to the AA AA end.
         */
        public DataBlock(byte[] data) {
            this.data = data;
        }
    }
}
