/*
 * Wires one label-printer model to its helpers. The constructor records the model number, and
 * createPrintTask returns the one shared PrinterSettings640 task. Each getter or setter request
 * builds a new WifiConfigPrinter or WifiSetterPrinter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 标签打印机
 * Label printer
 */
public class PrinterModelOne extends BasePrinter {

    public PrinterModelOne(int model) {
        this.model = model;
    }

    @Override
    public PrintTask createPrintTask() {
        return PrinterSettings640.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new WifiConfigPrinter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new WifiSetterPrinter();
    }
}
