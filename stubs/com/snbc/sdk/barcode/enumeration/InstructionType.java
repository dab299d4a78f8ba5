/*
 * Stand-in for a vendor printer SDK's command language names: a plain type written from the SDK's
 * callers, not the real library.
 */
package com.snbc.sdk.barcode.enumeration;

/**
 * The printer command languages a command set can be bound to.
 */
public enum InstructionType {
    BPLZ,
    BPLE,
    BPLT,
    BPLC,
    BPLA
}
