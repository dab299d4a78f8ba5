/*
 * Declares one query, returning the printer's PrintMethod enum; it may throw IOException.
 */
package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.barcode.enumeration.PrintMethod;

import java.io.IOException;

/**
 * D part of the printer command set: queries the printer's print method.
 */
public interface PrinterQuery {

    PrintMethod getPrintMethod() throws IOException;
}
