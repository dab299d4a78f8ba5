/*
 * Chooses the print task by model: 1 gives PrinterSingleton, 2 gives BothSidesCuttingTask, and any
 * other value gives PageProgressPrintTask, each through getInstance. The getter and setter are new
 * ProtocolV2 objects for the same model on every call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterVersionSelectorB extends PrinterTaskFactory2 {

    public PrinterVersionSelectorB(int model) {
        super(model);
    }

    @Override
    public PrintTask createPrintTask() {
        if (model == 1){
            return PrinterSingleton.getInstance();
        }else if (model == 2){
            return BothSidesCuttingTask.getInstance();
        }else {
            return PageProgressPrintTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new ProtocolV2InfoGetter(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new ProtocolV2Setter(model);
    }
}
