/*
 * All reading is inherited; the constructor exists only to pass the model through to
 * PrinterInfoReader unchanged.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Info getter of PrinterVersionSelectorV2 (printer type 2560). It reads as PrinterInfoReader does,
 * with the model as its version tier; its setter partner is LegacyPrinterInfoSetter.
 */
public class LegacyPrinterInfoGetter extends PrinterInfoReader {

    public LegacyPrinterInfoGetter(int model) {
        super(model);
    }
}
