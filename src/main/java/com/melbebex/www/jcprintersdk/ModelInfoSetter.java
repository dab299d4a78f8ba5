/*
 * Stores the model in a public field at construction and otherwise behaves exactly as
 * DefaultPrinterInfoSetter does.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Info setter of PrinterTaskFactory (printer types 771, 772 and 776). It keeps the settings of DefaultPrinterInfoSetter; the model (the
 * protocol version the driver was made with) is kept for reference.
 */
public class ModelInfoSetter extends DefaultPrinterInfoSetter {

    public int model;

    public ModelInfoSetter(int model) {
        this.model = model;
    }
}
