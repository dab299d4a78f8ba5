/*
 * A task factory for one printer family. The print task comes from
 * NarrowLabelPrinter.getInstance(), while each getter or setter request builds a new legacy task
 * from the inherited model field. The protocol level is only passed to the superclass.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterAdapter extends PrinterTaskFactory2 {

    public PrinterAdapter(int protocolLevel) {
        super(protocolLevel);
    }

    @Override
    public PrintTask createPrintTask() {
        return NarrowLabelPrinter.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new LegacyPrintTask(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new LegacyPrintTaskB(model);
    }
}
