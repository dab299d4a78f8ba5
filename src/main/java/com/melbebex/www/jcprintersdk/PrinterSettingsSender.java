/*
 * Sets darkness, paper mode and print direction on a printer using enumerations from the snbc
 * barcode SDK. Each call can fail with IOException.
 */
package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;

import java.io.IOException;

public interface PrinterSettingsSender {

    void setDarkness(int darkness) throws IOException;

    void setPaperMode(PaperMode mode) throws IOException;


    void setPrintDirection(PrinterDirection direction) throws IOException;
}
