/*
 * Stand-in for a vendor printer SDK's paper modes: a plain type written from the SDK's callers,
 * not the real library.
 */
package com.snbc.sdk.barcode.enumeration;

/**
 * How the printer finds the start of a label: continuous paper, a black mark, or the gap between
 * labels.
 */
public enum PaperMode {
    Continue,
    MarkSensing,
    WebSensing
}
