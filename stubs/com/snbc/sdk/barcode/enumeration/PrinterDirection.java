/*
 * Stand-in for a vendor printer SDK's print directions: a plain type written from the SDK's
 * callers, not the real library.
 */
package com.snbc.sdk.barcode.enumeration;

/**
 * Print direction: as drawn, or turned by 180 degrees.
 */
public enum PrinterDirection {
    Normal,
    Rotation180
}
