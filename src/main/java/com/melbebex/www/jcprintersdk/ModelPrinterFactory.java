/*
 * Builds the parts for one printer model: the TapePrinter from getInstance as print task, a new
 * LegacyPrinter info getter and a LevelAwarePrinterSetter given the stored model. Each getter or
 * setter call creates a fresh object.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class ModelPrinterFactory extends AbstractPrinter {
   public ModelPrinterFactory(int model) {
       this.model = model;
   }

    @Override
    public PrintTask createPrintTask() {
        return  TapePrinter.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new LegacyPrinter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new LevelAwarePrinterSetter(model);
    }
}
