/*
 * Overrides no setting. The constructor only stores the model in a public field, and all behaviour
 * is inherited from DefaultPrinterInfoSetter.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Info setter of ModelAdapterB (printer type 2816). It keeps the settings of DefaultPrinterInfoSetter; the model (the
 * protocol version the driver was made with) is kept for reference.
 */
public class InfoSetterB extends DefaultPrinterInfoSetter {

    public int model;

    public InfoSetterB(int model) {
        this.model = model;
    }
}
