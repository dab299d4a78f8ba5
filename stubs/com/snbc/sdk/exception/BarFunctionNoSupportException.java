/*
 * Stand-in for a vendor printer SDK's unsupported-function exception: a plain type written from
 * the SDK's callers, not the real library.
 */
package com.snbc.sdk.exception;

/**
 * Thrown when the bound command language has no such function.
 */
public class BarFunctionNoSupportException extends Exception {

    public BarFunctionNoSupportException(String message) {
        super(message);
    }
}
