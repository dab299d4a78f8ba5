/*
 * Converts printer dots to millimetres for a given print density.
 */
package com.melbebex.www.jcprintersdk.util;

/**
 * Unit conversions between printer dots and millimetres.
 */
public class UnitConversionUtil {

    private UnitConversionUtil() {
    }

    /**
     * Dots to millimetres: 384 dots at 8 dots per mm give 48.0 mm.
     */
    public static float pix2mm(int pix, int dotsPerMm) {
        // The cast makes this a float division: 385 dots at 8 per mm gives 48.125, not 48. A
        // dotsPerMm of 0 gives Infinity (NaN for 0 dots) rather than an exception.
        return (float) pix / dotsPerMm;
    }
}
