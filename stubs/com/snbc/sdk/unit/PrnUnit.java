/*
 * Stand-in for a vendor printer SDK's units: a plain type written from the SDK's callers, not the
 * real library.
 */
package com.snbc.sdk.unit;

/**
 * Units of printer coordinates.
 */
public enum PrnUnit {
    Dot,
    MM,
    Inch
}
