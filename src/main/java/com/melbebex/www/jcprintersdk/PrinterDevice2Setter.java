/*
 * Adds no behaviour of its own: the constructor hands the model to PrinterSettings, where every
 * check lives.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Info setter of PrinterDevice2 (printer type 3584), also the base of the 5120 setter
 * (LegacyPrintTaskB). It applies the PrinterSettings rules with the model as firmware level.
 */
public class PrinterDevice2Setter extends PrinterSettings {

    public PrinterDevice2Setter(int model) {
        super(model);
    }
}
