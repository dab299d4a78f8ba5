/*
 * Factory that picks the print task singleton from the inherited model field and builds an info
 * getter and setter for the same model.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterVariant extends PrinterTaskFactory2 {

    @Override
    public PrintTask createPrintTask() {
        // Model 1 uses PrintTaskB16 and model 2 uses InstanceHolder. Any other value,
        // including 0 or unknown ones, falls back to DirectPrinter.
        if (super.model == 1) {
            return PrintTaskB16.getInstance();
        } else if (super.model == 2) {
            return InstanceHolder.getInstance();
        } else {
            return DirectPrinter.getInstance();
        }
    }

    public PrinterVariant(int protocolVersion) {
        // The protocol version goes to the parent factory unchanged; model is not set here.
        super(protocolVersion);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // A new getter, and likewise a new setter, is created on every call, unlike the shared
        // print tasks.
        return new ExtendedInfoPrinter(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new LabelPrinter(model);
    }
    
}
