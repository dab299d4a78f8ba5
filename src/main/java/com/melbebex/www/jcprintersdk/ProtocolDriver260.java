/*
 * Ignores the stored protocol version: every call returns MarginPrintTask from getInstance and new
 * default getter and setter objects, so types 260 and 262 and the 256 family from protocol 2 are
 * served alike.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for printer types 260 and 262 (and the 256 family from protocol 2 on). The model is the
 * protocol version the printer reported (the 256 family below protocol 2 goes to
 * ProtocolDriver256).
 */
public class ProtocolDriver260 extends BasePrinter {

    public ProtocolDriver260(int protocolVersion) {
        this.model = protocolVersion;
    }

    @Override
    public PrintTask createPrintTask() {
        return MarginPrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new DefaultPrinterInfoGetter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new DefaultPrinterInfoSetter();
    }
}
