/*
 * Creates the objects for type-B printers, storing the protocol version in model. The print task
 * is a shared SmallLabelPrinter. Each call makes a new EmptyPrintTask as the info getter, or a new
 * InfoSetterB given the model.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 对B类型的打印机的工厂实现。
 */
public class ModelAdapterB extends AbstractPrinter {

    public ModelAdapterB(int protocolVersion) {
        this.model = protocolVersion;
    }

    /**
     * 制造一个打印任务
     */
    @Override
    public PrintTask createPrintTask() {
        // Every adapter instance returns the same SmallLabelPrinter, whatever its model.
        return SmallLabelPrinter.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // Each call builds a new getter, so no state is shared between callers.
        return new EmptyPrintTask();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new InfoSetterB(this.model);
    }

}
