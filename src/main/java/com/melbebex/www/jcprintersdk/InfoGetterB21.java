/*
 * Adds nothing of its own; the constructor only hands the model to PrinterInfoReader, which does
 * all the reading.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Info getter of ProtocolDriver3840 (printer type 3840), also the base of the 4352 getter
 * (LegacyInfoSetter). It reads as PrinterInfoReader does, with the model as its version tier.
 */
public class InfoGetterB21 extends PrinterInfoReader {

    public InfoGetterB21(int model) {
        super(model);
    }
}
