/*
 * Returns a shared print task chosen by model, through each task's getInstance. createInfoGetter
 * and createInfoSetter build a new legacy getter or setter for the same model on every call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterVersionSelectorV2 extends PrinterTaskFactory2 {

    public PrinterVersionSelectorV2(int model) {
        super(model);
    }

    @Override
    public PrintTask createPrintTask() {
        // Model 1 and model 2 get their own settings task. Every other value, including 0 and
        // negatives, falls back to CompactPrintTask.
        if (model == 1) {
            return DefaultPrintTask.getInstance();
        } else if (model == 2) {
            return PrinterSettings192.getInstance();
        } else {
            return CompactPrintTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // Not cached, so repeated calls give separate objects, unlike the shared tasks above.
        return new LegacyPrinterInfoGetter(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new LegacyPrinterInfoSetter(model);
    }
}
