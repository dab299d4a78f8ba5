/*
 * Overrides nothing. The public model field is only stored here, and every setting comes unchanged
 * from DefaultPrinterInfoSetter.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Info setter of ModelAdapterA (printer type 4096). It keeps the settings of DefaultPrinterInfoSetter; the model (the
 * protocol version the driver was made with) is kept for reference.
 */
public class InfoSetterA extends DefaultPrinterInfoSetter {

    public int model;

    public InfoSetterA(int model) {
        this.model = model;
    }
}
