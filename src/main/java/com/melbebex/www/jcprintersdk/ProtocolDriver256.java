/*
 * Maps the protocol version held in model to a print task: version 2 and above gets
 * MarginPrintTask and lower versions get B3sPrintTask, both from getInstance. The getter and
 * setter are the defaults, newly constructed on each call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for printer types 256, 257 and 258 (and the 256 family below protocol 2). The model is
 * the protocol version the printer reported (the 256 family from protocol 2 on goes to
 * ProtocolDriver260).
 */
public class ProtocolDriver256 extends BasePrinter {

    public ProtocolDriver256(int protocolVersion) {
        this.model = protocolVersion;
    }

    @Override
    public PrintTask createPrintTask() {
        // Protocol 2 and above is driven on demand, so it needs a ProtocolV3PrintTask.
        if (model >= 2) {
            return MarginPrintTask.getInstance();
        }
        // Versions 0 and 1, and any negative value, arrive here.
        return B3sPrintTask.getInstance();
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
