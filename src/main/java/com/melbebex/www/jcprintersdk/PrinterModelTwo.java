package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterModelTwo extends BasePrinter {
    //机型通过 model 变量赋值进行区分

    public PrinterModelTwo(int model) {
        this.model = model;
    }

    @Override
    public PrintTask createPrintTask() {
        // Model 1 and model 2 each get their own task. Every other value, including 0 and
        // negatives, falls through to getInstance.
        if (model == 1) {
            return P1PrintTask.getInstance();
        }else if (model == 2){
            return Label672PrintTask.getInstance();
        }else{
            return P1PrintTask2.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoReader2();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // The setter gets the model number, and a new getter and setter are made on each call.
        return new ModernPrinterSetter(model);
    }
}
