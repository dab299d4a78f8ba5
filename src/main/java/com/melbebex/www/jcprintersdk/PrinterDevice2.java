/*
 * Chooses the print task, info reader and info writer from the inherited model value, and passes
 * the protocol version straight to the parent constructor.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterDevice2 extends PrinterTaskFactory2 {
    public PrinterDevice2(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public PrintTask createPrintTask() {
        // Model 2 gets the ErrorRemapPrintTask instance; model 1 and every other value fall
        // through to the B18NewPrintTask instance.
        switch (model) {
            case 1:
                return B18NewPrintTask.getInstance();
            case 2:
                return ErrorRemapPrintTask.getInstance();
        }
        return B18NewPrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // The getter and setter are built fresh on each call from the current model.
        return new RfidPrinterInfo(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterDevice2Setter(model);
    }
}
