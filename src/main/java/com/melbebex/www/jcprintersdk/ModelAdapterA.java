/*
 * Creates the objects for type-A printers, keyed by the protocol version stored in model. The
 * print task is SingletonTaskA below version 3 and PrinterSettings384 from 3 up. Each call makes a
 * new InfoGetterA, or an InfoSetterA that is given the model.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 对A类型的打印机的工厂实现。
 */
public class ModelAdapterA extends BasePrinter {

    public ModelAdapterA(int protocolVersion) {
        this.model = protocolVersion;
    }

    /**
     * 制造一个打印任务
     */
    @Override
    public PrintTask createPrintTask() {
        // Versions 0 to 2, and any negative value, take the first branch.
        if (model < 3) {
            return SingletonTaskA.getInstance();
        }
        return PrinterSettings384.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new InfoGetterA();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new InfoSetterA(model);
    }

}
