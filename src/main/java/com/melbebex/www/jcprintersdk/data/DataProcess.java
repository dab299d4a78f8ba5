/*
 * Holds one process-wide list of printer error codes that reply parsing should skip. A setter
 * replaces the list and a lookup reads it, so every print task sees whichever list was set last.
 */
package com.melbebex.www.jcprintersdk.data;

/**
 * Reply processing state shared by the print tasks: the printer error codes a task ignores.
 */
public class DataProcess {

    /**
     * The whole array is swapped on each set and never modified in place, so a reader iterating it
     * never sees a half-updated list.
     */
    private static volatile byte[] ignoredErrors = new byte[0];

    private DataProcess() {
    }

    /**
     * Sets the error codes (the byte of a {@code 55 55 DB} frame) that reply parsing ignores.
     * An empty array ignores none.
     */
    public static void setIgnoredErrors(byte[] errors) {
        // Cloning means a caller changing its own array afterwards does not change which codes are
        // ignored.
        ignoredErrors = errors == null ? new byte[0] : errors.clone();
    }

    /**
     * Whether the printer error code is one the current task ignores.
     */
    public static boolean isIgnoredError(int code) {
        for (byte b : ignoredErrors) {
            // Only the low 8 bits are compared on both sides, so code 0x105 matches a stored 0x05,
            // and -37 matches a stored (byte) 0xDB.
            if ((b & 0xFF) == (code & 0xFF)) {
                return true;
            }
        }
        return false;
    }
}
