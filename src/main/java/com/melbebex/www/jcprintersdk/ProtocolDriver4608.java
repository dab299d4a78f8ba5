/*
 * Pairs SmallLabelPrinter from getInstance with a new PrinterQueryTask getter and the default
 * setter. None of the three methods reads model, so every protocol version gets the same kinds of
 * objects.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for printer types 4608 (and the 4608 family). The model is the protocol version the
 * printer reported (grouped with 2816 and 4096).
 */
public class ProtocolDriver4608 extends BasePrinter {

    public ProtocolDriver4608(int protocolVersion) {
        this.model = protocolVersion;
    }

    @Override
    public PrintTask createPrintTask() {
        return SmallLabelPrinter.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterQueryTask();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new DefaultPrinterInfoSetter();
    }
}
