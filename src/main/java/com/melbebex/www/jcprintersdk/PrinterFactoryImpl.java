package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印机工厂实现类
 */

public class PrinterFactoryImpl extends BasePrinter {
    public PrinterFactoryImpl(int modelLevel) {
        model = modelLevel;
    }

    @Override
    public PrintTask createPrintTask() {
        // Model 1 and 2 get their own tasks, 3 and above share one, and 0 or negative falls back
        // to NiimbotPrintJob. Each is a shared instance from getInstance.
        if (model == 1) {
            return B32NewPrintTask.getInstance();
        } else if (model == 2) {
            return B32V3PrintTask.getInstance();
        } else if (model >= 3) {
            return Printer864PrintTask.getInstance();
        }
        return NiimbotPrintJob.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // A new getter is created on every call.
        return new PrinterInfoGetterImpl2();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new LegacyPrinterSetter(model);
    }
}
