/*
 * Holds a width-by-height grid of bytes stored as rows, bits[y][x], with accessors taking x before
 * y, plus a whole-grid fill and a text dump.
 */
package com.syrovia.matrix;

public final class ByteMatrix
{
    private final byte[][] bits;
    private final int width;
    private final int height;
    
    public ByteMatrix(final int width, final int height) {
        // Rows come first: bits[y] is one row of width cells.
        this.bits = new byte[height][width];
        this.width = width;
        this.height = height;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    @Override
    public final String toString() {
        // The capacity is an estimate: width 3 and height 2 need 12 cell characters plus 2
        // newlines, which is 14, exactly 2*3*2+2; taller grids make the builder grow.
        final StringBuilder result = new StringBuilder(2 * this.width * this.height + 2);
        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                switch (this.bits[y][x]) {
                    case 0: {
                        result.append(" 0");
                        break;
                    }
                    case 1: {
                        result.append(" 1");
                        break;
                    }
                    // Any other value, such as -1, prints as two spaces.
                    default: {
                        result.append("  ");
                        break;
                    }
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
    
    public final byte get(final int x, final int y) {
        return this.bits[y][x];
    }
    
    public final void set(final int x, final int y, final int value) {
        // The int is narrowed to a byte, so 255 is stored as -1 and 256 as 0.
        this.bits[y][x] = (byte)value;
    }
    
    public final void set(final int x, final int y, final boolean value) {
        this.bits[y][x] = (byte)(value ? 1 : 0);
    }
    
    // Fills every cell with the given value.
    public final void clear(final byte value) {
        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                this.bits[y][x] = value;
            }
        }
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final byte[][] getBits() {
        // Returns the internal array itself, so writes through it change this matrix.
        return this.bits;
    }
}
