/*
 * A byte-pattern search that locates a marker inside a printer reply.
 */
package com.melbebex.www.jcprintersdk.util;

/**
 * Searches in printer replies.
 */
public class DataResolveUtil {

    private DataResolveUtil() {
    }

    /**
     * Index of the first occurrence of pattern in src, or -1 when it is absent (or either array is
     * null or the pattern is empty).
     */
    public static int getByteIndexOf(byte[] src, byte[] pattern) {
        // This also covers a pattern longer than the reply, so the loop below never reads past the
        // end of src.
        if (src == null || pattern == null || pattern.length == 0 || pattern.length > src.length) {
            return -1;
        }
        outer:
        for (int i = 0; i <= src.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (src[i + j] != pattern[j]) {
                    // A mismatch moves on to the next start position and skips the return below.
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
