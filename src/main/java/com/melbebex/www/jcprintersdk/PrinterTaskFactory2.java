/*
 * Picks the print task, info reader and settings writer for a printer model number. Model 1 and
 * model 2 get their own shared task instances, and every other value falls back to the D11 task.
 * The reader and setter are built fresh on each call with the same model.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterTaskFactory2 extends BasePrinter {
    public PrinterTaskFactory2(int printerModel) {
        this.model = printerModel;
    }


    @Override
    public PrintTask createPrintTask() {
        if(model == 1) return HighVersionPrinter.getInstance();
        if(model == 2) return BothSidesCuttingTask.getInstance();
        return D11PrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoReader(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterSettings(model);
    }

}
