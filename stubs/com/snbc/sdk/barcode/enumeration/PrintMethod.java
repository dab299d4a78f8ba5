/*
 * Stand-in for a vendor printer SDK's print methods: a plain type written from the SDK's callers,
 * not the real library.
 */
package com.snbc.sdk.barcode.enumeration;

/**
 * Print method, indexed by the printer's reply (0 direct thermal, 1 thermal transfer).
 */
public enum PrintMethod {
    DirectThermal,
    ThermalTransfer
}
